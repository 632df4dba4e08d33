/*
 * Lets the user pick an origin system and station through two auto-complete fields. It then either
 * hands the trimmed names to the hosting activity or, in price-editing mode, opens an
 * AddEditItemWeb fragment for them. Typing in the system field sends queries through
 * CallServerSystems, and picking a suggested system sends a station query through
 * CallServerStations. The JSON answers arrive at updateFromServerSystems and
 * updateFromServerStations, which refill the adapters on the UI thread. Default shared preferences
 * keep the last chosen names and the last station list, so both fields can be refilled on create
 * and resume when the remember-names setting is on.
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
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting context must implement OnFragmentInteractionListener and be an AppCompatActivity,
 * because onAttach and getActionBar cast it to those types.
 */
public class Submit_StationInfo extends Fragment {

    private SharedPreferences prefs;

    public static final String TAG = "Submit_StationInfo";
    /**
     * TAG_EDIT is handed to both server callers in price-editing mode and TAG in view mode.
     */
    public static final String TAG_EDIT = "Submit_StationInfoEdit";
    private static final String ARG_EDITINGPRICES = "editingPrices";
    private static final String LOG_TAG = "Submit_StationInfo_Log";

    private OnFragmentInteractionListener mListener;

    /**
     * Read from the arguments in onCreateView; it picks the title, the tag given to the server
     * callers and what the save menu item does.
     */
    private boolean editingPrices = false;

    /**
     * Kept so onCreateOptionsMenu can reapply the same action bar title.
     */
    private String title = "";

    private CallServerStations callServerStations;
    private ArrayAdapter<String> autoCompleteAdapterOriginStation;

    private CallServerSystems callServerSystems;
    /**
     * Passed to the system adapter when it is built, and also read by showHideSearching to test
     * whether the typed text is one of the suggestions.
     */
    private ArrayList<String> arrayListAutoCompleteOriginSystems;
    private ArrayAdapter<String> autoCompleteAdapterOriginSystem;

    private Utils utils;

    private AutoCompleteTextView actvOriginSystem;
    private AutoCompleteTextView actvOriginStation;
    private TextView textViewOriginSystemSearching;

    /**
     * False from the moment a station query is sent until its answer has been applied; while
     * false, touching the station field does not open the dropdown.
     */
    private boolean isStationsReady = true;
    /**
     * True once a system is picked from the list or restored from preferences; it keeps the
     * searching indicator hidden and is reset when the system field is emptied.
     */
    private boolean hasSelectedOriginSystem = false;
    /**
     * Static, so one value is shared by every instance of this class. While true, edits to the
     * system field send no server query; it is cleared only when the field is, or becomes, empty.
     */
    public static boolean ignoreTextChangeOrigin = false;
    private boolean serverBeingCalled = false;

    public Submit_StationInfo() {
        // Required empty public constructor
    }

    /**
     * The mode goes into the arguments bundle, so onCreateView reads it back, including when
     * Android recreates the fragment from its arguments.
     */
    public static Submit_StationInfo newInstance(boolean editingPrices) {
        Submit_StationInfo fragment = new Submit_StationInfo();
        Bundle args = new Bundle();
        args.putBoolean(ARG_EDITINGPRICES, editingPrices);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_submit_stationinfo, container, false);

        // Getting the arguments passed
        if (getArguments() != null) {
            // Without arguments the fragment stays in view mode.
            editingPrices = getArguments().getBoolean(ARG_EDITINGPRICES);
        }

