/*
 * Builds a module search form with origin system, origin station and module type fields plus
 * numeric limits, a spinner and two checkboxes, and hands the collected values to the host
 * activity through OnFragmentInteractionListener. Typing two or more characters into the system or
 * module field starts a lookup through the CallServer helpers, and the updateFromServer methods
 * parse the JSON answers into the dropdown adapters on the UI thread. Picking a system starts a
 * station lookup, and the station names it returns are also saved to SharedPreferences so
 * getStationDropDownData can refill the station dropdown later. Most inputs are written to
 * SharedPreferences as they change and restored when the view is built. The save menu item checks
 * the three required fields and then calls goGetEm.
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

public class Submit_ModuleSearch extends Fragment {

    public static final String TAG = "Submit_ModuleSearch";
    private static final String LOG_TAG = "Submit_ModuleSearch_Log";
    /**
     * Static, so the value is shared by every instance of this fragment; while true, the module
     * watcher skips server lookups, which lets restored text be set without querying the server.
     */
    private static boolean ignoreTextChangeModule = false;
    /**
     * Public and static, so it outlives a single fragment instance; while true, the origin system
     * watcher skips server lookups for text set from preferences.
     */
    public static boolean ignoreTextChangeOrigin = false;
    /**
     * Host activity cast in onAttach and cleared in onDetach; goGetEm delivers the search through
     * it, so it is only usable while attached.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Sent to the listener as 1 or 0 and mirrored from the "nopermitsystems" preference and its
     * checkbox; it starts at 1, which matches that preference's default of true.
     */
    private int no_permit_systems = 1;
    /**
     * Sent to the listener as 1 or 0 and mirrored from the "includeFleetCarriers" preference and
     * its checkbox; it starts at 0, matching that preference's default of false.
     */
    private int include_fleet_carriers = 0;
    /**
     * One flag guards both the system and the module lookups, so while one lookup is pending,
     * typing in either field starts no new request; updateFromServerSystems,
     * updateFromServerModules and emptying either field set it back to false.
     */
    private boolean serverBeingCalled = false;
    /**
     * Gates the station dropdown on touch; it is set to false when a system is picked and set back
     * to true only after updateFromServerStations has filled the station adapter.
     */
    private boolean isStationsReady = true;
    /**
     * Reset when the module field is cleared or a search is started; it is set to true only inside
     * the ru/de branch of the module watcher.
     */
    private boolean changedLanguageAdapters = false;

    private boolean hasSelectedOriginSystem = false;//Selected a Origin system from the Autocomplete. Hide Searching
    private boolean hasSelectedModule = false;//Selected a  Module from the Autocomplete. Hide Searching

    private SharedPreferences prefs;

    private ArrayList<String> arrayListAutoCompleteOriginSystems,
            arrayListAutoCompleteModules;

    private ArrayAdapter<String> autoCompleteAdapterModuleType,
            autoCompleteAdapterOriginStation, autoCompleteAdapterOriginSystem;

    private AutoCompleteTextView actvOriginSystem, actvOriginStation, actvModuleType;

    private CallServerSystems callServerSystems;
    private CallServerModules callServerModules;
    private CallServerStations callServerStations;

    private EditText editTextMaxJumpDistance, editTextMaxDfs;
    private Spinner spinnerMlps;
    private Utils utils;
    private TextView textViewModuleSearching, textViewOriginSystemSearching;

    public Submit_ModuleSearch() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty arguments Bundle; the fragment reads no arguments, and all of its state
     * comes from preferences.
     */
    public static Submit_ModuleSearch newInstance() {
        Submit_ModuleSearch fragment = new Submit_ModuleSearch();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching to container (false), since the fragment manager adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_submit_modulesearch, container, false);

        setTitle(getResources().getString(R.string.modulesearch));

        // getActionBar returns null when the fragment has no activity, so every action bar call is
        // guarded.
        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        callServerSystems = new CallServerSystems(getContext(), getActivity(), TAG);
        callServerStations = new CallServerStations(getContext(), getActivity(), TAG);
        callServerModules = new CallServerModules(getContext(), getActivity());
        // utils is only created when an activity is present, yet the preference reads further down
        // call utils unguarded, so this view must be created while attached.
        if (getActivity() != null) {
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        }

        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        TextView textViewWarning = view.findViewById(R.id.textViewWarning);
        TextView textViewOriginSystem = view.findViewById(R.id.textViewOriginSystem);
        TextView textViewOriginStation = view.findViewById(R.id.textViewOriginStation);
        TextView textViewModuleType = view.findViewById(R.id.textViewModuleType);
        TextView textViewMaxJumpDistance = view.findViewById(R.id.textViewMaxJumpDistance);
        TextView textViewMlps = view.findViewById(R.id.textViewMlps);
        TextView textViewMaxDfs = view.findViewById(R.id.textViewMaxDfs);
        TextView textViewLY = view.findViewById(R.id.textViewLY);
        TextView textViewLS = view.findViewById(R.id.textViewLS);

        TextView textViewOrigin = view.findViewById(R.id.textViewOrigin);
        TextView textViewModuleRequired = view.findViewById(R.id.textViewModuleRequired);
        TextView textViewOther = view.findViewById(R.id.textViewOther);
        TextView textViewNeedsPermit = view.findViewById(R.id.textViewNeedsPermit);
        TextView textViewIncludeFleetCarriers = view.findViewById(R.id.textViewIncludeFleetCarriers);

        textViewOriginSystemSearching = view.findViewById(R.id.textViewOriginSystemSearching);
        // Both searching hints start hidden; showHideSearching is the only code that shows them.
        textViewOriginSystemSearching.setVisibility(View.GONE);
        textViewModuleSearching = view.findViewById(R.id.textViewModuleSearching);
        textViewModuleSearching.setVisibility(View.GONE);

        hasSelectedOriginSystem = false;
        hasSelectedModule = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        ImageButton imageButtonClearOrigin = view.findViewById(R.id.imageButtonClearOrigin);
        // Clearing the system text runs the system watcher's empty-text branch, which resets the
        // flags and adapters; the station is cleared here as well so that no stale station stays
        // behind.
        imageButtonClearOrigin.setOnClickListener(v -> {
            actvOriginSystem.setText(null);
            actvOriginStation.setText(null);
            actvOriginSystem.requestFocus();
        });

        ImageButton imageButtonClearModule = view.findViewById(R.id.imageButtonClearModule);
        imageButtonClearModule.setOnClickListener(v -> {
            // changedLanguageAdapters is reset here so that the next typed text can switch the
            // module adapter again in the ru/de branch of the module watcher.
            actvModuleType.setText(null);
            changedLanguageAdapters = false;
            actvModuleType.requestFocus();
        });

        arrayListAutoCompleteOriginSystems = new ArrayList<>();
        ArrayList<String> arrayListAutoCompleteOriginStations = new ArrayList<>();
        // The module list starts with the localized group names from resources, so that before any
        // server answer the dropdown still offers choices.
        arrayListAutoCompleteModules = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.modulegroupnames)));

        autoCompleteAdapterOriginSystem = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item_dropdown, arrayListAutoCompleteOriginSystems);
        autoCompleteAdapterOriginSystem.setNotifyOnChange(true);
        autoCompleteAdapterOriginSystem.setDropDownViewResource(R.layout.spinner_item_dropdown);

        autoCompleteAdapterOriginStation = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item_dropdown, arrayListAutoCompleteOriginStations);
        autoCompleteAdapterOriginStation.setNotifyOnChange(true);
        autoCompleteAdapterOriginStation.setDropDownViewResource(R.layout.spinner_item_dropdown);

        // The station adapter is emptied and refilled from the saved "acaorigin" keys; the saved
        // count is also kept in acaoroginstationlength so those same names can be removed again
        // below if no system is restored.
        autoCompleteAdapterOriginStation.clear();
        int acaoroginstationlength = prefs.getInt("acaorigincount", 0);
        boolean loadfromprefs = true;
        getStationDropDownData(loadfromprefs);

        autoCompleteAdapterModuleType = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item_dropdown, arrayListAutoCompleteModules);
        autoCompleteAdapterModuleType.setNotifyOnChange(true);
        autoCompleteAdapterModuleType.setDropDownViewResource(R.layout.spinner_item_dropdown);


        actvOriginSystem = view.findViewById(R.id.actvOriginSystem);
        actvOriginSystem.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Android applies a threshold of 1 to any value at or below 0, so the system dropdown can
        // filter from the first character.
        actvOriginSystem.setThreshold(0);
        actvOriginSystem.setAdapter(autoCompleteAdapterOriginSystem);

        // Restores the last chosen system when MainActivity.backPressed is set or the
        // remember-names preference is on (default true); ignoreTextChangeOrigin is set first so
        // that the watcher added below does not treat the restored text as new typing.
        if (MainActivity.backPressed || prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            ignoreTextChangeOrigin = true;
            actvOriginSystem.setText(prefs.getString("originsystem", null));
            hasSelectedOriginSystem = true;
        }
        // With no system restored, the flag is released and every station name loaded from
        // preferences is removed again; for example, with acaorigincount 3 the names under
        // acaorigin0, acaorigin1 and acaorigin2 are removed from the adapter.
        if (TextUtils.isEmpty(actvOriginSystem.getText())) {
            ignoreTextChangeOrigin = false;
            try {
                for (int i = 0; i < acaoroginstationlength; i++) {
                    autoCompleteAdapterOriginStation.remove(prefs.getString("acaorigin" + i, ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        actvOriginSystem.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!isAdded() || getContext() == null) {
                    return;
                }
                // The search hint is updated on every edit, before the length check, so it also
                // reflects one-character and empty text.
                showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
                // A lookup needs at least two characters: "S" sends nothing while "SO" sends "SO",
                // and only if no lookup is already pending.
                if (!ignoreTextChangeOrigin && actvOriginSystem.getText().toString().length() >= 2) {
                    if (!serverBeingCalled) {
                        serverBeingCalled = true;
                        callServerSystems.callServer(actvOriginSystem.getText().toString(), false);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs before afterTextChanged, so on an empty field the flags are already reset
                // when afterTextChanged checks them; it also clears the station field and both
                // system lists.
                if (TextUtils.isEmpty(actvOriginSystem.getText())) {
                    ignoreTextChangeOrigin = false;
                    serverBeingCalled = false;
                    autoCompleteAdapterOriginSystem.clear();
                    actvOriginStation.setText(null);
                    arrayListAutoCompleteOriginSystems.clear();
                    hasSelectedOriginSystem = false;
                }
            }
        });


        actvOriginSystem.setOnItemClickListener((parent, view1, position, id) -> {
            // hasSelectedOriginSystem is set before showHideSearching, so the hint is hidden
            // rather than shown for a picked value.
            hasSelectedOriginSystem = true;
            if (isAdded() && getContext() != null) {
                showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
            }
            try {
                // The chosen item is read from the adapter by position, so it is the uppercase
                // name put there by updateFromServerSystems.
                prefs.edit()
                        .putString("originsystem", autoCompleteAdapterOriginSystem.getItem(position))
                        .apply();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Old stations are dropped before the new request, so the station dropdown never mixes
            // names from two systems.
            autoCompleteAdapterOriginStation.clear();

            if (isAdded()) {
                actvOriginSystem.dismissDropDown();
            }
            try {
                callServerStations.callServer(autoCompleteAdapterOriginSystem.getItem(position), false, true);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Set after the request is issued; the touch listener then refuses to open the station
            // dropdown until updateFromServerStations sets the flag back to true.
            isStationsReady = false;
        });

        actvOriginStation = view.findViewById(R.id.actvOriginStation);
        actvOriginStation.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        actvOriginStation.setAdapter(autoCompleteAdapterOriginStation);
        actvOriginStation.setThreshold(0);

        // Unlike the system field, the station is restored only when the remember-names preference
        // is on, not when MainActivity.backPressed is set.
        if (prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            actvOriginStation.setText(prefs.getString("originstation", null));
        }

        actvOriginStation.setOnItemClickListener((parent, view12, position, id) -> {
                    try {
                        prefs.edit()
                                .putString("originstation", autoCompleteAdapterOriginStation.getItem(position))
                                .apply();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
        );

        // Opens the station dropdown on touch even with empty text, which a threshold alone would
        // not do; returning false lets the touch still move focus and the cursor.
        actvOriginStation.setOnTouchListener((v, event) -> {

                    if (isStationsReady && !actvOriginStation.isPopupShowing()) {
                        actvOriginStation.showDropDown();
                    }

                    return false;
                }

        );


        actvModuleType = view.findViewById(R.id.actvModuleType);
        actvModuleType.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Two characters are needed before the module dropdown filters, matching the two-character
        // minimum for the server lookup.
        actvModuleType.setThreshold(2);
        actvModuleType.setAdapter(autoCompleteAdapterModuleType);

        // Same restore rule as the origin system: the watcher is muted for the restored text and
        // the module counts as selected, so no hint or lookup follows.
        if (MainActivity.backPressed || prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            ignoreTextChangeModule = true;
            actvModuleType.setText(prefs.getString("submitmoduletype", null));
            hasSelectedModule = true;
        }

        if (TextUtils.isEmpty(actvModuleType.getText())) {
            ignoreTextChangeModule = false;
        }

        actvModuleType.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!isAdded() || getContext() == null) {
                    return;
                }
                showHideSearching(actvModuleType, textViewModuleSearching, arrayListAutoCompleteModules, hasSelectedModule);

                // Only when the default locale language is neither "ru" nor "de" are module names
                // looked up on the server; for those two languages the local resource arrays feed
                // the adapter instead.
                if (!Locale.getDefault().getLanguage().equals("ru") && !Locale.getDefault().getLanguage().equals("de")) {
                    if (!ignoreTextChangeModule && actvModuleType.getText().toString().length() >= 2) {
                        if (!serverBeingCalled) {
                            serverBeingCalled = true;
                            callServerModules.callServer(actvModuleType.getText().toString());
                        }
                    }
                } else {
                    // An emptied field in ru or de refills the adapter with the localized group
                    // names from resources.
                    if (TextUtils.isEmpty(actvModuleType.getText())) {
                        changedLanguageAdapters = false;
                        autoCompleteAdapterModuleType.clear();
                        arrayListAutoCompleteModules = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.modulegroupnames)));
                        autoCompleteAdapterModuleType.addAll(arrayListAutoCompleteModules);
                        autoCompleteAdapterModuleType.notifyDataSetChanged();
                    } else if (!changedLanguageAdapters && !Locale.getDefault().getLanguage().equals("ru") && !Locale.getDefault().getLanguage().equals("de")) {// default is english
                        autoCompleteAdapterModuleType.clear();
                        arrayListAutoCompleteModules = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.modulegroupnamesEnglish)));
                        autoCompleteAdapterModuleType.addAll(arrayListAutoCompleteModules);
                        autoCompleteAdapterModuleType.notifyDataSetChanged();
                        Log.d(LOG_TAG, "keyboard is in english so change adapter" + arrayListAutoCompleteModules.size());
                        changedLanguageAdapters = true;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the module text resets the selection and the pending-lookup flag and
                // empties the match list that showHideSearching checks.
                if (TextUtils.isEmpty(actvModuleType.getText())) {
                    ignoreTextChangeModule = false;
                    serverBeingCalled = false;
                    arrayListAutoCompleteModules.clear();
                    hasSelectedModule = false;
                }
            }
        });

        actvModuleType.setOnItemClickListener((parent, view13, position, id) -> {
            // Marks the module as picked so showHideSearching hides the hint, saves the chosen
            // name, then hides the keyboard.
            hasSelectedModule = true;
            if (isAdded() && getContext() != null) {
                showHideSearching(actvModuleType, textViewModuleSearching, arrayListAutoCompleteModules, hasSelectedModule);
            }

            try {
                prefs.edit()
                        .putString("submitmoduletype", autoCompleteAdapterModuleType.getItem(position))
                        .apply();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            utils.hideKeyboard(getView());
        });

        editTextMaxJumpDistance = view.findViewById(R.id.editTextMaxJumpDistance);
        // The preference holds an int, default 40, turned into text for the field.
        String currmaxdistance = prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), 40) + "";
        editTextMaxJumpDistance.setText(currmaxdistance);
        editTextMaxJumpDistance.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // An empty field only shows an error and keeps the last saved value; text that is not
            // an int, including numbers too large for int such as "99999999999", saves the default
            // 40 instead.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String numberstring = editTextMaxJumpDistance.getText().toString();
                if (TextUtils.isEmpty(numberstring)) {
                    editTextMaxJumpDistance.setError(getResources().getString(R.string.emptyfield));
                    return;
                }
                try {
                    int currdistanceint = Integer.parseInt(numberstring);
                    Log.d("", currdistanceint + " is a number");
                    prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), currdistanceint).apply();
                } catch (NumberFormatException nfe) {
                    prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), 40).apply();
                    Log.d("", numberstring + "is not a number");
                }

            }
        });

        editTextMaxDfs = view.findViewById(R.id.editTextMaxDfs);
        // The preference holds an int, default 1000, turned into text for the field.
        String currmaxdfs = prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDFS(), 1000) + "";
        editTextMaxDfs.setText(currmaxdfs);
        editTextMaxDfs.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Same rules as the jump distance field: empty text shows an error and saves nothing,
            // while unparsable or overflowing text saves the default 1000.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String numberstring = editTextMaxDfs.getText().toString();
                if (TextUtils.isEmpty(numberstring)) {
                    editTextMaxDfs.setError(getResources().getString(R.string.emptyfield));
                    return;
                }
                try {
                    int currdistanceint = Integer.parseInt(numberstring);
                    Log.d("", currdistanceint + " is a number");
                    prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDFS(), currdistanceint).apply();
                } catch (NumberFormatException nfe) {
                    prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDFS(), 1000).apply();
                    Log.d("", numberstring + "is not a number");
                }
            }
        });

        spinnerMlps = view.findViewById(R.id.spinnerMlps);
        int currmlpsselection = prefs.getInt(utils.getTAG_PREFSSETTINGSMLPS(), 0);
        // The selection is set here and again after the adapter is attached below, because
        // setAdapter resets it.
        spinnerMlps.setSelection(currmlpsselection);

    // Create an ArrayAdapter using the string array and a default spinner layout
    ArrayAdapter<CharSequence> mlpsadapter = ArrayAdapter.createFromResource(requireContext(),
        R.array.mlps, R.layout.spinner_item);
    // Specify the layout to use when the list of choices appears
    mlpsadapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
    // Apply the adapter to the spinner
    spinnerMlps.setAdapter(mlpsadapter);
    spinnerMlps.setSelection(currmlpsselection);
        // The saved value is the position in the spinner's array, not its label, so reordering
        // R.array.mlps changes what a stored value selects.
        spinnerMlps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMLPS(), position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final CheckBox checkBoxNeedsPermit = view.findViewById(R.id.checkBoxNeedsPermit);

        // The checkbox, the preference and the int flag are kept in step: true gives 1 and false
        // gives 0.
        boolean nopermitsystems = prefs.getBoolean("nopermitsystems", true);

        if (nopermitsystems) {
            no_permit_systems = 1;
        } else {
            no_permit_systems = 0;
        }
        checkBoxNeedsPermit.setChecked(nopermitsystems);

        // On each change the new state is written to the preference and mirrored into
        // no_permit_systems, which goGetEm passes on.
        checkBoxNeedsPermit.setOnCheckedChangeListener((compoundButton, b) -> {
            checkBoxNeedsPermit.setChecked(b);
            prefs.edit().putBoolean("nopermitsystems", b).apply();
            if (b) {
                no_permit_systems = 1;
            } else {
                no_permit_systems = 0;
            }
        });

        final CheckBox checkBoxIncludeFleetCarriers = view.findViewById(R.id.checkBoxIncludeFleetCarriers);
        // The preference defaults to false, so fleet carriers are left out until the box is
        // checked.
        boolean includefleetcarriers = prefs.getBoolean("includeFleetCarriers", false);
        if (includefleetcarriers) {
            include_fleet_carriers = 1;
        } else {
            include_fleet_carriers = 0;
        }
        checkBoxIncludeFleetCarriers.setChecked(includefleetcarriers);
        // On each change the new state is written to the preference and mirrored into
        // include_fleet_carriers, which goGetEm passes on.
        checkBoxIncludeFleetCarriers.setOnCheckedChangeListener((compoundButton, b) -> {
            checkBoxIncludeFleetCarriers.setChecked(b);
            prefs.edit().putBoolean("includeFleetCarriers", b).apply();
            if (b) {
                include_fleet_carriers = 1;
            } else {
                include_fleet_carriers = 0;
            }
        });

        // The custom typeface from utils is applied to the labels and inputs unless the
        // simple-font preference is set.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            Typeface myTypeface = utils.getTypeface();

            textViewTitle.setTypeface(myTypeface);
            textViewWarning.setTypeface(myTypeface);
            textViewOriginSystem.setTypeface(myTypeface);
            textViewOriginStation.setTypeface(myTypeface);
            textViewModuleType.setTypeface(myTypeface);
            textViewMaxJumpDistance.setTypeface(myTypeface);
            textViewMlps.setTypeface(myTypeface);
            textViewMaxDfs.setTypeface(myTypeface);
            textViewLY.setTypeface(myTypeface);
            textViewLS.setTypeface(myTypeface);

            textViewOrigin.setTypeface(myTypeface);
            textViewModuleRequired.setTypeface(myTypeface);
            textViewOther.setTypeface(myTypeface);
            textViewNeedsPermit.setTypeface(myTypeface);
            textViewIncludeFleetCarriers.setTypeface(myTypeface);

            actvOriginSystem.setTypeface(myTypeface);
            actvOriginStation.setTypeface(myTypeface);
            actvModuleType.setTypeface(myTypeface);
            editTextMaxJumpDistance.setTypeface(myTypeface);
            editTextMaxDfs.setTypeface(myTypeface);
        }

        return view;
    }

    /**
     * Refills the station adapter from keys "acaorigin0" up to count minus one, where the count
     * comes from "acaorigincount"; with a count of 0 or a false argument the adapter is left as it
     * is.
     */
    private void getStationDropDownData(boolean loadfromprefs) {
        if (loadfromprefs) {
            int acaoroginstationlength = prefs.getInt("acaorigincount", 0);
            if (acaoroginstationlength != 0) {
                autoCompleteAdapterOriginStation.clear();
                for (int i = 0; i < acaoroginstationlength; i++) {
                    autoCompleteAdapterOriginStation.add(prefs.getString("acaorigin" + i, ""));
                }
            }
        }
    }

    /**
     * Requests an options menu and takes the host as listener; a host that does not implement
     * OnFragmentInteractionListener gets a ClassCastException at attach time.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        setHasOptionsMenu(true);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * With remember-names off, leaving the screen clears the system and module text; the watchers
     * then reset their flags, and the system watcher also clears the station.
     */
    public void onPause() {
        super.onPause();
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            actvOriginSystem.setText(null);
            actvModuleType.setText(null);
        }
    }

    /**
     * Stations saved by the last updateFromServerStations are reloaded into the adapter each time
     * the fragment resumes.
     */
    public void onResume() {
        boolean loadfromprefs = true;
        getStationDropDownData(loadfromprefs);
        super.onResume();
    }

    /**
     * Expects JSON shaped like {"export":{"system_names":[...]}}; the string "-1" is skipped
     * without parsing, but the pending-lookup flag is still cleared below.
     */
    void updateFromServerSystems(final String nullallornullitem, boolean callServerHappy) {

        if (!nullallornullitem.equals("-1")) {
            try {final JSONObject jsonObject = new org.json.JSONObject(nullallornullitem).getJSONObject("export");

            // Parsing happens on the calling thread, while the adapter and list changes are posted
            // to the UI thread.
            requireActivity().runOnUiThread(() -> {
                try {
                    JSONArray jsonArraySystemNames = jsonObject.getJSONArray("system_names");
                    autoCompleteAdapterOriginSystem.clear();
                    arrayListAutoCompleteOriginSystems.clear();
                    for (int i1 = 0; i1 < jsonArraySystemNames.length(); i1++) {
                        // Names are uppercased with Locale.ENGLISH, so the result does not depend
                        // on the device locale (a Turkish locale would otherwise turn "i" into a
                        // dotted capital I).
                        autoCompleteAdapterOriginSystem.add(jsonArraySystemNames.get(i1).toString().toUpperCase(Locale.ENGLISH));
                        arrayListAutoCompleteOriginSystems.add(jsonArraySystemNames.get(i1).toString().toUpperCase(Locale.ENGLISH));
                    }
                    // Re-filters by the current text so the dropdown shows the new names for what
                    // is typed now, which may have changed since the request was sent.
                    autoCompleteAdapterOriginSystem.getFilter().filter(actvOriginSystem.getText());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        } catch (JSONException | NullPointerException e){
                e.printStackTrace();
            }
        }
        // The systems answer ends the lookup in flight too.
        serverBeingCalled = false;
    }

    /**
     * Expects {"export":{"station_names":[...]}}; "-1" or unparsable JSON leaves isStationsReady
     * false, so the station dropdown stays closed on touch.
     */
    void updateFromServerStations(final String nullallornullitem, boolean showlogprogress) {


        if (!nullallornullitem.equals("-1")) {
            try {final JSONObject jsonObject = new JSONObject(nullallornullitem).getJSONObject("export");
            requireActivity().runOnUiThread(() -> {
                try {
                    JSONArray jsonArrayStationNames = jsonObject.getJSONArray("station_names");
                    autoCompleteAdapterOriginStation.clear();
                    int i12 = 0;
                    // Each name is saved under its index and the count is saved afterwards; for
                    // two stations the keys are acaorigin0, acaorigin1 and acaorigincount = 2.
                    // Older keys beyond the count are not read, because getStationDropDownData
                    // stops at the count.
                    for (int i = 0; i < jsonArrayStationNames.length(); i++) {
                        autoCompleteAdapterOriginStation.add(jsonArrayStationNames.get(i).toString().toUpperCase(Locale.ENGLISH));
                        prefs.edit()
                                .putString("acaorigin" + i, jsonArrayStationNames.get(i).toString().toUpperCase(Locale.ENGLISH))
                                .apply();
                        i12++;
                    }
                    prefs.edit().putInt("acaorigincount", i12).apply();
                    // Passing the text view as the filter listener lets it update its dropdown
                    // once filtering completes; only then is the station field marked ready.
                    autoCompleteAdapterOriginStation.getFilter().filter(actvOriginStation.getText(), actvOriginStation);
                    isStationsReady = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        } catch (JSONException | NullPointerException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects {"export":{"module_names":[...]}} and replaces both the adapter contents and the
     * match list used by showHideSearching; the pending-lookup flag is cleared even when the
     * answer is "-1" or fails to parse.
     */
    void updateFromServerModules(final String nullallornullitem) {
        if (!nullallornullitem.equals("-1")) {
            try {
                final JSONObject jsonObject = new JSONObject(nullallornullitem).getJSONObject("export");

                requireActivity().runOnUiThread(() -> {
                    try {

                        JSONArray jsonArrayModuleNames = jsonObject.getJSONArray("module_names");
                        autoCompleteAdapterModuleType.clear();
                        arrayListAutoCompleteModules.clear();
                        for (int i = 0; i < jsonArrayModuleNames.length(); i++) {
                            autoCompleteAdapterModuleType.add(jsonArrayModuleNames.get(i).toString().toUpperCase(Locale.ENGLISH));
                            arrayListAutoCompleteModules.add(jsonArrayModuleNames.get(i).toString().toUpperCase(Locale.ENGLISH));
                        }
                        // Re-filters by the current module text so the dropdown matches what has
                        // been typed since the request was sent.
                        autoCompleteAdapterModuleType.getFilter().filter(actvModuleType.getText());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        serverBeingCalled = false;
    }

    private ActionBar getActionBar() {

        if (getActivity() != null) {

            // Assumes the host is an AppCompatActivity; any other activity would fail this cast.
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        } else {
            return null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so only this fragment's go item is shown; the title is set
        // again because other screens may have changed it.
        menu.clear();

        String currenttitle = getResources().getString(R.string.modulesearch);
        setTitle(currenttitle);
        inflater.inflate(R.menu.menu_go, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item is handled; the three text fields must be non-empty, otherwise an
        // error dialog is shown and the event is still consumed.
        if (item.getItemId() == R.id.save_item) {
            utils.hideKeyboard(getView());
            if (TextUtils.isEmpty(actvOriginSystem.getText()) || TextUtils.isEmpty(actvOriginStation.getText()) ||
                    TextUtils.isEmpty(actvModuleType.getText())) {
                utils.doDialogBuilderError("", getResources().getString(R.string.missingfieldsmodule), false, null);
                return true;
            }
            goGetEm();
            return true;
        }
        // Returning false leaves other menu items to the activity or other fragments.
        return false;
    }

    private void goGetEm() {
        utils.hideKeyboard(getView());
        // Reset so that coming back to the form lets the module adapter switch language again.
        changedLanguageAdapters = false;
        String originSystemChoice = actvOriginSystem.getText().toString().trim();
        String originStationChoice = actvOriginStation.getText().toString().trim();
        String moduleTypeChoice = actvModuleType.getText().toString().trim();

        // A field that does not parse as an int is sent as 0, the same value used for an
        // unparsable max Dfs below.
        int maxJumpDistance = 0;

        try {
            maxJumpDistance = Integer.parseInt(editTextMaxJumpDistance.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // The selected spinner label is passed to utils.getEnglishString together with the current
        // language, the localized labels and the English labels, and the result is what the
        // listener receives.
        String mlpschoice = utils.getEnglishString(Locale.getDefault().getLanguage(), getResources().getStringArray(R.array.mlps), getResources().getStringArray(R.array.mlpsenglish), spinnerMlps.getSelectedItem().toString());

        int maxdfs = 0;

        try {
            maxdfs = Integer.parseInt(editTextMaxDfs.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // All eight values go to the host in one call; mListener is null after onDetach, so this
        // call depends on the fragment still being attached.
        mListener.onFragmentInteractionSubmit_ModuleSearch(originSystemChoice, originStationChoice, moduleTypeChoice, maxJumpDistance,  mlpschoice, maxdfs, no_permit_systems, include_fleet_carriers);
    }

    private void setTitle(String title) {
        // The title is uppercased with Locale.ENGLISH and styled across its full length with the
        // font asset; nothing is set when there is no action bar.
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    public interface OnFragmentInteractionListener {
        /**
         * The two trailing ints carry 1 for checked and 0 for unchecked, taken from the permit and
         * fleet carrier checkboxes.
         */
        void onFragmentInteractionSubmit_ModuleSearch(String originSystem, String originStation, String moduleTypeChoice, int maxDistanceChoice, String mlpsChoice, int maxDfsChoice, int no_permit_systems_choice, int include_fleet_carriers_choice);
    }

    /**
     * hasSelected is copied at call time, so a selection made during the 300 ms delay is not seen
     * by this run; the caller passes the field that matches the text view.
     */
    private void showHideSearching(AutoCompleteTextView actv, TextView tv, ArrayList<String> acaList, boolean hasSelected) {

        final Handler handler = new Handler(Looper.getMainLooper());
        // Runs 300 ms later on the main thread, so it reads the text and popup state as they are
        // then, after the adapter has had time to filter, rather than at the keystroke.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("Handler", "Running Handler");

                // Empty text always hides the hint and resets its wording to the plain searching
                // text for the next time it is shown.
                if (TextUtils.isEmpty(actv.getText())) {
                    try {
                        if (getActivity() != null) {
                            tv.setText(getActivity().getString(R.string.searching));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tv.setVisibility(View.GONE);
                    Log.d(LOG_TAG, "setting visibility to GONE afterTextChanged");
                } else {

                    // An open popup or a selected value hides the hint; otherwise the hint is
                    // shown while results are awaited.
                    if (actv.isPopupShowing()) {
                        tv.setVisibility(View.GONE);
                        Log.d(LOG_TAG, "setting visibility to GONE ispopupshowing");
                    } else if (hasSelected) {
                        tv.setVisibility(View.GONE);
                        Log.d(LOG_TAG, "setting visibility to GONE hasselected = true");
                    } else {
                        tv.setVisibility(View.VISIBLE);
                        Log.d(LOG_TAG, "setting visibility to VISIBLE showHideSearching");
                    }
                    // The no-matches wording is used only when the list has items, the text is at
                    // least two characters and the text is not an exact entry; for example, with
                    // the list ["SOL"], "SOX" shows no matches, while "SOL" or an empty list shows
                    // searching.
                    if (acaList.size() > 0 && actv.getText().length() > 1 && !acaList.contains(actv.getText().toString())) {// no matches found
                        try {
                            if (getActivity() != null) {
                                tv.setText(getActivity().getString(R.string.searchingnomatches));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            if (getActivity() != null) {
                                tv.setText(getActivity().getString(R.string.searching));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                // Both lines log the module list and adapter sizes, whichever field called this
                // method.
                Log.d(LOG_TAG, "acAdapOS length is " + arrayListAutoCompleteModules.size());
                Log.d(LOG_TAG, "acAdapOS length is " + autoCompleteAdapterModuleType.getCount());
            }
        }, 300);
    }
}
