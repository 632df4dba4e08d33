/*
 * Builds a ship-search form in which an origin system, origin station and ship type are chosen by
 * autocomplete, and a jump range, pad size, distance from star and two filters are stored in
 * shared preferences as the user edits them. Typing at least two characters in the system field
 * starts a server lookup, and updateFromServerSystems fills the system list from the reply.
 * Picking a system requests its stations, and updateFromServerStations fills the station list and
 * caches it in preferences so that getStationDropDownData can restore it later. The menu action
 * checks that the three text fields are filled, then goGetEm hands every value to the host
 * activity through OnFragmentInteractionListener.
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
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to a context that implements OnFragmentInteractionListener, since onAttach
 * casts to it and goGetEm reports the search through it.
 */
public class Submit_ShipSearch extends Fragment {

    //***************** PROPERTIES *****************

    public static final String TAG = "Submit_ShipSearch";
    /**
     * Tag for this fragment's debug logging; the number fields log with an empty tag instead.
     */
    private static final String LOG_TAG = TAG + "_Log";
    private SharedPreferences prefs;
    private OnFragmentInteractionListener mListener;
    private AutoCompleteTextView actvOriginSystem;
    private AutoCompleteTextView actvOriginStation;
    private AutoCompleteTextView actvShipType;
    /**
     * Static, so the value is shared by every instance of this fragment. While true, typing in the
     * origin-system field starts no server lookup, and only emptying that field sets it back to
     * false.
     */
    public static boolean ignoreTextChangeOrigin;
    /**
     * Set to false here when the ship field starts out empty; this fragment never reads it.
     */
    public static boolean ignoreTextChangeTarget;
    private CallServerSystems callServerSystems;
    private CallServerStations callServerStations;
    /**
     * Names from the last system lookup; showHideSearching checks the typed text against it to
     * choose between the searching and no-matches messages.
     */
    private ArrayList<String> arrayListAutoCompleteOriginSystems;
    /**
     * Ship names shown by the ship field; it is reassigned to a new list whenever the language or
     * list is switched, so showHideSearching receives whichever list was current when it was
     * called.
     */
    private ArrayList<String> arrayListAutoCompleteShips;
    private ArrayAdapter<String> autoCompleteAdapterOriginSystem;
    private ArrayAdapter<String> autoCompleteAdapterOriginStation;
    private EditText editTextMaxJumpDistance;
    private EditText editTextMaxDfs;
    private Spinner spinnerMlps;
    /**
     * True from the moment a system lookup is sent until updateFromServerSystems runs or the field
     * is emptied, so at most one lookup is in flight.
     */
    private boolean serverBeingCalled = false;
    /**
     * Kept as 1 or 0 instead of a boolean because it is passed on as an int to the listener.
     */
    private int no_permit_systems = 1;
    private int include_fleet_carriers = 0;
    private Utils utils;
    /**
     * False while a station lookup is pending, so touching the station field does not pop up the
     * old list; set true again once stations arrive.
     */
    private boolean isStationsReady = true;
    /**
     * Set once the ship list has been swapped to English names, so the swap runs only once per
     * entry until the field is cleared or a search is sent.
     */
    private boolean changedLanguageAdapters = false;
    private TextView textViewShipSearching;
    private TextView textViewOriginSystemSearching;
    /**
     * True once a system has been picked from the list or restored from preferences; it hides the
     * searching label.
     */
    private boolean hasSelectedOriginSystem = false;
    private boolean hasSelectedShip = false;


    //*************** CONSTRUCTOR ****************

    public Submit_ShipSearch() {

    }

    //*************** CLASS METHODS ***************

    public static Submit_ShipSearch newInstance() {
        // The argument bundle is always empty; it is set so the fragment can be recreated by the
        // framework in the usual way.
        Submit_ShipSearch fragment = new Submit_ShipSearch();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_submit_shipsearch, container, false);

        // Shows only the styled title in the action bar and removes any custom view another screen
        // may have set.
        setTitle(getResources().getString(R.string.shipsearch));
        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        // Both server helpers exist before any listener below can start a lookup.
        callServerSystems = new CallServerSystems(getContext(), getActivity(), TAG);
        callServerStations = new CallServerStations(getContext(), getActivity(), TAG);

        if (getActivity() != null) {
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        }