        // If the fragment is not added or has no context, title stays an empty string and the
        // action bar shows an empty title.
        if (editingPrices) {
            if (isAdded() && getContext() != null)
                title = getContext().getResources().getString(R.string.naveditprices);
        } else {
            if (isAdded() && getContext() != null)
                title = getContext().getResources().getString(R.string.navviewstationinfo);
        }
        setTitle(title);

        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        // utils is only built when an activity is attached, and later code calls it without a null
        // check, so an attached activity is a precondition here.
        if (getActivity() != null) utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());

        if (editingPrices) {
            callServerSystems = new CallServerSystems(this.getContext(), this.getActivity(), TAG_EDIT);
            callServerStations = new CallServerStations(this.getContext(), this.getActivity(), TAG_EDIT);
        } else {
            callServerSystems = new CallServerSystems(this.getContext(), this.getActivity(), TAG);
            callServerStations = new CallServerStations(this.getContext(), this.getActivity(), TAG);
        }

        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        if (editingPrices) {
            textViewTitle.setText(getResources().getString(R.string.naveditprices));
        }
        TextView textViewOriginSystem = view.findViewById(R.id.textViewOriginSystem);
        TextView textViewOriginStation = view.findViewById(R.id.textViewOriginStation);
        TextView textViewOrigin = view.findViewById(R.id.textViewOrigin);

        textViewOriginSystemSearching = view.findViewById(R.id.textViewOriginSystemSearching);
        textViewOriginSystemSearching.setVisibility(View.GONE);
        hasSelectedOriginSystem = false;

        // requireContext throws IllegalStateException when the fragment is not attached.
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        ImageButton imageButtonClearOrigin = view.findViewById(R.id.imageButtonClearOrigin);
        // Clearing the system field runs its onTextChanged empty branch, which also resets the
        // suggestion lists, the selection flag and the ignore flag.
        imageButtonClearOrigin.setOnClickListener(v -> {
            actvOriginSystem.setText(null);
            actvOriginStation.setText(null);
            actvOriginSystem.requestFocus();
        });

        arrayListAutoCompleteOriginSystems = new ArrayList<>();
        ArrayList<String> arrayListAutoCompleteOriginStations = new ArrayList<>();
        autoCompleteAdapterOriginSystem = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, arrayListAutoCompleteOriginSystems);
        autoCompleteAdapterOriginSystem.setNotifyOnChange(true);
        autoCompleteAdapterOriginSystem.setDropDownViewResource(R.layout.spinner_item_dropdown);
        autoCompleteAdapterOriginStation = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, arrayListAutoCompleteOriginStations);
        autoCompleteAdapterOriginStation.setNotifyOnChange(true);
        autoCompleteAdapterOriginStation.setDropDownViewResource(R.layout.spinner_item_dropdown);
        // The station adapter starts from the saved station list so its dropdown has entries
        // before any server answer; this must run after prefs is assigned above.
        autoCompleteAdapterOriginStation.clear();
        getStationDropDownData(true);

        actvOriginSystem = view.findViewById(R.id.actvOriginSystem);
        actvOriginSystem.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // AutoCompleteTextView treats a threshold of 0 as 1, so filtering starts at the first
        // typed character.
        actvOriginSystem.setThreshold(0);
        actvOriginSystem.setAdapter(autoCompleteAdapterOriginSystem);

        // Recalling original user entries, depending on the user preference
        if (prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            // The watcher is added only after this setText, so restoring sends nothing. The flag
            // then stays true until the field is emptied, so editing a restored name without
            // clearing it sends no server query.
            ignoreTextChangeOrigin = true;
            actvOriginSystem.setText(prefs.getString("originsystem", null));
            hasSelectedOriginSystem = true;
            Log.d(LOG_TAG, "setting system name");
        }
        // When no name was saved the field is empty, so the flag is dropped and typing queries the
        // server normally; hasSelectedOriginSystem stays true until the field next becomes empty
        // through the watcher.
        if (TextUtils.isEmpty(actvOriginSystem.getText())) {
            ignoreTextChangeOrigin = false;
        }

        actvOriginSystem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field resets all state tied to the old system and clears the
                // station field. Resetting serverBeingCalled lets a new query go out even if the
                // previous one has not been answered.
                if (TextUtils.isEmpty(actvOriginSystem.getText())) {
                    ignoreTextChangeOrigin = false;
                    serverBeingCalled = false;
                    autoCompleteAdapterOriginSystem.clear();
                    actvOriginStation.setText(null);
                    arrayListAutoCompleteOriginSystems.clear();
                    hasSelectedOriginSystem = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher can fire after the fragment is detached; this stops indicator and
                // server work then.
                if (!isAdded() || getContext() == null) return;

                // Update the searching indicator and query the server once at least two characters are typed
                showHideSearching(actvOriginSystem, textViewOriginSystemSearching,
                        arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
                // serverBeingCalled lets only one system query go out at a time. The answer and
                // emptying the field set it back to false.
                if (!ignoreTextChangeOrigin && actvOriginSystem.getText().toString().length() >= 2) {
                    if (!serverBeingCalled) {
                        serverBeingCalled = true;
                        // Example: typing S, O, L quickly sends nothing for "S" and one query for
                        // "SO". "SOL" is dropped while the lock is held, and
                        // updateFromServerSystems later filters the returned list against the
                        // field's current text.
                        callServerSystems.callServer(actvOriginSystem.getText().toString(), false);
                    }
                }
            }
        });

        // Picking a suggestion marks the system as selected, saves it, empties the station list
        // and asks the server for that system's stations.
        actvOriginSystem.setOnItemClickListener((parent, view1, position, id) -> {
            hasSelectedOriginSystem = true;
            if (isAdded() && getContext() != null) {
                showHideSearching(actvOriginSystem, textViewOriginSystemSearching,
                        arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
            }

            try {
                // Saved under originsystem, which onCreateView and onResume read back.
                prefs.edit().putString("originsystem", autoCompleteAdapterOriginSystem.getItem(position)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

            autoCompleteAdapterOriginStation.clear();
            if(isAdded()) {
                actvOriginSystem.dismissDropDown();
            }
            callServerStations.callServer(autoCompleteAdapterOriginSystem.getItem(position), false, false);
            // The station dropdown stays closed on touch until updateFromServerStations sets this
            // back to true.
            isStationsReady = false;
        });

        actvOriginStation = view.findViewById(R.id.actvOriginStation);
        actvOriginStation.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        actvOriginStation.setAdapter(autoCompleteAdapterOriginStation);
        actvOriginStation.setThreshold(0);

        // Recalling original user entries, depending on the user preference
        if (prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            // No ignore flag is needed here because the station field has no text watcher.
            actvOriginStation.setText(prefs.getString("originstation", null));
        }
        actvOriginStation.setOnItemClickListener((parent, view12, position, id) -> {
            try {
                prefs.edit().putString("originstation", autoCompleteAdapterOriginStation.getItem(position)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Returning false lets the field still handle the touch itself after the dropdown is
        // opened.
        actvOriginStation.setOnTouchListener((v, event) -> {
            if (isStationsReady && !actvOriginStation.isPopupShowing()) actvOriginStation.showDropDown();
            return false;
        });

        // Set typefaces
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                Typeface myTypeface = utils.getTypeface();
                textViewTitle.setTypeface(myTypeface);
                textViewOriginSystem.setTypeface(myTypeface);
                textViewOriginStation.setTypeface(myTypeface);
                textViewOrigin.setTypeface(myTypeface);
                actvOriginSystem.setTypeface(myTypeface);
                actvOriginStation.setTypeface(myTypeface);
        }

        return view;
    }

    /**
     * Rebuilds the station adapter from the entries acaorigin0 up to acaorigin(count−1), where
     * count is stored as acaorigincount by updateFromServerStations. Example: a count of 3 adds
     * acaorigin0, acaorigin1 and acaorigin2, and a missing key adds an empty string. With a count
     * of 0, or with false passed, the adapter is left unchanged.
     */
    private void getStationDropDownData(boolean dropdown) {
        // Populate the station dropdown from the saved station names
        if (dropdown) {
            SharedPreferences prefs = this.prefs;
            int arrayLength = prefs.getInt("acaorigincount", 0);
            if (arrayLength != 0) {
                autoCompleteAdapterOriginStation.clear();
                for (int i = 0; i < arrayLength; i++) {
                    autoCompleteAdapterOriginStation.add(prefs.getString("acaorigin" + i, ""));
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering here makes Android call onCreateOptionsMenu and onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the context that lacks the interface.
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach mListener is null, and goGetEm calls it without a check, so submitting
        // needs an attached fragment.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        // Intentionally does not call super
    }

    /**
     * The answer "-1" is treated as no result and leaves the lists untouched. Otherwise the string
     * must be a JSON object whose "export" object holds a "system_names" array. Names are
     * upper-cased with the English locale so the result does not depend on the device locale. The
     * export object is parsed on the calling thread; the adapter work runs on the UI thread.
     */
    public void updateFromServerSystems(final String stringServerResponse, boolean edit) {
        // Released before any parsing, so even a "-1" or malformed answer lets the next keystroke
        // send a new query.
        serverBeingCalled = false;
        if (!stringServerResponse.equals("-1")) {
            try {
                JSONObject jsonObject = new JSONObject(stringServerResponse).getJSONObject("export");
                requireActivity().runOnUiThread(() -> {
                    try {
                        JSONArray arrayJSONSystemNames = jsonObject.getJSONArray("system_names");
                        autoCompleteAdapterOriginSystem.clear();
                        arrayListAutoCompleteOriginSystems.clear();
                        for (int i = 0; i < arrayJSONSystemNames.length(); i++) {
                            autoCompleteAdapterOriginSystem.add(arrayJSONSystemNames.get(i).toString().toUpperCase(Locale.ENGLISH));
                            arrayListAutoCompleteOriginSystems.add(arrayJSONSystemNames.get(i).toString().toUpperCase(Locale.ENGLISH));
                        }
                        // Re-filtering with the current text shows suggestions for whatever was
                        // typed after the query went out.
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
     * Works like updateFromServerSystems but reads "station_names". It also stores each name in
     * preferences so getStationDropDownData can refill the dropdown later without a server call.
     */
    public void updateFromServerStations(final String stringServerResponse, boolean edit) {
        if (!stringServerResponse.equals("-1")) {
            try {
                JSONObject jsonObject = new JSONObject(stringServerResponse).getJSONObject("export");
                requireActivity().runOnUiThread(() -> {
                    try {
                        JSONArray arrayJSONStationNames = jsonObject.getJSONArray("station_names");
                        autoCompleteAdapterOriginStation.clear();
                        int i = 0;
                        for (; i < arrayJSONStationNames.length(); i++) {
                            autoCompleteAdapterOriginStation.add(arrayJSONStationNames.get(i).toString().toUpperCase(Locale.ENGLISH));
                            // Each name is saved as acaorigin plus its index; keys left from an
                            // older, longer list stay stored but are never read, because reads
                            // stop at the count.
                            prefs.edit().putString("acaorigin" + i, arrayJSONStationNames.get(i).toString().toUpperCase(Locale.ENGLISH)).apply();
                        }
                        // After the loop, i equals the number of names, e.g. 4 names give a count
                        // of 4.
                        prefs.edit().putInt("acaorigincount", i).apply();
                        // Passing the field as the filter listener lets it update its dropdown
                        // when filtering finishes.
                        autoCompleteAdapterOriginStation.getFilter().filter(actvOriginStation.getText(), actvOriginStation);
                        // Set only after a successful parse; a "-1" or malformed answer leaves it
                        // false.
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
        if (getActivity() != null) return ((AppCompatActivity)getActivity()).getSupportActionBar();
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // With remembering off, emptying the system field here also makes its watcher clear the
        // station field and the suggestion lists.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            actvOriginSystem.setText(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume restores the saved names only when remembering names is on.
        // ignoreTextChangeOrigin is set first so the TextWatcher does not query the server for a
        // restored name.
        getStationDropDownData(true);
        if (prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            try {
                ignoreTextChangeOrigin = true;
                hasSelectedOriginSystem = true;
                // This setText fires the watcher; with the ignore flag already true no query goes
                // out, and hasSelectedOriginSystem keeps the searching indicator hidden.
                actvOriginSystem.setText(prefs.getString("originsystem", null));
                actvOriginStation.setText(prefs.getString("originstation", null));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(actvOriginSystem.getText())) {
                ignoreTextChangeOrigin = false;
            }
        }
    }

    /**
     * Sends the view-mode result: the trimmed names go to the host through the listener.
     */
    private void goGetEm() {
        utils.hideKeyboard(getView());
        // Get the items from the fields and start searching
        String originSystem = actvOriginSystem.getText().toString().trim();
        String originStation = actvOriginStation.getText().toString().trim();
        mListener.onFragmentInteractionSubmit_StationInfo(originSystem, originStation);
    }

    /**
     * The title is upper-cased with the English locale and given the Eurostile font across its
     * whole length; with no action bar nothing is shown.
     */
    private void setTitle(String titleString) {
        SpannableString actionBartxt;
        actionBartxt = new SpannableString(titleString.toUpperCase(Locale.ENGLISH));
        actionBartxt.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, actionBartxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(getActionBar() != null) getActionBar().setTitle(actionBartxt);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteractionSubmit_StationInfo(String originSystemNameString, String originStationNameString);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by the activity or other fragments, so only the
        // menu_go items appear.
        menu.clear();
        setTitle(title);
        inflater.inflate(R.menu.menu_go, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both fields must be non-empty; otherwise an error dialog is shown and nothing is
        // submitted.
        if (id == R.id.save_item) {
            utils.hideKeyboard(getView());
            if (TextUtils.isEmpty(actvOriginSystem.getText())
                    || TextUtils.isEmpty(actvOriginStation.getText())) {
                utils.doDialogBuilderError("", getResources().getString(R.string.missingfields),
                        false, null);
            } else {
                if (editingPrices) {
                    String actvOriginSystemTxt = actvOriginSystem.getText().toString().trim();
                    String actvOriginStationTxt = actvOriginStation.getText().toString().trim();

                    FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

                    // The first argument is the menu item id, R.id.save_item here. The transaction
                    // joins the back stack, so Back returns to this screen.
                    Fragment fragment = AddEditItemWeb.newInstance(id, actvOriginSystemTxt, actvOriginStationTxt, true);
                    fragmentManager
                            .beginTransaction()
                            .addToBackStack("AddEditItem_Edit")
                            .replace(R.id.container, fragment, "AddEditItem_Edit")
                            .commit();
                } else goGetEm();
            }

            return true;
        }
        return false;
    }

    /**
     * Copies the values into a new array of the same size in iteration order, e.g. [3, 7] gives
     * {3, 7}. An empty list gives an empty array, and a null element throws NullPointerException
     * on unboxing.
     */
    private int[] convertIntegers(List<Integer> integers) {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = iterator.next();
        }
        return ret;
    }

    /**
     * This method operates the searchbox searching textview to give the user an idea whether the app
     * is searching for new items or not.
     */
    private void showHideSearching(final AutoCompleteTextView actv, final TextView textView, final ArrayList<String> acaItems, final boolean hasSelected) {
        // The check runs 300 ms later on the main thread, so it sees the text and popup state
        // after the current change has been handled. hasSelected is the value at posting time, not
        // at run time.
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Change the appearence of the 'searching' textview
                        // Textview has been cleared
                        Log.d("Handler", "Running Handler");
                        if (TextUtils.isEmpty(actv.getText())) {
                            try {
                                if (getActivity() != null)
                                    textView.setText(getActivity().getString(R.string.searching));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // An empty field hides the indicator and resets its text to the plain
                            // searching message.
                            textView.setVisibility(View.GONE);
                            Log.d(LOG_TAG, "setting visibility to GONE afterTextChanged");
                        // Textview has not been cleared. We are in search mode
                        } else {
                            // The indicator is hidden while the dropdown is open or a system has
                            // been chosen, and shown otherwise.
                            if (actv.isPopupShowing()) {
                                textView.setVisibility(View.GONE);
                                Log.d(LOG_TAG, "setting visibility to GONE showHideSearching");
                            } else if (hasSelected) {
                                textView.setVisibility(View.GONE);
                                Log.d(LOG_TAG, "setting visibility to GONE showHideSearching");
                            } else {
                                textView.setVisibility(View.VISIBLE);
                                Log.d(LOG_TAG, "setting visibility to VISIBLE showHideSearching");
                            }
                            // Example with suggestions [SOL, SOLATI]: "SOLX" shows the no-matches
                            // message, while "SOL" or "SO" shows the searching message.
                            // Suggestions are upper-case, so a typed "sol" of length 3 counts as
                            // no match.
                            if (acaItems.size() > 0 && actv.getText().length() > 2 && !acaItems.contains(actv.getText().toString())) {
                                try {
                                    if (getActivity() != null)
                                        textView.setText(getActivity().getString(R.string.searchingnomatches));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    if (getActivity() != null)
                                        textView.setText(getActivity().getString(R.string.searching));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Logs the list size and then the adapter count for the system
                        // suggestions.
                        Log.d(LOG_TAG, "acAdapOS length is " + arrayListAutoCompleteOriginSystems.size());
                        Log.d(LOG_TAG, "acAdapOS length is " + autoCompleteAdapterOriginSystem.getCount());
                    }
                }, 300);
    }
}
