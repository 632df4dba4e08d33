/*
 * Builds and runs a station-search form: origin system and station autocomplete fields, jump and
 * star-distance limits, a landing-pad spinner, six multi-select filters and four checkboxes. The
 * filter controls write each change straight to the default SharedPreferences, and onCreateView
 * reads those values back to restore the form. Typing at least two characters in the system field
 * sends a lookup through callServerSystems, and picking a system asks callServerStations for its
 * stations. updateFromServerSystems and updateFromServerStations accept the JSON responses and
 * refill the suggestion adapters on the UI thread. The go menu item checks both names and then
 * goGetEm hands every value to the host activity through OnFragmentInteractionListener, which
 * onAttach requires the host to implement.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Submit_StationSearch extends Fragment {

    /**
     * Public tag string for this fragment; log output in this class uses LOG_TAG instead.
     */
    public final static String TAG = "Submit_StationSearch";
    private static final String LOG_TAG = "Submit_StationSearch_Log";
    /**
     * Table name passed to MySQLiteHelperNotes by saveSearchHistory, both for pruning the oldest
     * row and for inserting the new one.
     */
    private static final String TABLE_SEARCHHISTORY = "searchhistory";

    /**
     * Assigned in onCreateView; every listener, onPause and goGetEm read it, so none of them can
     * run before the view has been created.
     */
    private SharedPreferences prefs;

    private CallServerSystems callServerSystems;
    private CallServerStations callServerStations;
    private Utils utils;

    private AutoCompleteTextView actvOriginSystem;
    private AutoCompleteTextView actvOriginStation;
    private EditText editTextMaxJumpDistance;
    private EditText editTextMaxDfs;
    private Spinner spinnerMlps;
    private TextView textViewOriginSystemSearching;

    /**
     * Preference key read only in onPause; onCreateView reads the remember-names setting through
     * the getter on utils instead.
     */
    private final String TAG_PREFSSETTINGSREMEMBERNAMES = "remembernames";

    /**
     * Static, so its value is shared by every instance of this fragment. True means the system
     * field's current text came from code, and afterTextChanged must not send a lookup for it;
     * only emptying the field sets it back to false.
     */
    public static boolean ignoreTextChangeOrigin;

    private ArrayAdapter<String> autoCompleteAdapterOriginSystem;
    private ArrayAdapter<String> autoCompleteAdapterOriginStation;
    /**
     * Backing list handed to the system adapter; showHideSearching also checks it to choose
     * between the searching and no-matches labels.
     */
    private ArrayList<String> arrayListAutoCompleteOriginSystems;

    private ArrayAdapter<String> autoCompleteAdapterCommodities;

    /**
     * False from the moment a station lookup is sent until updateFromServerStations has parsed its
     * reply; the station field's touch listener opens the dropdown only while this is true.
     */
    private boolean isStationsReady = true;

    /**
     * These four hold 0 or 1 mirroring their checkboxes and are passed as ints in the submit
     * callback; onCreateView overwrites the starting values from prefs.
     */
    private int is_planetary = 0;
    private int no_permit_systems = 0;
    private int include_fleet_carriers = 0;
    private int include_odyssey_settlements = 1;

    /**
     * Keeps system lookups from overlapping: set when a request goes out, cleared by either
     * response handler or by emptying the system field.
     */
    private boolean serverBeingCalled = false;
    /**
     * Kept so onCreateOptionsMenu can re-apply the same action bar title each time the menu is
     * rebuilt.
     */
    private String title = "";

    /**
     * Fragments are recreated through a public no-argument constructor, so this one must stay.
     */
    public Submit_StationSearch() {
        super();
    }

    /**
     * Attaches an empty argument Bundle; nothing is read back from it.
     */
    public static Submit_StationSearch newInstance() {
        Submit_StationSearch fragment = new Submit_StationSearch();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * All setup happens in onCreateView; this only defers to the superclass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the form and wires every control in a fixed order: prefs are fetched before the
     * first read, both adapters exist before getStationDropDownData fills them, and the saved
     * system name is set before its TextWatcher is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_submit_stationsearch, container, false);
        getArguments();
        // Both server helpers get the activity and this fragment's name string; the station helper
        // is used only after a system is picked from the list.
        callServerSystems = new CallServerSystems(getContext(), getActivity(), "Submit_StationSearch");
        callServerStations = new CallServerStations(getContext(), getActivity(), "Submit_StationSearch");
        title = getResources().getString(R.string.navstationsearch);

        setTitle(title);

        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        // Needed so onCreateOptionsMenu is called and the go item appears.
        setHasOptionsMenu(true);

        if(getActivity()!=null) {
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        }

        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        TextView textViewOriginSystem = view.findViewById(R.id.textViewOriginSystem);
        TextView textViewOriginStation = view.findViewById(R.id.textViewOriginStation);
        TextView textViewMaxJumpDistance = view.findViewById(R.id.textViewMaxJumpDistance);
        TextView textViewMlps = view.findViewById(R.id.textViewMlps);
        TextView textViewMaxDfs = view.findViewById(R.id.textViewMaxDfs);
        TextView textViewLY = view.findViewById(R.id.textViewLY);
        TextView textViewLS = view.findViewById(R.id.textViewLS);
        TextView textViewOrigin = view.findViewById(R.id.textViewOrigin);
        TextView textViewOther = view.findViewById(R.id.textViewOther);
        TextView textViewIsPlanetary = view.findViewById(R.id.textViewIsPlanetary);
        TextView textViewIncludeOdysseySettlements = view.findViewById(R.id.textViewIncludeOdysseySettlements);
        TextView textViewStationServices = view.findViewById(R.id.textViewStationServices);
        TextView textViewStationType = view.findViewById(R.id.textViewStationType);
        TextView textViewEconomies = view.findViewById(R.id.textViewEconomies);
        TextView textViewGovernment = view.findViewById(R.id.textViewGovernment);
        TextView textViewAllegiance = view.findViewById(R.id.textViewAllegiance);
        TextView textViewStates = view.findViewById(R.id.textViewStates);
        TextView textViewNeedsPermit = view.findViewById(R.id.textViewNeedsPermit);
        TextView textViewIncludeFleetCarriers = view.findViewById(R.id.textViewIncludeFleetCarriers);

        // The searching label starts hidden; showHideSearching decides later whether it shows.
        textViewOriginSystemSearching = view.findViewById(R.id.textViewOriginSystemSearching);
        textViewOriginSystemSearching.setVisibility(View.GONE);
        // Reset so the field counts as not chosen until a saved name is restored or an item is
        // picked.
        hasSelectedOriginSystem = false;

        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // "Clear" button listeners
        ImageButton imageButtonClearOrigin = view.findViewById(R.id.imageButtonClearOrigin);
        // Setting the system text to null fires the watcher's empty branch, which also drops the
        // suggestions and resets the lookup flags; focus then goes back to the system field.
        imageButtonClearOrigin.setOnClickListener(v -> {
            actvOriginSystem.setText(null);
            actvOriginStation.setText(null);
            actvOriginSystem.requestFocus();
        });

        // actvOriginSystem
        arrayListAutoCompleteOriginSystems = new ArrayList<>();
        ArrayList<String> arrayListAutoCompleteOriginStations = new ArrayList<>();
        // Notify-on-change makes each add, remove or clear refresh the dropdown immediately, which
        // the server handlers depend on.
        autoCompleteAdapterOriginSystem = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, arrayListAutoCompleteOriginSystems);
        autoCompleteAdapterOriginSystem.setNotifyOnChange(true);
        autoCompleteAdapterOriginSystem.setDropDownViewResource(R.layout.spinner_item_dropdown);
        autoCompleteAdapterOriginStation = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, arrayListAutoCompleteOriginStations);
        autoCompleteAdapterOriginStation.setNotifyOnChange(true);
        autoCompleteAdapterOriginStation.setDropDownViewResource(R.layout.spinner_item_dropdown);

        autoCompleteAdapterOriginStation.clear();

        // Number of station names cached under keys acaorigin0 to acaorigin(count-1);
        // updateFromServerStations writes both the names and the count.
        int ac_aorigincount = prefs.getInt("acaorigincount", 0);
        // Refills the station suggestions from that cache, so the last system's stations are
        // offered again without a new request.
        getStationDropDownData(true);

        actvOriginSystem = view.findViewById(R.id.actvOriginSystem);
        actvOriginSystem.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // AutoCompleteTextView treats a threshold below 1 as 1, so suggestions start filtering
        // from the first character.
        actvOriginSystem.setThreshold(0);
        actvOriginSystem.setAdapter(autoCompleteAdapterOriginSystem);

        // Restores the saved system when returning via back or when the remember-names setting is
        // on (default true). The watcher is not attached yet, so this setText fires no callback;
        // the flag stays true, and edits to the restored name send no lookup until the field is
        // emptied.
        if((MainActivity.backPressed) || (prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true))) {
            ignoreTextChangeOrigin = true;
            actvOriginSystem.setText(prefs.getString("originsystem", null));
            hasSelectedOriginSystem = true;
        }

        // Reached when nothing was restored, including a saved value of null. The flag is cleared
        // so typing sends lookups, and the cached station names are removed again; for example a
        // count of 3 removes acaorigin0, acaorigin1 and acaorigin2.
        if(TextUtils.isEmpty(actvOriginSystem.getText())){
            ignoreTextChangeOrigin = false;
            try {
                for (int c = 0; c < ac_aorigincount; c++) {
                    autoCompleteAdapterOriginStation.remove(prefs.getString("acaorigin" + c, ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        actvOriginSystem.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Emptying the field resets everything tied to the old system: both flags, the
                    // suggestion adapter and its list, the station text and the chosen state.
                    if (TextUtils.isEmpty(actvOriginSystem.getText())) {
                        ignoreTextChangeOrigin = false;
                        serverBeingCalled = false;
                        autoCompleteAdapterOriginSystem.clear();
                        actvOriginStation.setText(null);
                        arrayListAutoCompleteOriginSystems.clear();
                        hasSelectedOriginSystem = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text changes can land while the fragment is detached; the guard skips the
                // indicator and the request then.
                if(isAdded() && getContext()!=null) {

                    // The current chosen state is passed by value, so the check posted 300 ms
                    // later uses what was true now.
                    showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);

                    Log.d(LOG_TAG, "ignoreTextChangeOrigin " + ignoreTextChangeOrigin);

                    // A lookup is sent only when the text did not come from code, at least two
                    // characters are present, and no earlier request is still in flight.
                    // serverBeingCalled stays true until updateFromServerSystems or
                    // updateFromServerStations resets it, and this method does not reset it.
                    // Clearing the field in onTextChanged also resets it to false.
                    if (!ignoreTextChangeOrigin && ((actvOriginSystem.getText().toString().length() >= 2)) && !serverBeingCalled) {
                        serverBeingCalled = true;

                        // Example: typing "SO" sends a lookup for "SO"; typing "L" before the
                        // reply arrives sends nothing; once a reply resets serverBeingCalled, the
                        // next keystroke sends the whole current text, such as "SOLA".
                        callServerSystems.callServer(actvOriginSystem.getText().toString(), false);
                        Log.d(LOG_TAG, "calling server");
                    }
                }
            }
        });

        // Picking a suggestion marks the system as chosen, saves its name, clears the old station
        // suggestions and requests the stations of the picked system.
        actvOriginSystem.setOnItemClickListener((parent, view1, position, id) -> {
            hasSelectedOriginSystem = true;

            if(isAdded() && getContext()!=null) {
                showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
            }

            try {
                // getItem uses the position in the adapter's current, possibly filtered, list,
                // which is the list the dropdown showed.
                prefs.edit().putString("originsystem", autoCompleteAdapterOriginSystem.getItem(position)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

            autoCompleteAdapterOriginStation.clear();
            if(isAdded()) {
                actvOriginSystem.dismissDropDown();
            }
            // Both flags are set here, so later edits to the picked name send no system lookup;
            // serverBeingCalled is cleared by whichever response handler runs next, and
            // ignoreTextChangeOrigin only when the field is emptied.
            ignoreTextChangeOrigin = true;
            serverBeingCalled = true;

            try {
                callServerStations.callServer(autoCompleteAdapterOriginSystem.getItem(position), false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Keeps the touch listener from opening an empty or stale station list until
            // updateFromServerStations marks the stations ready.
            isStationsReady = false;
        });

        // actvOriginStation
        actvOriginStation = view.findViewById(R.id.actvOriginStation);
        actvOriginStation.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        actvOriginStation.setAdapter((autoCompleteAdapterOriginStation));
        actvOriginStation.setThreshold(0);

        // Restores the saved station name under the same condition as the system name; this field
        // has no TextWatcher.
        if((MainActivity.backPressed) || (prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true))) {
            actvOriginStation.setText(prefs.getString("originstation", null));
        }

        // Only a pick from the list saves the station name; typed station text is read in goGetEm
        // and in the go check but never stored.
        actvOriginStation.setOnItemClickListener((parent, view1, position, id) -> {
            try {
                prefs.edit().putString("originstation", autoCompleteAdapterOriginStation.getItem(position)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // If autocomplete list contains items and user touches the field, display list
        actvOriginStation.setOnTouchListener((v, event) -> {
            if(isStationsReady) {
                if (!actvOriginStation.isPopupShowing()) {
                    actvOriginStation.showDropDown();
                }
            }

            return false;
        });

        // editTextMaxJumpDistance
        editTextMaxJumpDistance = view.findViewById(R.id.editTextMaxJumpDistance);
        // 40 is used only when no value has been saved yet.
        int maxjumpdistance = 40;
        maxjumpdistance = prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), maxjumpdistance);
        String maxdistancestring = maxjumpdistance + "";
        editTextMaxJumpDistance.setText(maxdistancestring);

        editTextMaxJumpDistance.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The value is saved on every keystroke. An empty field shows an error and keeps
                // the last saved value; text that does not parse as an int, such as "4a" or
                // "99999999999", saves 40 instead.
                try {
                    String theString = editTextMaxJumpDistance.getText().toString();

                    if (TextUtils.isEmpty(theString)) {
                        editTextMaxJumpDistance.setError(getResources().getString(R.string.emptyfield));
                        return;
                    }

                    try {
                        int input = Integer.parseInt(theString);
                        prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), input).apply();
                    } catch (NumberFormatException e) {
                        int maxdistancedefault = 40;
                        prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), maxdistancedefault).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // editTextMaxDfs
        editTextMaxDfs = view.findViewById(R.id.editTextMaxDfs);
        // Same scheme as the jump distance, with 1000 as both the starting default and the
        // fallback for unparsable text.
        int maxDfs = 1000;
        maxDfs = prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDFS(), maxDfs);
        String maxDfsString = maxDfs + "";
        editTextMaxDfs.setText(maxDfsString);

        editTextMaxDfs.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String theString = editTextMaxDfs.getText().toString();

                    if (TextUtils.isEmpty(theString)) {
                        editTextMaxDfs.setError(getResources().getString(R.string.emptyfield));
                        return;
                    }

                    try {
                        int input = Integer.parseInt(theString);
                        prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDFS(), input).apply();
                    } catch (NumberFormatException e) {
                        int maxdistancedefault = 1000;
                        prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDFS(), maxdistancedefault).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // spinner  _mlps
        spinnerMlps = view.findViewById(R.id.spinnerMlps);
        // Entries come from the mlps array; the saved preference is the selected position, and
        // goGetEm turns the shown label into its English counterpart.
        ArrayAdapter<CharSequence> adapter_mlps = ArrayAdapter.createFromResource(requireContext(), R.array.mlps, R.layout.spinner_item);
        adapter_mlps.setDropDownViewResource(R.layout.spinner_item_dropdown);
        spinnerMlps.setAdapter(adapter_mlps);

        spinnerMlps.setSelection(prefs.getInt(utils.getTAG_PREFSSETTINGSMLPS(), 0));
        spinnerMlps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMLPS(), position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no selection
            }
        });

        // CheckBox isPlanetary
        final CheckBox checkBoxIsPlanetary = view.findViewById(R.id.checkBoxIsPlanetary);

        boolean isPlanetary = false;
        // The preference "isplanetary" defaults to false; the checkbox and the 0/1 field are both
        // set from it.
        isPlanetary = prefs.getBoolean("isplanetary", isPlanetary);

        if(isPlanetary){
            is_planetary = 1;
        }
        else{
            is_planetary = 0;
        }
        checkBoxIsPlanetary.setChecked(isPlanetary);

        checkBoxIsPlanetary.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkBoxIsPlanetary.setChecked(isChecked);
            prefs.edit().putBoolean("isplanetary",isChecked).apply();

            if(isChecked){
                is_planetary = 1;
            }
            else{
                is_planetary = 0;
            }
        });

        // Station Services
        String stationServices [] = getResources().getStringArray(R.array.stationServices);
        MultiSelectionSpinner multiSelectStationServices = view.findViewById(R.id.spinnerStationServices);
        ArrayList<Integer> indicesServices = new ArrayList<>();

        if(!TextUtils.isEmpty(prefs.getString(utils.getTAG_PREFSSTATIONSERVICES(), ""))){
            String pref = prefs.getString(utils.getTAG_PREFSSTATIONSERVICES(), "");
            pref = pref.replace("[", "");
            pref = pref.replace("]", "");
            pref = pref.replace(" ", "");
            final String[] parts = pref.split(",", 0);
            Log.d(LOG_TAG, "indices: " + parts[0]);

            try {
                for (String part : parts) {
                    indicesServices.add(Integer.parseInt(part));
                }
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // MultiSelectionSpinner.setSelection takes a primitive array, so the parsed list is
        // unboxed first.
        int[] indices = convertIntegers(indicesServices);
        multiSelectStationServices.setTitle(getResources().getString(R.string.stationservices));
        multiSelectStationServices.setItems(stationServices);
        multiSelectStationServices.setSelection(indices);
        // Two preferences are kept per filter: the index list restores the spinner on the next
        // visit, and the label list is what goGetEm sends.
        multiSelectStationServices.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedIndices(List<Integer> indices) {
                prefs.edit().putString(utils.getTAG_PREFSSTATIONSERVICES(),indices.toString()).apply();
                Log.d(LOG_TAG, "listened OnMultiple");
            }

            @Override
            public void selectedStrings(List<String> strings) {
                // just the labels to go in prefs
                prefs.edit().putString(utils.getTAG_PREFSSTATIONSERVICESSTRING(),strings.toString()).apply();
            }
        });

        // "Clear" button listeners
        ImageButton imageButtonClearStationServices = view.findViewById(R.id.imageButtonClearStationServices);
        // Storing an empty string makes the restore block skip parsing next time and makes goGetEm
        // send an empty services filter.
        imageButtonClearStationServices.setOnClickListener(v -> {
            multiSelectStationServices.setSelection(new int[]{});
            // clear prefs
            prefs.edit().putString(utils.getTAG_PREFSSTATIONSERVICES(), "").apply();
            prefs.edit().putString(utils.getTAG_PREFSSTATIONSERVICESSTRING(), "").apply();
            multiSelectStationServices.requestFocus();
        });

        // Station Type
        String stationType [] = getResources().getStringArray(R.array.starportTypes);
        MultiSelectionSpinner multiSelectStationType = view.findViewById(R.id.spinnerStationType);
        ArrayList<Integer> indicesTypes = new ArrayList<>();

        if(!TextUtils.isEmpty(prefs.getString(utils.getTAG_PREFSSTATIONTYPE(), ""))){
            String pref = prefs.getString(utils.getTAG_PREFSSTATIONTYPE(), "");
            pref = pref.replace("[", "");
            pref = pref.replace("]", "");
            pref = pref.replace(" ", "");
            final String[] parts = pref.split(",", 0);
            Log.d(LOG_TAG, "indices: " + parts[0]);

            try {
                for (String part : parts) {
                    indicesTypes.add(Integer.parseInt(part));
                }
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }

        int[] indices2 = convertIntegers(indicesTypes);
        multiSelectStationType.setTitle(getResources().getString(R.string.stationtype));
        multiSelectStationType.setItems(stationType);
        multiSelectStationType.setSelection(indices2);
        multiSelectStationType.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedIndices(List<Integer> indices) {
                // update prefs with indices
                prefs.edit().putString(utils.getTAG_PREFSSTATIONTYPE(),indices.toString()).apply();
            }

            @Override
            public void selectedStrings(List<String> strings) {
                // just the labels to go in prefs
                prefs.edit().putString(utils.getTAG_PREFSSTATIONTYPESTRING(),strings.toString()).apply();
            }
        });

        // "Clear" button listeners
        ImageButton imageButtonClearStationType = view.findViewById(R.id.imageButtonClearStationType);
        imageButtonClearStationType.setOnClickListener(v -> {
            multiSelectStationType.setSelection(new int[]{});
            // clear prefs
            prefs.edit().putString(utils.getTAG_PREFSSTATIONTYPE(), "").apply();
            prefs.edit().putString(utils.getTAG_PREFSSTATIONTYPESTRING(), "").apply();
            multiSelectStationType.requestFocus();
        });

        // Economies
        String economies [] = getResources().getStringArray(R.array.economies);
        // Economies are restored the same way, but their labels are saved in a different format,
        // built below.
        MultiSelectionSpinner multiSelectEconomies = view.findViewById(R.id.spinnerEconomies);
        ArrayList<Integer> indicesEconomies = new ArrayList<>();

        if(!TextUtils.isEmpty(prefs.getString(utils.getTAG_PREFSECONOMIES(), ""))){
            String pref = prefs.getString(utils.getTAG_PREFSECONOMIES(), "");
            pref = pref.replace("[", "");
            pref = pref.replace("]", "");
            pref = pref.replace(" ", "");
            final String[] parts = pref.split(",", 0);
            Log.d(LOG_TAG, "indices: " + parts[0]);

            try {
                for (String part : parts) {
                    indicesEconomies.add(Integer.parseInt(part));
                }
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }

        int[] indices3 = convertIntegers(indicesEconomies);
        multiSelectEconomies.setTitle(getResources().getString(R.string.economies));
        multiSelectEconomies.setItems(economies);
        multiSelectEconomies.setSelection(indices3);
        multiSelectEconomies.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedIndices(List<Integer> indices) {
                prefs.edit().putString(utils.getTAG_PREFSECONOMIES(),indices.toString()).apply();
                Log.d(LOG_TAG, "listened OnMultiple");
                Log.d(LOG_TAG, indices.toString());
            }

            @Override
            public void selectedStrings(List<String> strings) {
                // Labels are wrapped in brackets and joined with a bar. Example: ["A", "B"]
                // becomes "[A]|[B]", while the other filters store List.toString output such as
                // "[A, B]".
                StringBuilder blah = new StringBuilder();
                for(int w=0; w<strings.size();w++){
                    Log.d(LOG_TAG, strings.get(w));
                    blah.append("[");
                    blah.append(strings.get(w));
                    blah.append("]");
                    if (w < strings.size() - 1) {
                        blah.append("|");
                    }
                }
                Log.d(LOG_TAG, blah.toString());
                // just the labels to go in prefs
                prefs.edit().putString(utils.getTAG_PREFSECONOMIESSTRING(), blah.toString()).apply();
                Log.d(LOG_TAG, blah.toString());
            }
        });

        // "Clear" button listeners
        ImageButton imageButtonClearEconomies = view.findViewById(R.id.imageButtonClearEconomies);
        imageButtonClearEconomies.setOnClickListener(v -> {
            multiSelectEconomies.setSelection(new int[]{});
            // clear prefs
            prefs.edit().putString(utils.getTAG_PREFSECONOMIES(), "").apply();
            prefs.edit().putString(utils.getTAG_PREFSECONOMIESSTRING(), "").apply();
            multiSelectEconomies.requestFocus();
        });

        // Governments
        String governments [] = getResources().getStringArray(R.array.governments);
        MultiSelectionSpinner multiSelectGovernments = view.findViewById(R.id.spinnerGovernment);
        ArrayList<Integer> indicesGovernments = new ArrayList<>();

        if(!TextUtils.isEmpty(prefs.getString(utils.getTAG_PREFSGOVERNMENT(), ""))){
            String pref = prefs.getString(utils.getTAG_PREFSGOVERNMENT(), "");
            pref = pref.replace("[", "");
            pref = pref.replace("]", "");
            pref = pref.replace(" ", "");
            final String[] parts = pref.split(",", 0);
            Log.d(LOG_TAG, parts[0]);

            try {
                for (String part : parts) {
                    indicesGovernments.add(Integer.parseInt(part));
                }
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }

        int[] indices4 = convertIntegers(indicesGovernments);
        multiSelectGovernments.setTitle(getResources().getString(R.string.government));
        multiSelectGovernments.setItems(governments);
        multiSelectGovernments.setSelection(indices4);
        multiSelectGovernments.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedIndices(List<Integer> indices) {
                // update prefs with indices
                prefs.edit().putString(utils.getTAG_PREFSGOVERNMENT(),indices.toString()).apply();
            }

            @Override
            public void selectedStrings(List<String> strings) {
                // just the labels to go in prefs
                prefs.edit().putString(utils.getTAG_PREFSGOVERNMENTSTRINGS(),strings.toString()).apply();
            }
        });

        // "Clear" button listeners
        ImageButton imageButtonClearGovernments = view.findViewById(R.id.imageButtonClearGovernment);
        imageButtonClearGovernments.setOnClickListener(v -> {
            multiSelectGovernments.setSelection(new int[]{});
            // clear prefs
            prefs.edit().putString(utils.getTAG_PREFSGOVERNMENT(), "").apply();
            prefs.edit().putString(utils.getTAG_PREFSGOVERNMENTSTRINGS(), "").apply();
            multiSelectGovernments.requestFocus();
        });

        // Allegiances
        String allegiances [] = getResources().getStringArray(R.array.allegiances);
        MultiSelectionSpinner multiSelectAllegiances = view.findViewById(R.id.spinnerAllegiance);
        ArrayList<Integer> indicesAllegiances = new ArrayList<>();

        if(!TextUtils.isEmpty(prefs.getString(utils.getTAG_PREFSALLEGIANCE(), ""))){
            String pref = prefs.getString(utils.getTAG_PREFSALLEGIANCE(), "");
            pref = pref.replace("[", "");
            pref = pref.replace("]", "");
            pref = pref.replace(" ", "");
            final String[] parts = pref.split(",", 0);
            Log.d(LOG_TAG, parts[0]);

            try {
                for (String part : parts) {
                    indicesAllegiances.add(Integer.parseInt(part));
                }
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }

        int[] indices5 = convertIntegers(indicesAllegiances);
        multiSelectAllegiances.setTitle(getResources().getString(R.string.allegiance));
        multiSelectAllegiances.setItems(allegiances);
        multiSelectAllegiances.setSelection(indices5);
        multiSelectAllegiances.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedIndices(List<Integer> indices) {
                // update prefs with indices
                prefs.edit().putString(utils.getTAG_PREFSALLEGIANCE(),indices.toString()).apply();
            }

            @Override
            public void selectedStrings(List<String> strings) {
                // just the labels to go in prefs
                prefs.edit().putString(utils.getTAG_PREFSALLEGIANCESTRINGS(),strings.toString()).apply();
            }
        });

        // "Clear" button listeners
        ImageButton imageButtonClearAllegiances = view.findViewById(R.id.imageButtonClearAllegiance);
        imageButtonClearAllegiances.setOnClickListener(v -> {
            multiSelectAllegiances.setSelection(new int[]{});
            // clear prefs
            prefs.edit().putString(utils.getTAG_PREFSALLEGIANCE(), "").apply();
            prefs.edit().putString(utils.getTAG_PREFSALLEGIANCESTRINGS(), "").apply();
            multiSelectAllegiances.requestFocus();
        });

        // States
        String states [] = getResources().getStringArray(R.array.states);
        MultiSelectionSpinner multiSelectStates = view.findViewById(R.id.spinnerStates);
        ArrayList<Integer> indicesStates = new ArrayList<>();

        if(!TextUtils.isEmpty(prefs.getString(utils.getTAG_PREFSSTATES(), ""))){
            String pref = prefs.getString(utils.getTAG_PREFSSTATES(), "");
            pref = pref.replace("[", "");
            pref = pref.replace("]", "");
            pref = pref.replace(" ", "");
            final String[] parts = pref.split(",", 0);

            try {
                for (String part : parts) {
                    indicesStates.add(Integer.parseInt(part));
                }
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }

        int[] indices6 = convertIntegers(indicesStates);
        multiSelectStates.setTitle(getResources().getString(R.string.state));
        multiSelectStates.setItems(states);
        multiSelectStates.setSelection(indices6);
        multiSelectStates.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedIndices(List<Integer> indices) {
                // update prefs with indices
                prefs.edit().putString(utils.getTAG_PREFSSTATES(),indices.toString()).apply();
            }

            @Override
            public void selectedStrings(List<String> strings) {
                // just the labels to go in prefs
                prefs.edit().putString(utils.getTAG_PREFSSTATESTRINGS(),strings.toString()).apply();
            }
        });

        // "Clear" button listeners
        ImageButton imageButtonClearStates = view.findViewById(R.id.imageButtonClearStates);
        imageButtonClearStates.setOnClickListener(v -> {
            multiSelectStates.setSelection(new int[]{});
            // clear prefs
            prefs.edit().putString(utils.getTAG_PREFSSTATES(), "").apply();
            prefs.edit().putString(utils.getTAG_PREFSSTATESTRINGS(), "").apply();
            multiSelectStates.requestFocus();
        });

        // Needs Permit
        final CheckBox checkBoxNeedsPermit = view.findViewById(R.id.checkBoxNeedsPermit);

        // Defaults to true, unlike the other checkboxes, and is stored under "nopermitsystems";
        // checked maps to no_permit_systems = 1.
        boolean needsPermit = true;
        needsPermit = prefs.getBoolean("nopermitsystems", needsPermit);

        if(needsPermit){
            no_permit_systems = 1;
        }
        else{
            no_permit_systems = 0;
        }
        checkBoxNeedsPermit.setChecked(needsPermit);

        checkBoxNeedsPermit.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkBoxNeedsPermit.setChecked(isChecked);
            prefs.edit().putBoolean("nopermitsystems",isChecked).apply();

            if(isChecked){
                no_permit_systems = 1;
            }
            else{
                no_permit_systems = 0;
            }
        });

        // Include Fleet Carriers
        final CheckBox checkBoxIncludeFleetCarriers = view.findViewById(R.id.checkBoxIncludeFleetCarriers);

        // Defaults to false; checked maps to include_fleet_carriers = 1.
        boolean includeFleetCarriers = false;
        includeFleetCarriers = prefs.getBoolean("includeFleetCarriers", includeFleetCarriers);

        if(includeFleetCarriers){
            include_fleet_carriers = 1;
        }
        else{
            include_fleet_carriers = 0;
        }
        checkBoxIncludeFleetCarriers.setChecked(includeFleetCarriers);

        checkBoxIncludeFleetCarriers.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkBoxIncludeFleetCarriers.setChecked(isChecked);
            prefs.edit().putBoolean("includeFleetCarriers",isChecked).apply();

            if(isChecked){
                include_fleet_carriers = 1;
            }
            else{
                include_fleet_carriers = 0;
            }
        });

        // Include Odyssey Settlements
       final CheckBox checkBoxIncludeOdysseySettlements = view.findViewById(R.id.checkBoxIncludeOdysseySettlements);

        // Defaults to true; checked maps to include_odyssey_settlements = 1.
        boolean includeOdysseySettlements = true;
        includeOdysseySettlements = prefs.getBoolean("includeOdysseySettlements", includeOdysseySettlements);

        if(includeOdysseySettlements){
            include_odyssey_settlements = 1;
        }
        else{
            include_odyssey_settlements = 0;
        }
        checkBoxIncludeOdysseySettlements.setChecked(includeOdysseySettlements);

        checkBoxIncludeOdysseySettlements.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkBoxIncludeOdysseySettlements.setChecked(isChecked);
            prefs.edit().putBoolean("includeOdysseySettlements",isChecked).apply();

            if(isChecked){
                include_odyssey_settlements = 1;
            }
            else{
                include_odyssey_settlements = 0;
            }
        });

        // The custom typeface from utils is applied unless the simple-font setting is on; that
        // setting defaults to false.
        if(!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            Typeface type = utils.getTypeface();
            textViewTitle.setTypeface(type);
            textViewOriginSystem.setTypeface(type);
            textViewOriginStation.setTypeface(type);
            textViewMaxJumpDistance.setTypeface(type);
            textViewMlps.setTypeface(type);
            textViewMaxDfs.setTypeface(type);
            textViewLY.setTypeface(type);
            textViewLS.setTypeface(type);
            textViewOrigin.setTypeface(type);
            textViewOther.setTypeface(type);
            textViewIsPlanetary.setTypeface(type);
            textViewIncludeOdysseySettlements.setTypeface(type);
            textViewStationServices.setTypeface(type);
            textViewStationType.setTypeface(type);
            textViewEconomies.setTypeface(type);
            textViewGovernment.setTypeface(type);
            textViewAllegiance.setTypeface(type);
            textViewStates.setTypeface(type);
            textViewNeedsPermit.setTypeface(type);
            textViewIncludeFleetCarriers.setTypeface(type);
            actvOriginSystem.setTypeface(type);
            actvOriginStation.setTypeface(type);
            editTextMaxJumpDistance.setTypeface(type);
            editTextMaxDfs.setTypeface(type);
            textViewOriginSystemSearching.setTypeface(type);
        }

        return view;
    }

    /**
     * Rebuilds the station suggestions from the cached names acaorigin0 to acaorigin(count-1).
     * Example: a count of 2 clears the adapter and adds acaorigin0 and acaorigin1. A count of 0
     * leaves the adapter as it is.
     */
    private void getStationDropDownData(boolean reset) {
        SharedPreferences prefs = this.prefs;
        int ac_aorigincount = prefs.getInt("acaorigincount", 0);
        if(ac_aorigincount != 0) {
            autoCompleteAdapterOriginStation.clear();
            for(int c = 0; c < ac_aorigincount; c++){
                autoCompleteAdapterOriginStation.add(prefs.getString("acaorigin" + c,""));
            }
        }
    }

    /**
     * Unboxes in iteration order; a null element would throw NullPointerException during unboxing.
     */
    private int[] convertIntegers(List<Integer> integers)
    {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = iterator.next();
        }
        return ret;
    }

    /**
     * The host activity must implement OnFragmentInteractionListener; otherwise attaching fails
     * with a ClassCastException whose message names the context. goGetEm relies on mListener being
     * set here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setHasOptionsMenu(true);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Dropping the reference stops the fragment from holding on to the activity after it
        // detaches.
        super.onDetach();
        mListener = null;
    }

    /**
     * One callback carries the whole search: names as trimmed text, distances as ints, the pad
     * size in English, the filters as the saved label strings (empty when none are chosen) and the
     * flags as 0 or 1.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteractionStationSearchSubmit(String origin_system_name, String origin_station_name, int max_jump_range, String mlps, int max_ls_from, String stationServices, String stationType, String economies, String government, String allegiance, String states, int isPlanetary, int includeOdysseySettlements, int NoPermitSystems, int includeFleetCarriers);
    }

    /**
     * Fills the system suggestions from a response of the form {"export":{"system_names":[...]}}.
     * A response of "-1" is ignored. Names are upper-cased with the English locale so they match
     * the case used elsewhere. The adapter and its backing list are filled in parallel: the
     * backing list is the one showHideSearching checks. Parsing runs on the calling thread, and
     * the adapter changes are posted to the UI thread. serverBeingCalled is reset at the end.
     */
    void updateFromServerSystems(final String responseString, boolean startApp){
        if (!responseString.equals("-1")) {
            try {
                JSONObject parentObject = new JSONObject(responseString);
                final JSONObject jsonObject = parentObject.getJSONObject("export");

                // requireActivity throws IllegalStateException when the fragment is not attached;
                // the outer catch absorbs it and no suggestions change.
                requireActivity().runOnUiThread(() -> {
                    try {
                        JSONArray jsonArray = jsonObject.getJSONArray("system_names");
                        autoCompleteAdapterOriginSystem.clear();
                        arrayListAutoCompleteOriginSystems.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            autoCompleteAdapterOriginSystem.add(jsonArray.get(i).toString().toUpperCase(Locale.ENGLISH));
                            arrayListAutoCompleteOriginSystems.add(jsonArray.get(i).toString().toUpperCase(Locale.ENGLISH));
                        }
                        // Re-filters against the current text so the dropdown reflects the new
                        // list without another keystroke.
                        autoCompleteAdapterOriginSystem.getFilter().filter(actvOriginSystem.getText());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared right after the UI update is posted, before it runs, and also when the reply is
        // "-1" or fails to parse, so the next keystroke can send a new lookup.
        serverBeingCalled = false;
    }

    /**
     * Handles a station reply of the form {"export":{"station_names":[...]}}; "-1" is ignored.
     * Parsing runs on the calling thread and the adapter work is posted to the UI thread.
     */
    void updateFromServerStations(final String responseString, boolean startApp){
        if (!responseString.equals("-1")) {
            try {
                JSONObject parentObject = new JSONObject(responseString);
                final JSONObject jsonObject = parentObject.getJSONObject("export");

                requireActivity().runOnUiThread(() -> {
                    try {
                        JSONArray jsonArray = jsonObject.getJSONArray("station_names");
                        autoCompleteAdapterOriginStation.clear();
                        int ac_aorigincount = 0;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each upper-cased name also goes into the preference cache. Example:
                            // three names become acaorigin0, acaorigin1 and acaorigin2 with
                            // acaorigincount 3. Keys left over from a longer earlier list remain
                            // stored, but every reader stops at the count.
                            autoCompleteAdapterOriginStation.add(jsonArray.get(i).toString().toUpperCase(Locale.ENGLISH));
                            prefs.edit().putString("acaorigin" + i, jsonArray.get(i).toString().toUpperCase(Locale.ENGLISH)).apply();
                            ac_aorigincount++;
                        }

                        prefs.edit().putInt("acaorigincount", ac_aorigincount).apply();
                        // Passing the station field as the FilterListener lets the
                        // AutoCompleteTextView update its dropdown when filtering finishes.
                        autoCompleteAdapterOriginStation.getFilter().filter(actvOriginStation.getText(), actvOriginStation);
                        // Set only after a reply parses; a "-1" or malformed reply leaves the
                        // station dropdown closed to touch.
                        isStationsReady = true;


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                });
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        // Cleared on every path, for the same reason as in updateFromServerSystems.
        serverBeingCalled = false;
    }

    /**
     * Returns null while the fragment has no activity; the cast requires the host to be an
     * AppCompatActivity.
     */
    private ActionBar getActionBar() {
        return getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    @Override
    public void onResume() {
        // Reloads the station cache each time the screen returns, before the superclass resumes.
        getStationDropDownData(true);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // When remember-names is off, the system name is cleared on leaving. The watcher's empty
        // branch then also clears the station text and the suggestions. This reads the key through
        // the local constant.
        if(!prefs.getBoolean(TAG_PREFSSETTINGSREMEMBERNAMES, true)) {
            actvOriginSystem.setText(null);
        }
    }

    /**
     * Collects the form and calls the host. Names are trimmed. Filters come from the saved label
     * strings, not from the spinners. An unparsable distance field sends 0, so an empty jump field
     * sends 0 even though 40 or the last value stays saved.
     */
    private void goGetEm(){
        changedLanguageAdapters = false;

        String origin_system_name = actvOriginSystem.getText().toString().trim();
        String origin_station_name = actvOriginStation.getText().toString().trim();
        int maxjumpdistance = 0;
        String mlps = "";
        int maxdfs = 0;
        String stationServices = "";
        String stationType = "";
        String economies = "";
        String governments = "";
        String allegiances = "";
        String states = "";

        stationServices = prefs.getString(utils.getTAG_PREFSSTATIONSERVICESSTRING(), "");
        stationType = prefs.getString(utils.getTAG_PREFSSTATIONTYPESTRING(), "");
        economies = prefs.getString(utils.getTAG_PREFSECONOMIESSTRING(), "");
        governments = prefs.getString(utils.getTAG_PREFSGOVERNMENTSTRINGS(), "");
        allegiances = prefs.getString(utils.getTAG_PREFSALLEGIANCESTRINGS(), "");
        states = prefs.getString(utils.getTAG_PREFSSTATESTRINGS(), "");

        try {
            maxjumpdistance = Integer.parseInt(editTextMaxJumpDistance.getText().toString());
        }catch(NumberFormatException e){
            e.printStackTrace();
        }
        // Maps the shown pad-size label to its English equivalent, using the device language and
        // the localized and English arrays.
        mlps = utils.getEnglishString(
                Locale.getDefault().getLanguage(),
                getResources().getStringArray(R.array.mlps),
                getResources().getStringArray(R.array.mlpsenglish),
                spinnerMlps.getSelectedItem().toString()
        );

        try {
            maxdfs = Integer.parseInt(editTextMaxDfs.getText().toString());
        }catch(NumberFormatException e){
            e.printStackTrace();
        }

        mListener.onFragmentInteractionStationSearchSubmit(origin_system_name, origin_station_name, maxjumpdistance, mlps, maxdfs, stationServices, stationType, economies, governments, allegiances, states, is_planetary, include_odyssey_settlements,no_permit_systems, include_fleet_carriers);
    }

    /**
     * Saves one search-history row unless an identical one exists. The notes are the three inputs
     * joined with bars, for example "a|b|c". At 500 or more rows the row with the lowest ID is
     * deleted first, so a full table stays at 500. A null lookup result saves nothing.
     */
    private void saveSearchHistory(String name, String destination, String input1, String input2, String input3) {
        utils.hideKeyboard(getView());
        String notes = input1 + "|" + input2 + "|" + input3;

        Log.d(LOG_TAG, notes);
        boolean query = true;

        MySQLiteHelperNotes db = new MySQLiteHelperNotes(getContext());
        List<DBItemsNotes> hash = db.getExistingItem(name, destination, notes);

        if (hash != null) {
            if (hash.size() > 0) {
                query = false;
            }

            if (query) {
                if (db.getItemCount() >= 500) {
                    DBItemsNotes lowID = db.getItemWithMinID(TABLE_SEARCHHISTORY);
                    db.deleteItem(lowID, TABLE_SEARCHHISTORY);
                    Log.d(LOG_TAG, "item deleted");
                }
                DBItemsNotes item = new DBItemsNotes();
                item.setDateCreated(System.currentTimeMillis());
                item.setDateModified(System.currentTimeMillis());
                item.setSystemName(name);
                item.setStationName(destination);

                item.setNotes(notes);
                db.addItem(item, TABLE_SEARCHHISTORY);
            }
        }
    }

    /**
     * The title is upper-cased with the English locale and drawn in full with the bundled font;
     * nothing is shown when there is no action bar.
     */
    private void setTitle(String title) {
        SpannableString titleSpannable = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        titleSpannable.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, titleSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if(getActionBar()!=null) {
            getActionBar().setTitle(titleSpannable);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from an earlier menu from piling up, and the title is
        // re-applied each time the menu is built.
        menu.clear();
        setTitle(title);

        // inflate the new menu
        inflater.inflate(R.menu.menu_go, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // The go item needs both a system and a station name; if either is empty an error dialog
        // is shown instead. Either way the item counts as handled.
        if (item.getItemId() == R.id.save_item) {
            utils.hideKeyboard(getView());
            if(TextUtils.isEmpty(actvOriginSystem.getText()) || TextUtils.isEmpty(actvOriginStation.getText())){
                utils.doDialogBuilderError("", getResources().getString(R.string.missingfields), false, null);
            }
            else{
                goGetEm();
            }
            return true;
        }
        // Any other item is left for other handlers.
        return false;
    }

    /**
     * Set in onAttach and cleared in onDetach; goGetEm calls through it.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Only ever set to false, in goGetEm.
     */
    private boolean changedLanguageAdapters = false;
    /**
     * True once a system is restored or picked; emptying the field sets it back to false.
     * showHideSearching uses it to hide the searching label.
     */
    private boolean hasSelectedOriginSystem = false;

    /**
     * Decides after 300 ms on the main thread, once the dropdown state has settled. An empty field
     * hides the label. Otherwise the label is hidden when the popup is open or the name was
     * chosen, and shown in any other case. The text reads no-matches only when suggestions exist,
     * the text is longer than two characters and it is not exactly one of them. Example: list
     * ["SOL"] with text "SOLX" gives no matches; text "SO" gives searching.
     */
    private void showHideSearching(AutoCompleteTextView actv, TextView t, final ArrayList<String> arrayList, boolean chosen){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("Handler", "Running Handler");
                if(TextUtils.isEmpty(actv.getText())){
                    try {
                        // The activity may be gone by the time this runs, so the string is looked
                        // up only while it is present.
                        if(getActivity()!=null) {
                            t.setText(getActivity().getString(R.string.searching));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    t.setVisibility(View.GONE);
                    Log.d(LOG_TAG, "setting visibility to GONE afterTextChanged");
                }
                else {
                    if(actv.isPopupShowing()) {
                        t.setVisibility(View.GONE);
                        Log.d(LOG_TAG, "setting visibility to GONE showHideSearching");
                    } else if(chosen){
                        t.setVisibility(View.GONE);
                        Log.d(LOG_TAG, "setting visibility to GONE showHideSearching");
                    } else {
                        t.setVisibility(View.VISIBLE);
                        Log.d(LOG_TAG, "setting visibility to VISIBLE showHideSearching");
                    }

                    if ((arrayList.size() > 0) && (actv.getText().length() > 2) && !arrayList.contains(actv.getText().toString())) {
                        try {
                            if(getActivity()!=null) {
                                t.setText(getActivity().getString(R.string.searchingnomatches));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        try {
                            if(getActivity()!=null) {
                                t.setText(getActivity().getString(R.string.searching));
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
