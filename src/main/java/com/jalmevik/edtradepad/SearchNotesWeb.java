/*
 * Shows either saved station notes or the search history as a filterable list, using a search
 * field placed in the action bar. onCreateView picks the table from the viewingNotes argument and
 * starts a BackgroundTask that reads every row on a worker thread and builds one display label and
 * one id per row. It then posts back to the main thread to fill allNames and allDbIds and calls
 * AlterAdapter, which copies the matching entries into partialNames and partialDbIds, the lists
 * the ListView shows. All four lists stay index-aligned: the label at index i belongs to the row
 * id at index i. Tapping a row loads it, parses its "|"-separated notes and hands it to the host;
 * long-pressing offers delete and clipboard copy.
 */
package com.jalmevik.edtradepad;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SearchNotesWeb.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class SearchNotesWeb extends Fragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "SearchNotes";
    public static final String TAG_HISTORY = "SearchHistory";
    private static final String LOG_TAG = "SearchNotesWeb_Log";
    /**
     * The table names are passed to every MySQLiteHelperNotes call through databaseName.
     */
    private static final String TABLE_NOTES = "notes";
    private static final String TABLE_SEARCHHISTORY = "searchhistory";
    private static final String ARG_VIEWINGNOTES = "viewingNotes";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Set in onCreateView from viewingNotes, so it must be assigned before the background task or
     * any click handler queries the database.
     */
    private String databaseName;
    /**
     * Replaced on the worker thread by the full result of getAllItems.
     */
    private List<DBItemsNotes> listOfAll = new ArrayList<>();

    private boolean viewingNotes; //represents boolean to see what we are viewing, notes or search history
    private String mParam2;

    private MySQLiteHelperNotes db;

    private OnFragmentInteractionListener mListener;
    /**
     * allNames and allDbIds hold every loaded row; partialNames and partialDbIds hold the rows
     * matching the current query. partialNames backs listAdapter, so it is changed with clear and
     * addAll rather than replaced with a new list.
     */
    private ArrayList<String> allNames = new ArrayList<>();
    private ArrayList<String> partialNames = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private AutoCompleteTextView searchBox;
    private ListView mListView;
    private ArrayList<Integer> allDbIds = new ArrayList<>();
    private ArrayList<Integer> partialDbIds = new ArrayList<>();
    private AVLoadingIndicatorView avi;
    private TextView textViewLoading;

    public SearchNotesWeb() {
        // Required empty public constructor
    }

    /**
     * param1 chooses notes (true) or search history (false); param2 is only stored in mParam2.
     */
    public static SearchNotesWeb newInstance(boolean param1, String param2) {
        SearchNotesWeb fragment = new SearchNotesWeb();
        Bundle args = new Bundle();
        args.putBoolean(ARG_VIEWINGNOTES, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, viewingNotes keeps its default false, so the search-history table is
        // used.
        if (getArguments() != null) {
            viewingNotes = getArguments().getBoolean(ARG_VIEWINGNOTES);
            mParam2 = getArguments().getString(ARG_PARAM2);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_simplelistview, container, false);


        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(true); //enable it to display a custom view in the action bar.
            getActionBar().setTitle("");
        }

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        // The search box layout becomes the action bar's custom view, so the search field lives in
        // the action bar, not in this fragment's layout.
        View searchBar = inflater.inflate(R.layout.search_box, container, false);
        getActionBar().setCustomView(searchBar, layoutParams); //add the custom view


        Utils utils = new Utils(getContext());

        //progress bar
        avi = view.findViewById(R.id.aviProgressIndicator);
        textViewLoading = view.findViewById(R.id.textViewLoading);


        TextView textViewEditItemIns = view.findViewById(R.id.textViewEditItemIns);
        if (viewingNotes) {
            textViewEditItemIns.setText(getResources().getString(R.string.searchnotes));
        } else {
            textViewEditItemIns.setText(getResources().getString(R.string.searchhistory));
        }


        // The lists are recreated before both adapters capture them. The background task later
        // appends into allNames and allDbIds.
        allNames = new ArrayList<>();
        partialNames = new ArrayList<>();
        allDbIds = new ArrayList<>();
        partialDbIds = new ArrayList<>();

        db = new MySQLiteHelperNotes(getActivity());

        if (viewingNotes) {
            databaseName = TABLE_NOTES;
        } else {
            databaseName = TABLE_SEARCHHISTORY;
        }

        // Must follow the lookups of avi and textViewLoading and the creation of db, because the
        // constructor shows the indicator and the task reads db. Its results are posted to the
        // main looper, so they cannot be applied until this method has returned and listAdapter
        // and searchBox exist.
        BackgroundTask backgroundTask = new BackgroundTask();
        backgroundTask.execute();

        // Row views get a black background and a text size from the dimension resource. Failures
        // such as a null context are caught, so a plain row is still returned.
        listAdapter = new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_list_item_1,
                android.R.id.text1, partialNames) {
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                try {
                    textView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.color_black));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize14sp));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return textView;
            }
        };

        mListView = view.findViewById(android.R.id.list);
        mListView.setAdapter(listAdapter);
        // Enables the long-press menu that onCreateContextMenu and onContextItemSelected handle.
        registerForContextMenu(mListView);

        TextView textViewOfEmpty = view.findViewById(android.R.id.empty);
        mListView.setEmptyView(textViewOfEmpty);
        // Set the item click listener to be the current fragment.
        mListView.setOnItemClickListener(this);


        // Dropdown suggestions come from the full label list. A threshold of 1000 characters means
        // the dropdown only opens after that many characters are typed, so typing normally just
        // filters the main list.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_dropdown_item_1line, allNames);


        searchBox = searchBar.findViewById(R.id.searchBox);
        searchBox.setAdapter(adapter);
        searchBox.setThreshold(1000);
        Button clear = searchBar.findViewById(R.id.calc_clear_txt_Prise);
        // Setting empty text fires onTextChanged, which restores the full list.
        clear.setOnClickListener(v -> {
            searchBox.setText("");
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refilters on every edit.
                AlterAdapter();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Dropdown picks go to the same onItemClick, where the position is clamped against the
        // filtered lists.
        searchBox.setOnItemClickListener(this);


        //load settings
        boolean usesimplefont = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false);

        if (!usesimplefont) {
            Typeface typeface = utils.getTypeface();
            textViewEditItemIns.setTypeface(typeface);
            textViewLoading.setTypeface(typeface);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails immediately with
        // ClassCastException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so that onItemClick ignores clicks from a detached fragment.
        mListener = null;
    }

    /**
     * Returns the {@link ActionBar} to use with this fragment.
     * Returns null when {@link #getActivity()} returns null.
     *
     * @return ActionBar
     */
    private ActionBar getActionBar() {
        // The host activity must be an AppCompatActivity for this cast to succeed.
        return (getActivity() != null) ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The delete and copy menu is only inflated for the list view.
        if (v.getId() == android.R.id.list) {
            MenuInflater inflater = requireActivity().getMenuInflater();

            inflater.inflate(R.menu.menu_longclick_delete, menu);
            menu.setHeaderTitle(getResources().getString(R.string.actionsheader));

        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // position is an index into the filtered lists, not into the full ones.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == R.id.deleteItem) {
            int itemIndex = menuInfo.position;

            //get item here
            DBItemsNotes item2 = db.getItem(partialDbIds.get(itemIndex),databaseName);

            //delete item
            db.deleteItem(item2,databaseName);


            //remove
            if (partialNames.size()>0){
                // the position refers to the filtered list, so locate the entry in the full list by its id
                int allIndex = allDbIds.indexOf(partialDbIds.get(itemIndex));
                // indexOf returns -1 when the id is absent, which the guard skips. Example: with
                // allDbIds [4,7,9] and a filter showing [7,9], long-pressing position 1 gives id 9
                // and allIndex 2, so entry 2 is removed from both full lists.
                if (allIndex >= 0) {
                    allNames.remove(allIndex);
                    allDbIds.remove(allIndex);
                }
                // Removing the same position from both filtered lists keeps them aligned.
                partialNames.remove(itemIndex);
                partialDbIds.remove(itemIndex);
            }
            listAdapter.notifyDataSetChanged();

            return true;
        } else if (item.getItemId() == R.id.copySystemNameToClip) {
            int itemIndex = menuInfo.position;

            //get item here
            DBItemsNotes item2 = db.getItem(partialDbIds.get(itemIndex),databaseName);


            ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip text is the row's system name; the label "systemName" is only the clip's
            // description.
            ClipData clip = ClipData.newPlainText("systemName", item2.getSystemName());
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
            return true;
        } else if (item.getItemId() == R.id.copyStationNameToClip) {
            int itemIndex = menuInfo.position;

            //get item here
            DBItemsNotes item2 = db.getItem(partialDbIds.get(itemIndex),databaseName);


            ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the station name, under the same clip label as the system-name action.
            ClipData clip = ClipData.newPlainText("systemName", item2.getStationName());
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
            return true;
        } else {
            // Any other menu item is left to the superclass.
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        if (mListener != null) {

            hideKeyboard();

            // Logs the clicked position and the filtered id count.
            Log.d(TAG, i + ", " + partialDbIds.size());

            MainActivity.endCalculation = false;

            // A position past the end is pulled back to the last index, e.g. i = 5 with 3 entries
            // uses index 2. This can happen when the click comes from the dropdown, whose list is
            // the full label list.
            int positionTemp = i;
            if (i >= partialNames.size()) {
                positionTemp = partialNames.size() - 1;
            }

            int positionDBTemp = i;
            if (i >= partialDbIds.size()) {
                positionDBTemp = partialDbIds.size() - 1;
            }
            Log.d(LOG_TAG, "positionTemp: " + positionTemp + ", positionDBTemp: " + positionDBTemp);

            //get item
            DBItemsNotes item = db.getItem(partialDbIds.get(positionDBTemp), databaseName);
            String systemName = item.getSystemName();
            String stationName = item.getStationName();
            String combinedNotes = item.getNotes();

            String targetSystem = "";
            String targetStation = "";
            //get target station, systemname and commodity
            String[] separator = combinedNotes.split(Pattern.quote("|"));
            String comName = "";
            if (separator.length > 0) {
                try {
                    targetSystem = separator[0];
                    targetStation = separator[1];
                    if (separator.length > 2) {
                        comName = separator[2].toUpperCase(Locale.ENGLISH);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only history rows seed the default shared preferences: the origin comes from the
            // row's system and station, and the target and commodity come from its notes.
            if (!viewingNotes) {
                //set start values for searching
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext());
                String originsystem = systemName;
                String originstation = stationName;
                sharedPref.edit().putString("originsystem", originsystem).apply();
                sharedPref.edit().putString("originstation", originstation).apply();
                sharedPref.edit().putString("targetsystem", targetSystem).apply();
                sharedPref.edit().putString("targetstation", targetStation).apply();
                sharedPref.edit().putString("targetstation", targetStation).apply();
                sharedPref.edit().putString("submitcommodity", comName).apply();

                Log.d(LOG_TAG, "saving comName: " + comName);
            }

            // pass on the systemname, station and note/history

            mListener.onFragmentInteractionSearchNotesWeb(partialDbIds.get(positionDBTemp), viewingNotes, systemName, stationName, combinedNotes);

        }
    }

    /**
     * The text is only set when the list's empty view is a TextView.
     */
    public void setEmptyText(CharSequence emptyText) {
        View e = mListView.getEmptyView();
        if (e instanceof TextView) {
            ((TextView) e).setText(emptyText);
        }


    }


    /**
     * Rebuilds the filtered lists as a case-insensitive substring match over the full lists. Both
     * sides are uppercased with Locale.ENGLISH, so the result does not depend on the device
     * language. For example, the query "sol" matches "X (in SOL System)". An empty query matches
     * every entry, because contains("") is always true.
     */
    private void AlterAdapter() {
        if (searchBox.getText().toString().isEmpty()) {
            partialNames.clear();
            partialDbIds.clear();
            partialNames.addAll(allNames);

            partialDbIds.addAll(allDbIds);

            listAdapter.notifyDataSetChanged();
        }
        partialNames.clear();
        partialDbIds.clear();
        // The name and id at index i are added together, which keeps the filtered lists aligned.
        for (int i = 0; i < allNames.size(); i++) {
            if (allNames.get(i).toUpperCase(Locale.ENGLISH).contains(searchBox.getText().toString().toUpperCase(Locale.ENGLISH))) {
                partialNames.add(allNames.get(i));
                partialDbIds.add(allDbIds.get(i));
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * requireActivity and requireView throw once the fragment is detached; that exception is
     * caught and logged.
     */
    private void hideKeyboard(){
        try {
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm!=null){
                imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the host activity and called from onItemClick with the chosen row.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionSearchNotesWeb(int dbId, boolean typeNotes, String systemName, String stationName, String notes);
    }

    /**
     * Runs the table read on a single-thread executor and delivers the results through a Handler
     * on the main looper. It must be constructed on the main thread, because its constructor
     * changes views.
     */
    private class BackgroundTask {

        /**
         * Set to "Empty" or "Executed" by the worker before it posts the post-execute step, which
         * reads it.
         */
        String result = "Error";
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final Handler handler = new Handler(Looper.getMainLooper());

        private final Runnable runnableDoInBackground;
        private final Runnable runnableOnPostExecute;

        private void cancel() {
            handler.removeCallbacks(runnableDoInBackground);
        }

        private void execute() {
            executor.execute(runnableDoInBackground);
        }

        /**
         * Shows the loading indicator and text as soon as the task is created.
         */
        public BackgroundTask() {

            Log.d(LOG_TAG, "showing avi");
            avi.setVisibility(View.VISIBLE);
            textViewLoading.setVisibility(View.VISIBLE);
            avi.show();
            // Hides the loader. An empty table gets the empty-list message that fits the mode, and
            // isAdded guards the getResources calls. Otherwise AlterAdapter fills the filtered
            // lists from the full ones.
            runnableOnPostExecute = () -> {
                avi.hide();
                textViewLoading.setVisibility(View.GONE);
                if (result.equals("Empty")) {
                    if (viewingNotes && isAdded()){
                        setEmptyText(getResources().getString(R.string.nonotesatall));
                    } else if (isAdded()) {
                        setEmptyText(getResources().getString(R.string.nosearchhistory));
                    }
                } else {
                    AlterAdapter();
                }
            };

            //get all items
            runnableDoInBackground = () -> {
                // Runs on the executor thread, away from the UI.
                listOfAll = db.getAllItems(databaseName);
                // With no rows, the lists are left untouched and only the empty-state step is
                // posted.
                if (listOfAll.size() == 0) {
                    result = "Empty";
                    handler.post(runnableOnPostExecute);
                    return;
                }

                // Rows are built into local lists here and handed to the adapter-backed lists on
                // the main thread.
                ArrayList<String> names = new ArrayList<>();
                ArrayList<Integer> ids = new ArrayList<>();
                if (viewingNotes) {
                    for (int i = 0; i < listOfAll.size(); i++) {
                        if (listOfAll.get(i).getNotes().equals("")) {
                            // add(i, ...) appends, because names already holds exactly i entries.
                            // Labels look like "STATION Station (in SYSTEM System)" followed by a
                            // line with the notes; newlines inside the notes become spaces, so the
                            // notes stay on one line.
                            names.add(i, listOfAll.get(i).getStationName().toUpperCase(Locale.ENGLISH) + " Station (in " + listOfAll.get(i).getSystemName().toUpperCase(Locale.ENGLISH) + " System)\n" + "[NOTES: none ]");
                        } else {
                            names.add(i, listOfAll.get(i).getStationName().toUpperCase(Locale.ENGLISH) + " Station (in " + listOfAll.get(i).getSystemName().toUpperCase(Locale.ENGLISH) + " System)\n" + "[NOTES: " + listOfAll.get(i).getNotes().replace("\n", " ").trim() + "]");
                        }

                        //the partial lists are filled from the complete lists on the main thread

                        ids.add(listOfAll.get(i).getId());
                        // Ids go in the same order as the names, keeping the lists aligned by
                        // index.
                    }

                } else {
                    //history of search
                    //populate list of names first
                    for (int i = 0; i < listOfAll.size(); i++) {
                        Log.d(LOG_TAG, listOfAll.get(i).getNotes());
                        String comName = "";


                        // "||" is a history entry whose three parts are all empty; parsing is
                        // skipped, so its label shows only the station and system.
                        if (!listOfAll.get(i).getNotes().equals("||")) {
                            //split to get other data
                            String[] separator = listOfAll.get(i).getNotes().split(Pattern.quote("|"));

                            if (separator.length > 0) {
                                try {
                                    String target = separator[0];
                                    String targetStation = separator[1];

                                    String commodity = "";
                                    if (separator.length > 2) {
                                        commodity = " (" + separator[2] + ")";
                                    }

                                    // With no target system, only the commodity suffix is kept,
                                    // e.g. " (GOLD)". Otherwise the suffix reads " TO B (in A
                                    // System) (GOLD)". Only the commodity is uppercased; the
                                    // target names keep their case.
                                    if (TextUtils.isEmpty(target)) {
                                        comName = commodity.toUpperCase(Locale.ENGLISH);
                                    } else {
                                        comName = " TO " + targetStation + " (in " + target + " System)" + commodity.toUpperCase(Locale.ENGLISH);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        names.add(i, listOfAll.get(i).getStationName().toUpperCase(Locale.ENGLISH) + " (in " + listOfAll.get(i).getSystemName().toUpperCase(Locale.ENGLISH) + " System)" + comName);

                        //the partial lists are filled from the complete lists on the main thread

                        ids.add(listOfAll.get(i).getId());
                        Log.d(LOG_TAG, listOfAll.get(i).getId() + "");
                    }

                }
                // The full lists back both adapters, so they are appended on the main thread, and
                // the post-execute step runs right after in the same posted message.
                result = "Executed";
                handler.post(() -> {
                    allNames.addAll(names);
                    allDbIds.addAll(ids);
                    runnableOnPostExecute.run();
                });
            };
        }

    }

}
