/*
 * Screen for writing a new note, or editing a stored one, about a system and a station, with the
 * system and station fields filled by autocomplete from server replies. onCreateView reads the
 * arguments and prefills the fields, either from the stored note or from remembered preferences,
 * and then wires the listeners. Typing in the system field starts a search whose JSON reply is
 * handled by updateFromServerSystems. Picking a system requests its stations, and
 * updateFromServerStations fills that list and caches it in preferences for
 * getStationDropDownData. The save menu item checks the fields and then inserts a row (goGetEm) or
 * updates one (editNote) in the notes table. The flags serverBeingCalled, ignoreTextChangeOrigin,
 * isStationsReady and hasSelectedOriginSystem are shared between the listeners and the reply
 * handlers.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Submit_EnterNotes extends Fragment {
    /**
     * Passed to both CallServerSystems and CallServerStations when they are built in onCreateView.
     */
    public final static String TAG = "Submit_EnterNotes";
    private final static String LOG_TAG = "Submit_EnterNotes_Log";

    /**
     * Bundle keys written by newInstance and read back at the start of onCreateView.
     */
    private static final String ARG_VIEWINGNOTES = "viewingNotes";
    private static final String ARG_ITEMID = "itemId";

    /**
     * Table name given to every MySQLiteHelperNotes call in this class.
     */
    private static final String TABLE_NOTES = "notes";

    /**
     * Allows at most one system search at a time: set just before callServer, and cleared in
     * updateFromServerSystems (even for a "-1" reply) and when the system field becomes empty.
     */
    private boolean serverBeingCalled;

    private boolean viewingNotes = false;
    private int itemId;

    /**
     * Static, so the value outlives this instance. While true, edits to the system field start no
     * search; it is set when the field is prefilled from preferences and stays set until the field
     * is emptied.
     */
    public static boolean ignoreTextChangeOrigin;

    private AutoCompleteTextView actvOriginSystem;
    private AutoCompleteTextView actvOriginStation;

    private EditText editTextNotes;;

    private ArrayList<String> arrayListAutoCompleteOriginSystems;


    private TextView textViewOriginSystemSearching;
    private ArrayAdapter<String> autoCompleteAdapterOriginSystem;
    private ArrayAdapter<String> autoCompleteAdapterOriginStation;
    private SharedPreferences prefs;
    private Utils utils;
    private CallServerSystems callServerSystems;
    private CallServerStations callServerStations;

    private String title = "";
    /**
     * False from the moment a station request is made until its reply has filled the station
     * adapter; the station field's touch listener opens the dropdown only while this is true.
     */
    private boolean isStationsReady = true;

    /**
     * Passed to showHideSearching, where true keeps the searching label hidden.
     */
    private boolean hasSelectedOriginSystem = false;

    public Submit_EnterNotes() {
        // Required empty public constructor
        serverBeingCalled = false;
   }

    /**
     * itemId is only read back when ViewingNotes is true; otherwise the fragment creates a new
     * note.
     */
    public static Submit_EnterNotes newInstance(int itemId, boolean ViewingNotes) {
        Submit_EnterNotes fragment = new Submit_EnterNotes();
        Bundle args = new Bundle();
        args.putBoolean(ARG_VIEWINGNOTES, ViewingNotes);
        args.putInt(ARG_ITEMID, itemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_submit_enternotes, container, false);

        // Without arguments the defaults stay: viewingNotes false and itemId 0.
        if (getArguments() != null) {
            viewingNotes = getArguments().getBoolean(ARG_VIEWINGNOTES);
            itemId = getArguments().getInt(ARG_ITEMID);
        }



        // One helper is used for every lookup below; each call to getItem reads the same itemId
        // row again.
        MySQLiteHelperNotes db = new MySQLiteHelperNotes(getContext());

        if (getActivity() != null) {
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        }

        title = getResources().getString(R.string.enternotes);

        if (viewingNotes) {
            // Title becomes the notesfor resource text followed by the stored station name, with
            // no separator added here.
            title = getResources().getString(R.string.notesfor) + db.getItem(itemId, TABLE_NOTES).getStationName();
        }

        setTitle(title);

        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }



        callServerSystems = new CallServerSystems(getContext(), getActivity(), TAG);
        callServerStations = new CallServerStations(getContext(), getActivity(), TAG);

        TextView textViewTitle = v.findViewById(R.id.textViewTitle);
        if (viewingNotes) {
            textViewTitle.setText(title);
        }

        TextView textViewOriginSystem = v.findViewById(R.id.textViewOriginSystem);
        TextView textViewOriginStation = v.findViewById(R.id.textViewOriginStation);
        TextView textViewOrigin = v.findViewById(R.id.textViewOrigin);
        TextView textViewEnterNotes = v.findViewById(R.id.textViewEnterNotes);

        textViewOriginSystemSearching = v.findViewById(R.id.textViewOriginSystemSearching);
        textViewOriginSystemSearching.setVisibility(View.GONE);

        // Reset on every view creation, because onCreateView can run again on the same instance.
        hasSelectedOriginSystem = false;


        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        ImageButton imageButtonClear = v.findViewById(R.id.imageButtonClear);
        // Emptying the system field triggers the watcher's empty branch, which also resets the
        // search state and the suggestion lists.
        imageButtonClear.setOnClickListener(view -> {
            actvOriginSystem.setText(null);
            actvOriginStation.setText(null);
            actvOriginSystem.requestFocus();
        });


        arrayListAutoCompleteOriginSystems = new ArrayList<>();
        ArrayList<String> arrayListAutoCompleteOriginStations = new ArrayList<>();

        autoCompleteAdapterOriginSystem = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item_dropdown,
                arrayListAutoCompleteOriginSystems);
        // Each add or clear on the adapter then refreshes the dropdown straight away.
        autoCompleteAdapterOriginSystem.setNotifyOnChange(true);
        autoCompleteAdapterOriginSystem.setDropDownViewResource(R.layout.spinner_item_dropdown);


        autoCompleteAdapterOriginStation = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item_dropdown,
                arrayListAutoCompleteOriginStations);
        autoCompleteAdapterOriginStation.setNotifyOnChange(true);
        autoCompleteAdapterOriginStation.setDropDownViewResource(R.layout.spinner_item_dropdown);
        // Clears the station list and then refills it from the cached station names, so the
        // suggestions from the last station reply appear before any new request. This needs prefs,
        // which was assigned above.
        autoCompleteAdapterOriginStation.clear();

        getStationDropDownData(true);

        actvOriginSystem = v.findViewById(R.id.actvOriginSystem);
        actvOriginSystem.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // AutoCompleteTextView treats a threshold of 0 as 1, so filtering starts from the first
        // typed character.
        actvOriginSystem.setThreshold(0);
        actvOriginSystem.setAdapter(autoCompleteAdapterOriginSystem);


        // These setText calls come before addTextChangedListener, so they do not start a server
        // search.
        if (viewingNotes) {
            actvOriginSystem.setText(db.getItem(itemId, TABLE_NOTES).getSystemName());
            hasSelectedOriginSystem = true;
        } else {
            // A missing setting counts as true, so names are remembered by default.
            if (prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
                ignoreTextChangeOrigin = true;
                // Use the values from the Preferences
                actvOriginSystem.setText(prefs.getString("originsystem", null));
                hasSelectedOriginSystem = true;
            }
        }

        // If nothing was remembered, the flag is cleared so that typing can start searches.
        if (TextUtils.isEmpty(actvOriginSystem.getText())) {
            ignoreTextChangeOrigin = false;
        }

        actvOriginSystem.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                // Guards against the watcher firing after the fragment is detached, when context
                // and resources are no longer available.
                if (isAdded() && getContext() != null) {
                    showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);

                    if (!ignoreTextChangeOrigin) {
                        // A search starts only from 2 characters on, with at most one request at a
                        // time. serverBeingCalled is cleared when a reply arrives or when the
                        // field becomes empty.
                        if (actvOriginSystem.getText().toString().length() >= 2 && !serverBeingCalled) {
                            serverBeingCalled = true;
                            callServerSystems.callServer(actvOriginSystem.getText().toString(), false);
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // onTextChanged runs before afterTextChanged, so when the field is empty these
                // resets happen before afterTextChanged checks the flags. Emptying the system
                // field also empties the station field.
                if (TextUtils.isEmpty(actvOriginSystem.getText())) {
                    ignoreTextChangeOrigin = false;
                    serverBeingCalled = false;
                    autoCompleteAdapterOriginSystem.clear();
                    actvOriginStation.setText(null);
                    arrayListAutoCompleteOriginSystems.clear();
                    hasSelectedOriginSystem = false;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
        });

        // position refers to the adapter's current, filtered items, so getItem returns the name
        // that was actually shown and tapped.
        actvOriginSystem.setOnItemClickListener((parent, view, position, id) -> {
            hasSelectedOriginSystem = true;

            if (isAdded() && getContext() != null) {
                showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
            }

            // Save new origin system down if needed.
            try {
                // apply writes asynchronously; the stored name is what the remember-names prefill
                // reads next time.
                prefs.edit()
                        .putString("originsystem", autoCompleteAdapterOriginSystem.getItem(position))
                        .apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

            autoCompleteAdapterOriginStation.clear();


            // Call the server to refill the station adapter for the selected system.
            if (isAdded()) {
                actvOriginSystem.dismissDropDown();
            }

            // The station reply clears the station adapter again before refilling it.
            callServerStations.callServer(autoCompleteAdapterOriginSystem.getItem(position),
                                          false,
                                          false);
            isStationsReady = false;
        });


        actvOriginStation = v.findViewById(R.id.actvOriginStation);
        actvOriginStation.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        actvOriginStation.setAdapter(autoCompleteAdapterOriginStation);

        actvOriginStation.setThreshold(0);
        actvOriginStation.setOnItemClickListener((parent, view, position, id) -> {
            // Save new origin station down if needed.
            try {
                prefs.edit()
                        .putString("originstation", autoCompleteAdapterOriginStation.getItem(position))
                        .apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Returns false so the field's normal touch handling, such as focus and cursor placement,
        // still happens after the dropdown is opened.
        actvOriginStation.setOnTouchListener((v1, event) -> {
            if (isStationsReady) {
                if (!actvOriginStation.isPopupShowing()) {
                    actvOriginStation.showDropDown();
                }
            }
            return false;
        });

        if (viewingNotes) {
            actvOriginStation.setText(db.getItem(itemId, TABLE_NOTES).getStationName());

        } else if (prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            // Use the values from the Preferences
            actvOriginStation.setText(prefs.getString("originstation", null));
        }



        editTextNotes = v.findViewById(R.id.editTextNotes);
        if (viewingNotes) {
            editTextNotes.setText(db.getItem(itemId, TABLE_NOTES).getNotes());
        }


        // Custom font is used unless the simple-font setting is on; that setting is off by
        // default.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {

            Typeface Eurostile = utils.getTypeface();

            // set the font family for different controls
            textViewTitle.setTypeface(Eurostile);
            textViewOriginSystem.setTypeface(Eurostile);
            textViewOriginStation.setTypeface(Eurostile);
            textViewOrigin.setTypeface(Eurostile);
            textViewEnterNotes.setTypeface(Eurostile);

            actvOriginSystem.setTypeface(Eurostile);
            actvOriginStation.setTypeface(Eurostile);

            editTextNotes.setTypeface(Eurostile);

        }

        return v;
    }

    /**
     * Reads the count stored under "acaorigincount" and then keys "acaorigin0" up to count minus
     * one; for example a count of 3 reads acaorigin0, acaorigin1 and acaorigin2. A count of 0, or
     * getData false, leaves the adapter unchanged.
     */
    private void getStationDropDownData(boolean getData) {
        if (getData) {
            int size = prefs.getInt("acaorigincount", 0);

            if (size != 0) {
                autoCompleteAdapterOriginStation.clear();
                for (int n = 0; n < size; n++) {
                    autoCompleteAdapterOriginStation.add(prefs.getString("acaorigin" + n, ""));
                }
            }
        }
    }

    /**
     * setHasOptionsMenu is needed for onCreateOptionsMenu and onOptionsItemSelected to be called
     * for this fragment.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // When names are not remembered, the system field is emptied; through the watcher this
        // also clears the station field and both suggestion states.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            actvOriginSystem.setText(null);
        }
    }

    @Override
    public void onResume() {
        // Reloads the cached station names on every resume, since a reply may have changed them.
        getStationDropDownData(true);
        super.onResume();
    }

    /**
     * Expects JSON shaped as {"export":{"system_names":[...]}}, and "-1" as the no-data reply.
     * Parsing of the outer object happens on the calling thread, while adapter changes run on the
     * UI thread.
     */
    void updateFromServerSystems(String data, final boolean doWholeThing) {

        final String TAG_DATAFROMSERVER_SYSTEMNAMES = "system_names";

        serverBeingCalled = false;

        if (!data.equals("-1")) {

            try {
                JSONObject jsonObject = new JSONObject(data);

                JSONObject jsonObjectExport = jsonObject.getJSONObject("export");
                requireActivity().runOnUiThread(() -> {
                    JSONArray jsonArray;
                    try {
                        jsonArray = jsonObjectExport.getJSONArray(TAG_DATAFROMSERVER_SYSTEMNAMES);

                        autoCompleteAdapterOriginSystem.clear();
                        arrayListAutoCompleteOriginSystems.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Names are uppercased with Locale.ENGLISH so the results do not
                            // depend on the device locale; showHideSearching compares typed text
                            // against these uppercase strings.
                            autoCompleteAdapterOriginSystem.add((jsonArray.get(i)).toString().toUpperCase(Locale.ENGLISH));
                            arrayListAutoCompleteOriginSystems.add((jsonArray.get(i)).toString().toUpperCase(Locale.ENGLISH));
                        }
                        // Re-filters with the current text so the dropdown shows the new names.
                        autoCompleteAdapterOriginSystem.getFilter().filter(actvOriginSystem.getText());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same reply shape as the systems handler but with "station_names". It also caches each name
     * for getStationDropDownData. Unlike the systems path, no in-flight flag is cleared here.
     */
    void updateFromServerStations(String data, final boolean doWholeThing) {

        final String TAG_DATAFROMSERVER_STATIONNAMES = "station_names";

        if (!data.equals("-1")) {

            try {
                JSONObject jsonObject = new JSONObject(data);

                JSONObject jsonObjectExport = jsonObject.getJSONObject("export");
                requireActivity().runOnUiThread(() -> {
                    JSONArray jsonArray;
                    try {
                        jsonArray = jsonObjectExport.getJSONArray(TAG_DATAFROMSERVER_STATIONNAMES);
                        autoCompleteAdapterOriginStation.clear();

                        int n = 0;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            autoCompleteAdapterOriginStation.add((jsonArray.get(i)).toString().toUpperCase(Locale.ENGLISH));
                            // Each name is saved under acaorigin plus its index; keys left from a
                            // longer earlier list are not removed, but the count written below
                            // keeps them from being read. For example, 5 old names and 2 new ones
                            // leave acaorigin2 to acaorigin4 unread.
                            prefs.edit()
                                    .putString("acaorigin" + i, (jsonArray.get(i)).toString().toUpperCase(Locale.ENGLISH))
                                    .apply();
                            n++;
                        }

                        prefs.edit()
                                .putInt("acaorigincount", n)
                                .apply();

                        // The field is passed as the filter listener, so the dropdown updates once
                        // filtering finishes; only after that are stations marked ready.
                        autoCompleteAdapterOriginStation.getFilter().filter(actvOriginStation.getText(), actvOriginStation);
                        isStationsReady = true;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    private ActionBar getActionBar() {
        // Casts the host to AppCompatActivity; returns null when the fragment has no activity.
        return getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    /**
     * Inserts a new row from the trimmed field values, with the created and modified times both
     * set to the current time.
     */
    private void goGetEm() {
        utils.hideKeyboard(getView());

        String thisSysName = actvOriginSystem.getText().toString().trim();
        String thisStationName = actvOriginStation.getText().toString().trim();
        String thisNotes = editTextNotes.getText().toString().trim();

        //save a new note to the local database
        MySQLiteHelperNotes db = new MySQLiteHelperNotes(getContext());
        DBItemsNotes dbItem = new DBItemsNotes();
        dbItem.setDateCreated(System.currentTimeMillis());
        dbItem.setDateModified(System.currentTimeMillis());
        dbItem.setSystemName(thisSysName);
        dbItem.setStationName(thisStationName);
        dbItem.setNotes(thisNotes);

        db.addItem(dbItem, TABLE_NOTES);

        if (isAdded()) {
            utils.showSnackBar(getResources().getString(R.string.notesaved), getResources().getString(R.string.ok), getView());
        }
    }

    /**
     * Loads the row for itemId, overwrites its fields from the trimmed inputs, and writes it back
     * with updateItem.
     */
    private void editNote() {
        utils.hideKeyboard(getView());

        String thisSysName = actvOriginSystem.getText().toString().trim();
        String thisStationName = actvOriginStation.getText().toString().trim();
        String thisNotes = editTextNotes.getText().toString().trim();

        //get data from local database
        MySQLiteHelperNotes db = new MySQLiteHelperNotes(getContext());
        DBItemsNotes dbItem = db.getItem(itemId, TABLE_NOTES);
        dbItem.setDateCreated(System.currentTimeMillis());
        dbItem.setDateModified(System.currentTimeMillis());
        dbItem.setSystemName(thisSysName);
        dbItem.setStationName(thisStationName);
        dbItem.setNotes(thisNotes);

        db.updateItem(dbItem, TABLE_NOTES);

        if (isAdded()) {
            utils.showSnackBar(getResources().getString(R.string.notesaved), getResources().getString(R.string.ok), getView());
        }
    }

    /**
     * Uppercases the title and applies the Eurostile span over its whole length; does nothing when
     * there is no action bar.
     */
    private void setTitle(String newTitle) {
        SpannableString s = new SpannableString(newTitle.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears entries added by other menu owners so that only the save item from menu_save
        // shows, and sets the title again because this runs whenever the menu is rebuilt.
        menu.clear();

        setTitle(title);

        inflater.inflate(R.menu.menu_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.save_item:
                utils.hideKeyboard(getView());

                // All three fields must be non-empty; otherwise an error dialog is shown, and the
                // item is still reported as handled.
                if (TextUtils.isEmpty(actvOriginSystem.getText()) || TextUtils.isEmpty(actvOriginStation.getText()) || TextUtils.isEmpty(editTextNotes.getText())) {
                    utils.doDialogBuilderError("", getResources().getString(R.string.missingfieldsnotes), false, null);
                } else {
                    if (viewingNotes) {
                        editNote();
                    } else {
                        goGetEm();
                    }
                }
                result = true;
                break;

            default:
                result = false;
        }

        return result;
    }

    public interface OnFragmentInteractionListener {

    }

    /**
     * After 300 ms on the main thread, sets the searching label's visibility and text. The text is
     * read when the delay ends, but hasSelectedADropDownItem is the value passed in when the call
     * was made. An empty field hides the label; an open popup or a selected item hides it;
     * otherwise it is shown.
     */
    private void showHideSearching(final AutoCompleteTextView actv, final TextView textviewSearching, final ArrayList<String> acAdapter, final boolean hasSelectedADropDownItem) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("Handler", "Running Handler");

                if (TextUtils.isEmpty(actv.getText())) {
                    try {
                        if (getActivity() != null) {
                            textviewSearching.setText(getActivity().getString(R.string.searching));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    textviewSearching.setVisibility(View.GONE);
                    Log.d(LOG_TAG, "setting visibility to GONE afterTextChanged");
                } else {
                    if (actv.isPopupShowing()) {
                        textviewSearching.setVisibility(View.GONE);
                        Log.d(LOG_TAG, "setting visibility to GONE showHideSearching");
                    } else {
                        if (hasSelectedADropDownItem) {
                            textviewSearching.setVisibility(View.GONE);
                            Log.d(LOG_TAG, "setting visibility to GONE showHideSearching");
                        } else {
                            textviewSearching.setVisibility(View.VISIBLE);
                            Log.d(LOG_TAG, "setting visibility to VISIBLE showHideSearching");
                        }
                    }

                    // Shows the no-matches text only when there are suggestions, at least 3
                    // characters have been typed, and no suggestion equals the text exactly. For
                    // example, with the list ["SOL"], "SOLX" gives no-matches and "SO" keeps the
                    // searching text. The comparison is case-sensitive, so a lowercase "sol" also
                    // counts as no match.
                    if (acAdapter.size() > 0 && actv.getText().length() > 2 && !acAdapter.contains(actv.getText().toString())) {
                        try {
                            if (getActivity() != null) {
                                textviewSearching.setText(getActivity().getString(R.string.searchingnomatches));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            if (getActivity() != null) {
                                textviewSearching.setText(getActivity().getString(R.string.searching));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.d(LOG_TAG, "acAdapOS length is " + arrayListAutoCompleteOriginSystems.size());
                Log.d(LOG_TAG, "acAdapOS length is " + autoCompleteAdapterOriginSystem.getCount());

            }
        }, 300);
    }
}