        TextView textViewTitle = view.findViewById(R.id.textViewTitle);

        TextView textViewOriginSystem = view.findViewById(R.id.textViewOriginSystem);
        TextView textViewOriginStation = view.findViewById(R.id.textViewOriginStation);
        TextView textViewShipType = view.findViewById(R.id.textViewShipType);
        TextView textViewMaxJumpDistance = view.findViewById(R.id.textViewMaxJumpDistance);
        TextView textViewMlps = view.findViewById(R.id.textViewMlps);
        TextView textViewMaxDfs = view.findViewById(R.id.textViewMaxDfs);
        TextView textViewLY = view.findViewById(R.id.textViewLY);
        TextView textViewLS = view.findViewById(R.id.textViewLS);
        TextView textViewOrigin = view.findViewById(R.id.textViewOrigin);
        TextView textViewShipRequired = view.findViewById(R.id.textViewShipRequired);
        TextView textViewOther = view.findViewById(R.id.textViewOther);
        TextView textViewNeedsPermit = view.findViewById(R.id.textViewNeedsPermit);
        TextView textViewIncludeFleetCarriers = view.findViewById(R.id.textViewIncludeFleetCarriers);

        textViewOriginSystemSearching = view.findViewById(R.id.textViewOriginSystemSearching);
        textViewShipSearching = view.findViewById(R.id.textViewShipSearching);
        // Both searching labels start hidden, and the selection flags start false; they become
        // true below only when a remembered value is restored.
        textViewOriginSystemSearching.setVisibility(View.GONE);
        textViewShipSearching.setVisibility(View.GONE);
        hasSelectedOriginSystem = false;
        hasSelectedShip = false;

        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        arrayListAutoCompleteShips = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.shipnames)));
        // The ship adapter begins with the localized names; setNotifyOnChange makes each clear or
        // add redraw the dropdown.
        final ArrayAdapter<String> autoCompleteAdapterShipType = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, arrayListAutoCompleteShips);
        autoCompleteAdapterShipType.setNotifyOnChange(true);
        autoCompleteAdapterShipType.setDropDownViewResource(R.layout.spinner_item_dropdown);

        ImageButton imageButtonClearOrigin = view.findViewById(R.id.imageButtonClearOrigin);
        // Clears both the system and the station field and returns focus to the system field for a
        // new entry.
        imageButtonClearOrigin.setOnClickListener(v -> {
            actvOriginSystem.setText(null);
            actvOriginStation.setText(null);
            actvOriginSystem.requestFocus();
        });

        ImageButton imageButtonClearStation = view.findViewById(R.id.imageButtonClearShip);
        // Resetting changedLanguageAdapters lets the next typed text swap to the English name list
        // again.
        imageButtonClearStation.setOnClickListener(v -> {
            actvShipType.setText(null);
            changedLanguageAdapters = false;
            actvShipType.requestFocus();
        });

        arrayListAutoCompleteOriginSystems = new ArrayList<>();
        ArrayList<String> arrayListAutoCompleteOriginStations = new ArrayList<>();


        autoCompleteAdapterOriginSystem = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, arrayListAutoCompleteOriginSystems);
        autoCompleteAdapterOriginSystem.setNotifyOnChange(true);
        autoCompleteAdapterOriginSystem.setDropDownViewResource(R.layout.spinner_item_dropdown);
        autoCompleteAdapterOriginStation = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, arrayListAutoCompleteOriginStations);
        autoCompleteAdapterOriginStation.setNotifyOnChange(true);
        autoCompleteAdapterOriginStation.setDropDownViewResource(R.layout.spinner_item_dropdown);
        autoCompleteAdapterOriginStation.clear();

        // Number of station names cached by the last station lookup, read now for the removal loop
        // further down.
        int count = prefs.getInt("acaorigincount", 0);
        // Fills the station adapter from the cached names before the station field is built.
        getStationDropDownData(true);

        actvOriginSystem = view.findViewById(R.id.actvOriginSystem);
        actvOriginSystem.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        actvOriginSystem.setThreshold(0); //this changes it so we dont have to start typing....
        actvOriginSystem.setAdapter(autoCompleteAdapterOriginSystem);

        // The remembered system comes back after a back press or while the remember-names setting
        // is on (default true). The text watcher is added only afterwards, so this setText starts
        // no lookup, and the true flag keeps later typing from starting one until the field is
        // emptied.
        if (MainActivity.backPressed || prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            ignoreTextChangeOrigin = true;
            actvOriginSystem.setText(prefs.getString("originsystem", null));
            hasSelectedOriginSystem = true;
        }

        // With no system chosen, the cached station names just loaded are taken out again. For
        // example, a cached count of 3 removes acaorigin0, acaorigin1 and acaorigin2, and the
        // first failure stops the loop.
        if (TextUtils.isEmpty(actvOriginSystem.getText())) {
            ignoreTextChangeOrigin = false;
            for (int i=0; i < count; i++) {
                try {
                    autoCompleteAdapterOriginStation.remove(prefs.getString("acaorigin"+i, ""));
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        actvOriginSystem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field resets the lookup state and both lists, clears the station
                // field and lets the next typing call the server again.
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
                if (isAdded()) {

                    if (isAdded()) {
                        if (getContext() != null) {
                            // Updates the searching label beneath the field; the label is decided
                            // 300 ms later in showHideSearching.
                            showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
                        }
                    }

                    if (!ignoreTextChangeOrigin) {
                        // A lookup needs at least two characters. serverBeingCalled lets only one
                        // request go out at a time; it is reset when the answer comes or the
                        // field is emptied.
                        if (actvOriginSystem.getText().toString().length() >= 2) {
                            if (!serverBeingCalled) {
                                serverBeingCalled = true;
                                callServerSystems.callServer(actvOriginSystem.getText().toString(), false);
                            }
                        }
                    }
                }
            }
        });

        // Picking a system saves it, clears the old stations and requests the new system's
        // stations. isStationsReady stays false until updateFromServerStations runs, so the
        // station field does not open early.
        actvOriginSystem.setOnItemClickListener((parent, arg1, position, arg3) -> {
            hasSelectedOriginSystem = true;
            if (isAdded()) {
                if (getContext() != null) {
                    showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
                }
            }
            try {
                // getItem reads the filtered list the dropdown showed, so position matches the
                // tapped row.
                prefs.edit().putString("originsystem", autoCompleteAdapterOriginSystem.getItem(position)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            autoCompleteAdapterOriginStation.clear();
            if (isAdded()) {
                actvOriginSystem.dismissDropDown();
            }
            callServerStations.callServer(autoCompleteAdapterOriginSystem.getItem(position), false, true);
            isStationsReady = false;

        });

        actvOriginStation = view.findViewById(R.id.actvOriginStation);
        actvOriginStation.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        actvOriginStation.setAdapter(autoCompleteAdapterOriginStation);
        actvOriginStation.setThreshold(0);
        // Unlike the system and ship fields, the station is restored only while the remember
        // setting is on, not after a back press alone.
        if (prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            actvOriginStation.setText(prefs.getString("originstation", null));
        }
        actvOriginStation.setOnItemClickListener((parent, arg1, position, arg3) ->  {
            try {
                prefs.edit().putString("originstation", autoCompleteAdapterOriginStation.getItem(position)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Touching the station field opens the full list even without typing, because the
        // threshold is 0. Returning false lets the normal touch handling (focus, cursor) still
        // run.
        actvOriginStation.setOnTouchListener((v, event) -> {
            if (isStationsReady) {
                if (!actvOriginStation.isPopupShowing()) {
                    actvOriginStation.showDropDown();
                }
            }
            return false;
        });

        actvShipType = view.findViewById(R.id.actvShipType);
        actvShipType.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The ship dropdown appears only once two characters are typed, matching the two-character
        // minimum for system lookups.
        actvShipType.setThreshold(2);
        actvShipType.setAdapter(autoCompleteAdapterShipType);
        // Same restore rule as the origin system: after a back press or while remember-names is
        // on.
        if (MainActivity.backPressed || prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            actvShipType.setText(prefs.getString("submitshiptype", null));
            hasSelectedShip = true;
        }

        if (TextUtils.isEmpty(actvShipType.getText())) {
            ignoreTextChangeTarget = false;
        }

        actvShipType.setOnItemClickListener((parent, arg1, position, arg3) -> {
            hasSelectedShip = true;
            if (isAdded()) {
                if (getContext() != null) {
                    showHideSearching(actvShipType, textViewShipSearching, arrayListAutoCompleteShips, hasSelectedShip);
                }
            }
            try {
                prefs.edit().putString("submitshiptype", autoCompleteAdapterShipType.getItem(position)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            utils.hideKeyboard(getView());
        });

        actvShipType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field empties the current ship list and clears the selected state
                // before afterTextChanged rebuilds the list.
                if (TextUtils.isEmpty(actvShipType.getText())) {
                    arrayListAutoCompleteShips.clear();
                    hasSelectedShip = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isAdded()) {
                    if (getContext() != null) {
                        showHideSearching(actvShipType, textViewShipSearching, arrayListAutoCompleteShips, hasSelectedShip);
                        // When empty, the adapter is refilled with the localized ship names so the
                        // list is complete for the next entry.
                        if (TextUtils.isEmpty(actvShipType.getText())) {
                            changedLanguageAdapters = false;
                            autoCompleteAdapterShipType.clear();
                            arrayListAutoCompleteShips = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.shipnames)));
                            autoCompleteAdapterShipType.addAll(arrayListAutoCompleteShips);
                            autoCompleteAdapterShipType.notifyDataSetChanged();
                        } else {
                            if (!changedLanguageAdapters) {
                                // Unless the device language is Russian or German, the adapter is
                                // switched to English ship names on the first typed change.
                                // changedLanguageAdapters keeps this from reloading on each
                                // keystroke.
                                if (!Locale.getDefault().getLanguage().equals("ru") && !Locale.getDefault().getLanguage().equals("de")) {
                                    autoCompleteAdapterShipType.clear();
                                    arrayListAutoCompleteShips = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.shipnamesEnglish)));
                                    autoCompleteAdapterShipType.addAll(arrayListAutoCompleteShips);
                                    autoCompleteAdapterShipType.notifyDataSetChanged();
                                    Log.d(LOG_TAG,"keyboard is in english so change adapter" + arrayListAutoCompleteShips.size());
                                    changedLanguageAdapters = true;
                                }
                            }
                        }
                    }
                }
            }
        });

        // ***************** NUMBER PICKERS *****************

        editTextMaxJumpDistance = view.findViewById(R.id.editTextMaxJumpDistance);
        // The field starts with the stored jump range, or 40 when none was saved.
        String maxJumpDefault = "" + prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), 40);
        editTextMaxJumpDistance.setText(maxJumpDefault);

        editTextMaxJumpDistance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit is saved at once. An empty field shows an error and saves nothing.
                // Text that is not an int, such as "3000000000" which overflows, saves the default
                // 40 instead.
                String input = editTextMaxJumpDistance.getText().toString();
                if (TextUtils.isEmpty(input)) {
                    editTextMaxJumpDistance.setError(getResources().getString(R.string.emptyfield));
                } else {
                    try {
                        int intInput = Integer.parseInt(input);
                        Log.d("", intInput + " is a number");
                        prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), intInput).apply();
                    } catch (NumberFormatException e) {
                        prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), 40).apply();
                        Log.d("", input + "is not a number");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editTextMaxDfs = view.findViewById(R.id.editTextMaxDfs);
        // The field starts with the stored distance from star, or 1000 when none was saved.
        String maxDfsDefault = "" + prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDFS(), 1000);
        editTextMaxDfs.setText(maxDfsDefault);

        editTextMaxDfs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the jump field: empty shows an error, a parsed int is saved, and
                // anything unparsable saves the default 1000.
                String input = editTextMaxDfs.getText().toString();
                if (TextUtils.isEmpty(input)) {
                    editTextMaxDfs.setError(getResources().getString(R.string.emptyfield));
                } else {
                    try {
                        int intInput = Integer.parseInt(input);
                        Log.d("", intInput + " is a number");
                        prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDFS(), intInput).apply();
                    } catch (NumberFormatException e) {
                        prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDFS(), 1000).apply();
                        Log.d("", input + "is not a number");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // ***************** SPINNER *****************

        spinnerMlps = view.findViewById(R.id.spinnerMlps);
        // The spinner shows the localized pad sizes; goGetEm maps the chosen one to English.
        ArrayAdapter<CharSequence> spinnerAdapterMlps = ArrayAdapter.createFromResource(requireContext(), R.array.mlps, R.layout.spinner_item);
        spinnerAdapterMlps.setDropDownViewResource(R.layout.spinner_item_dropdown);
        spinnerMlps.setAdapter(spinnerAdapterMlps);
        // selection must be applied after the adapter, which resets it to the first item
        spinnerMlps.setSelection(prefs.getInt(utils.getTAG_PREFSSETTINGSMLPS(), 0));
        spinnerMlps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The list index is stored, not the text, so the saved choice holds whichever
                // language is in use.
                prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMLPS(), position ).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // ***************** CHECKBOX *****************

        CheckBox checkBoxNeedsPermit = view.findViewById(R.id.checkBoxNeedsPermit);
        // Permit filtering defaults to on (1) when nothing is stored.
        boolean defaultPermit = prefs.getBoolean("nopermitsystems", true);
        if (defaultPermit) {
            no_permit_systems = 1;
        }
        else {
            no_permit_systems = 0;
        }
        checkBoxNeedsPermit.setChecked(defaultPermit);
        // Each toggle saves the state and updates the int that goGetEm sends.
        checkBoxNeedsPermit.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkBoxNeedsPermit.setChecked(isChecked);
            prefs.edit().putBoolean("nopermitsystems", isChecked).apply();
            if (isChecked) {
                no_permit_systems = 1;
            }
            else {
                no_permit_systems = 0;
            }
        });

        CheckBox checkBoxIncludeFleetCarriers = view.findViewById(R.id.checkBoxIncludeFleetCarriers);
        // Fleet carriers are left out (0) when nothing is stored.
        boolean defaultFleetCarrier = prefs.getBoolean("includeFleetCarriers", false);
        if (defaultFleetCarrier) {
            include_fleet_carriers = 1;
        }
        else {
            include_fleet_carriers = 0;
        }
        checkBoxIncludeFleetCarriers.setChecked(defaultFleetCarrier);
        checkBoxIncludeFleetCarriers.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkBoxIncludeFleetCarriers.setChecked(isChecked);
            prefs.edit().putBoolean("includeFleetCarriers", isChecked).apply();
            if (isChecked) {
                include_fleet_carriers = 1;
            }
            else {
                include_fleet_carriers = 0;
            }
        });

        // The custom typeface from utils is applied to every label and input unless the
        // simple-font setting is on.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            Typeface typeface = utils.getTypeface();
            textViewTitle.setTypeface(typeface);
            textViewOriginSystem.setTypeface(typeface);
            textViewOriginStation.setTypeface(typeface);
            textViewShipType.setTypeface(typeface);
            textViewMaxJumpDistance.setTypeface(typeface);
            textViewMlps.setTypeface(typeface);
            textViewMaxDfs.setTypeface(typeface);
            textViewLY.setTypeface(typeface);
            textViewLS.setTypeface(typeface);
            textViewOrigin.setTypeface(typeface);
            textViewShipRequired.setTypeface(typeface);
            textViewOther.setTypeface(typeface);
            textViewNeedsPermit.setTypeface(typeface);
            textViewIncludeFleetCarriers.setTypeface(typeface);
            actvOriginSystem.setTypeface(typeface);
            actvOriginStation.setTypeface(typeface);
            actvShipType.setTypeface(typeface);
            editTextMaxJumpDistance.setTypeface(typeface);
            editTextMaxDfs.setTypeface(typeface);
        }
        return view;
    }

    /**
     * Loads the cached station names into the station adapter only when bLoading is true. A cached
     * count of 0 leaves the adapter as it is instead of clearing it. Names are read from keys
     * acaorigin0 up to acaorigin(count-1).
     */
    private void getStationDropDownData(boolean bLoading) {
        if (bLoading) {
            int count = prefs.getInt("acaorigincount", 0);
            if (count != 0) {
                autoCompleteAdapterOriginStation.clear();
                for (int i = 0; i < count; i++) {
                    autoCompleteAdapterOriginStation.add((prefs.getString("acaorigin"+i, "")));
                }
            }
        }
    }

    /**
     * Turns on the options menu, then casts the host to the listener. A host that does not
     * implement it ends in a ClassCastException that names the context.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        setHasOptionsMenu(true);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached activity is not held.
        mListener = null;
    }

    /**
     * Receives one search: the three trimmed field texts, the jump range and distance from star (0
     * when unparsable), the pad size in English, and the permit and fleet-carrier filters as 1 or
     * 0.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionSubmit_ShipSearch(String originName, String originStation, String shipType, int maxDistance, String mlps, int maxDfs, int no_permit_systems, int include_fleet_carriers);
    }

    /**
     * Clears serverBeingCalled first, so a "-1" reply or a parse error still lets the next
     * keystroke start a lookup. The reply's export object is parsed here; the list is rebuilt on
     * the UI thread.
     */
    void updateFromServerSystems(final String response, @SuppressWarnings("unused") boolean bRefresh) {
        serverBeingCalled = false;
        if (!response.equals("-1")) {
            try {
                final JSONObject export = new JSONObject(response).getJSONObject("export");
                requireActivity().runOnUiThread(() -> {
                    JSONArray jsonArraySystems;

                    try {

                        jsonArraySystems = export.getJSONArray("system_names");

                        autoCompleteAdapterOriginSystem.clear();
                        arrayListAutoCompleteOriginSystems.clear();
                        for (int i = 0; i < jsonArraySystems.length(); i++) {
                            // Names are upper-cased with the English locale, so the casing does
                            // not depend on the device language.
                            autoCompleteAdapterOriginSystem.add(jsonArraySystems.get(i).toString().toUpperCase(Locale.ENGLISH));
                            arrayListAutoCompleteOriginSystems.add(jsonArraySystems.get(i).toString().toUpperCase(Locale.ENGLISH));
                        }
                        // Filtering again on the current text makes the dropdown show the new
                        // names at once, without waiting for another keystroke.
                        autoCompleteAdapterOriginSystem.getFilter().filter(actvOriginSystem.getText());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unused")
    void updateFromServerStations(final String response, boolean bRefresh) {
        if (!response.equals("-1")) {
            try {
                final JSONObject export = new JSONObject(response).getJSONObject("export");
                requireActivity().runOnUiThread(() -> {
                    JSONArray jsonArrayStations;

                    try {

                        jsonArrayStations = export.getJSONArray("station_names");

                        autoCompleteAdapterOriginStation.clear();
                        int countStations = 0;
                        for (int i = 0; i < jsonArrayStations.length(); i++) {
                            autoCompleteAdapterOriginStation.add(jsonArrayStations.get(i).toString().toUpperCase(Locale.ENGLISH));
                            // Each name is also cached under acaorigin plus its index, with the
                            // total stored as acaorigincount. For example, two stations give
                            // acaorigin0, acaorigin1 and a count of 2; older keys above the count
                            // stay but are never read.
                            prefs.edit().putString("acaorigin"+i, jsonArrayStations.get(i).toString().toUpperCase(Locale.ENGLISH)).apply();
                            countStations++;
                        }
                        prefs.edit().putInt("acaorigincount", countStations).apply();
                        // Passing the station field as the filter listener lets it update its
                        // popup when filtering finishes.
                        autoCompleteAdapterOriginStation.getFilter().filter(actvOriginStation.getText(), actvOriginStation);
                        // Set only after the list is filled, so a touch on the station field now
                        // opens the new stations.
                        isStationsReady = true;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the fragment has no activity; otherwise the host is cast to
     * AppCompatActivity.
     */
    private ActionBar getActionBar() {
        if (getActivity() != null) {
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
        else {
            return null;
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        // With remember-names off, the system and ship fields are cleared on leaving. Clearing the
        // system also clears the station through the system field's text watcher.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            actvOriginSystem.setText(null);
            actvShipType.setText(null);
        }
    }

    @Override
    public void onResume(){
        // Reloads the cached station names before the fragment resumes, so the list matches the
        // last lookup.
        getStationDropDownData(true);
        super.onResume();
    }

    /**
     * Reads every field and hands them all to the host in one call; it runs only after
     * onOptionsItemSelected has checked the three text fields.
     */
    private void goGetEm() {
        utils.hideKeyboard(getView());
        // Reset so the next visit to the ship field may swap to English names again.
        changedLanguageAdapters = false;

        String originName = actvOriginSystem.getText().toString().trim();
        String originStation = actvOriginStation.getText().toString().trim();
        String shipType = actvShipType.getText().toString().trim();
        int maxDistance;
        try {
            // An empty or unparsable range is sent as 0 rather than left out.
            maxDistance = Integer.parseInt(editTextMaxJumpDistance.getText().toString());
        } catch (NumberFormatException e) {
            maxDistance = 0;
            e.printStackTrace();
        }

        String mlps;

        // Turns the localized spinner text into its English form before sending.
        mlps = utils.getEnglishString(Locale.getDefault().getLanguage(), getResources().getStringArray(R.array.mlps), getResources().getStringArray(R.array.mlpsenglish), spinnerMlps.getSelectedItem().toString());

        int max_dfs;
        try {
            max_dfs = Integer.parseInt(editTextMaxDfs.getText().toString());
        } catch (NumberFormatException e) {
            max_dfs = 0;
            e.printStackTrace();
        }
        mListener.onFragmentInteractionSubmit_ShipSearch(originName, originStation, shipType, maxDistance, mlps, max_dfs, no_permit_systems, include_fleet_carriers);
    }

    /**
     * Upper-cases the title with the English locale and spans the whole string with the Eurostile
     * font, setting it only if an action bar exists.
     */
    private void setTitle(String title) {
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The menu is cleared first so items from a previous inflation or another screen do not
        // pile up before menu_go is added.
        menu.clear();
        if (isAdded()) {
            setTitle(getResources().getString(R.string.shipsearch));
        }
        inflater.inflate(R.menu.menu_go, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // The save item is handled here and returns true; any other item returns false so the host
        // can handle it.
        switch (item.getItemId()) {
            case R.id.save_item: {
                utils.hideKeyboard(getView());
                // System, station and ship must all be non-empty; otherwise an error dialog opens
                // and no search is sent.
                if (!TextUtils.isEmpty(actvOriginSystem.getText()) && !TextUtils.isEmpty(actvOriginStation.getText()) && !TextUtils.isEmpty(actvShipType.getText())) {
                    goGetEm();
                } else {
                    utils.doDialogBuilderError("", getResources().getString(R.string.missingfieldsship), false, null);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Decides the searching label 300 ms after a change on the main thread, once the dropdown has
     * had time to open. hasSelected is the value captured at call time, not the field's later
     * value.
     */
    private void showHideSearching(final AutoCompleteTextView actv, final TextView textView, final ArrayList<String> arrayList, final boolean hasSelected) {

        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            public void run() {

                Log.d("Handler", "Running Handler");

                // An empty field hides the label and sets its text back to the searching message
                // for next time.
                if (TextUtils.isEmpty(actv.getText())) {
                    try {
                        if (getActivity() != null) {
                            textView.setText(getActivity().getString(R.string.searching));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    textView.setVisibility(View.GONE);
                    Log.d(LOG_TAG,"setting visibility to GONE afterTextChanged");
                } else {
                    // With text present, the label shows only when no dropdown is open and nothing
                    // has been selected.
                    if (actv.isPopupShowing()) {
                        textView.setVisibility(View.GONE);
                        Log.d(LOG_TAG,"setting visibility to GONE ispopupshowing");
                    } else {
                        if (hasSelected) {
                            textView.setVisibility(View.GONE);
                            Log.d(LOG_TAG, "setting visibility to GONE hasselected = true");
                        } else {
                            textView.setVisibility(View.VISIBLE);
                            Log.d(LOG_TAG, "setting visibility to VISIBLE showHideSearching");
                        }
                    }

                    // The no-matches message needs a non-empty list, at least two typed characters
                    // and no exact entry. For example, with the list SOL and ACHENAR, typing SO
                    // shows no-matches and typing SOL shows searching.
                    if (arrayList.size() > 0 && actv.getText().length() > 1 && !arrayList.contains(actv.getText().toString())) {
                        try {
                            if (getActivity() != null) {
                                textView.setText(getActivity().getString(R.string.searchingnomatches));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            if (getActivity() != null) {
                                textView.setText(getActivity().getString(R.string.searching));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.d(LOG_TAG,"acAdapOS length is "+arrayListAutoCompleteShips.size());
                Log.d(LOG_TAG,"acAdapOS length is "+autoCompleteAdapterOriginSystem.getCount());

            }
        }, 300);

    }
}
