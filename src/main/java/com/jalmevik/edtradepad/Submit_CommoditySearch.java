/*
 * Collects the criteria for a commodity search: origin system, origin station, commodity, distance
 * and pad limits, buy or sell with a matching minimum supply or demand, and four include or
 * exclude flags. The system, station and commodity fields autocomplete from server lookups through
 * the CallServer helpers; the updateFromServer methods parse the JSON answers back into the
 * adapters on the UI thread. Most inputs are written to SharedPreferences as they change and read
 * back on the next visit. The serverBeingCalled flag allows only one system or commodity lookup at
 * a time. The menu's save item checks the three name fields, then goGetEm sends every value to the
 * host through OnFragmentInteractionListener.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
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

public class Submit_CommoditySearch extends Fragment {

    /**
     * Public tag that onCreateView passes to each CallServer helper's constructor.
     */
    public static final String TAG = "Submit_CommoditySearch";
    private static final String LOG_TAG = "Submit_CommoditySearch_Log";
    /**
     * Static, so its value is shared by every instance of this fragment. It is set true when a
     * remembered system name is written into the field, which keeps the text watcher from starting
     * a lookup. It returns to false whenever the field becomes empty.
     */
    public static boolean ignoreTextChangeOrigin = false;

    /**
     * Plays the same role for the commodity field: it is true while the text was restored from
     * preferences rather than typed.
     */
    private static boolean ignoreTextChangeCommodity = false;
    /**
     * The four flags below mirror their checkboxes as 0 or 1 because the listener takes ints. The
     * starting values match the preference defaults used further down: false, true, false, true.
     */
    private int is_planetary = 0;
    private int no_permit_systems = 1;
    private int include_fleet_carriers = 0;
    private int include_odyssey_settlements = 1;
    private TextView textViewCommoditySearching;
    private TextView textViewOriginSystemSearching;
    private ArrayList<String> arrayListAutoCompleteCommodities;
    private ArrayList<String> arrayListAutoCompleteOriginSystems;
    private AutoCompleteTextView actvOriginSystem;
    private SharedPreferences prefs;
    private EditText editTextMaxDfs;
    private EditText editTextMaxJumpDistance;
    private EditText editTextMinDemand;
    private EditText editTextMinSupply;
    /**
     * After a buy or sell choice, the side that is not shown is forced to 0. Only the visible
     * minimum can therefore reach the listener as a nonzero value.
     */
    private int minSupply = 0;
    private int minDemand = 0;
    private Spinner spinnerBuyOrSell;
    private Spinner spinnerMlps;
    private ArrayAdapter<String> autoCompleteAdapterOriginSystem;
    private ArrayAdapter<String> autoCompleteAdapterOriginStation;
    private ArrayAdapter<String> autoCompleteAdapterCommodities;
    private AutoCompleteTextView actvOriginStation;
    /**
     * A single flag guards both the system and the commodity lookups. It is set just before a
     * request goes out and cleared when the systems or commodities answer is handled, or when the
     * field is emptied. While it is set, neither field starts another request. Station lookups do
     * not use it.
     */
    private boolean serverBeingCalled = false;
    /**
     * Set to false while a station request is outstanding, so touching the station field does not
     * pop up a stale or empty list. It becomes true again only after a station answer parses.
     */
    private boolean isStationsReady = true;
    private boolean changedLanguageAdapters = false;
    /**
     * The two selection flags are passed to showHideSearching, which hides the searching label
     * once the user has picked an entry from the dropdown.
     */
    private boolean hasSelectedOriginSystem = false;
    private boolean hasSelectedCommodity = false;
    private CallServerSystems callServerSystems;
    private CallServerStations callServerStations;
    private CallServerCommodities callServerCommodities;
    private Utils utils;
    private OnFragmentInteractionListener mListener;
    private AutoCompleteTextView actvCommodity;

    public Submit_CommoditySearch() {
        // Required empty public constructor
    }

    /**
     * Returns a fragment with an empty arguments Bundle. Nothing in this class reads arguments.
     */
    public static Submit_CommoditySearch newInstance() {

        Submit_CommoditySearch fragment = new Submit_CommoditySearch();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the form, restores remembered values from preferences and wires every listener. The
     * setText calls on the numeric fields come before their watchers are added, so filling them at
     * start does not write back to preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_submit_commoditysearch, container, false);

        // setTitle upper-cases the title and applies the bundled font before the action bar shows
        // it.
        setTitle(getResources().getString(R.string.searchcommodities));
        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        callServerSystems = new CallServerSystems(getContext(), getActivity(), TAG);
        callServerStations = new CallServerStations(getContext(), getActivity(), TAG);
        callServerCommodities = new CallServerCommodities(getContext(), getActivity(), TAG);

        // Everything below that reads a preference key name or the typeface goes through utils, so
        // the rest of this method relies on this branch having run.
        if (getActivity() != null) {
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());

        }

        TextView textViewTitle = rootView.findViewById(R.id.textViewTitle);
        TextView textViewOriginSystem = rootView.findViewById(R.id.textViewOriginSystem);
        TextView textViewOriginStation = rootView.findViewById(R.id.textViewOriginStation);
        TextView textViewCommodity = rootView.findViewById(R.id.textViewCommodity);
        TextView textViewMaxJumpDistance = rootView.findViewById(R.id.textViewMaxJumpDistance);
        TextView textViewMlps = rootView.findViewById(R.id.textViewMlps);
        TextView textViewMaxDfs = rootView.findViewById(R.id.textViewMaxDfs);
        TextView textViewLY = rootView.findViewById(R.id.textViewLY);
        TextView textViewLS = rootView.findViewById(R.id.textViewLS);
        TextView textViewOrigin = rootView.findViewById(R.id.textViewOrigin);
        TextView textViewTargetCommodity = rootView.findViewById(R.id.textViewTargetCommodity);
        TextView tvBuyorSell = rootView.findViewById(R.id.tvBuyOrSell);
        TextView textViewOtherLabel = rootView.findViewById(R.id.textViewOther);
        TextView textViewIsPlanetary = rootView.findViewById(R.id.textViewIsPlanetary);
        TextView textViewNeedsPermit = rootView.findViewById(R.id.textViewNeedsPermit);
        TextView textViewIncludeFleetCarriers = rootView.findViewById(R.id.textViewIncludeFleetCarriers);
        TextView textViewIncludeOdysseySettlements = rootView.findViewById(R.id.textViewIncludeOdysseySettlements);
        TextView tvMinSupply = rootView.findViewById(R.id.textViewMinSupply);
        TextView tvTons2 = rootView.findViewById(R.id.textViewTons2);
        TextView tvMinDemand = rootView.findViewById(R.id.textViewMinDemand);
        TextView tvTons3 = rootView.findViewById(R.id.textViewTons3);
        // Default shared preferences hold every value this form remembers, under the literal keys
        // used here and under the key names that utils returns.
        prefs = PreferenceManager
                .getDefaultSharedPreferences(requireContext());

        //	Origin System
        textViewOriginSystemSearching = (TextView) rootView
                .findViewById(R.id.textViewOriginSystemSearching);
        // The two searching labels start hidden; showHideSearching shows them later while a typed
        // name has no chosen match.
        textViewOriginSystemSearching.setVisibility(View.GONE);
        textViewCommoditySearching = rootView.findViewById(R.id.textViewCommoditySearching);
        textViewCommoditySearching.setVisibility(View.GONE);
        hasSelectedOriginSystem = false;
        hasSelectedCommodity = false;
        ImageButton imageButtonClearOrigin = (ImageButton) rootView
                .findViewById(R.id.imageButtonClearOrigin);
        // Clearing the system text fires its onTextChanged, which empties the system list and
        // resets the lookup flags. The station text is cleared as well, and focus returns to the
        // system field.
        imageButtonClearOrigin.setOnClickListener(clearedView -> {

            actvOriginSystem.setText(null);
            actvOriginStation.setText(null);
            actvOriginSystem.requestFocus();
        });
        ImageButton imageButtonClearCommodity = (ImageButton) rootView
                .findViewById(R.id.imageButtonClearCommodity);
        // Removes the stored commodity as well, so the next visit does not restore the name the
        // user just cleared.
        imageButtonClearCommodity.setOnClickListener(clearedView -> {
            actvCommodity.setText(null);
            changedLanguageAdapters = false;
            actvCommodity.requestFocus();
            prefs.edit().remove("submitcommodity").apply();
        });
        arrayListAutoCompleteOriginSystems = new ArrayList<>();
        // This list is held only by the station adapter. All later station changes go through that
        // adapter.
        ArrayList<String> arrayListAutoCompleteStations = new ArrayList<>();
        arrayListAutoCompleteCommodities = new ArrayList<>();
        autoCompleteAdapterOriginSystem = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item_dropdown, arrayListAutoCompleteOriginSystems);
        autoCompleteAdapterOriginSystem.setNotifyOnChange(true);
        autoCompleteAdapterOriginSystem
                .setDropDownViewResource(R.layout.spinner_item_dropdown);

        autoCompleteAdapterOriginStation = new ArrayAdapter<>(
                getActivity(), R.layout.spinner_item_dropdown,
                arrayListAutoCompleteStations);
        autoCompleteAdapterOriginStation.setNotifyOnChange(true);
        autoCompleteAdapterOriginStation
                .setDropDownViewResource(R.layout.spinner_item_dropdown);
        // The station adapter is refilled from the cached station names. The cache is the keys
        // "acaorigin0" up to "acaorigin" plus (count − 1), with the count stored under
        // "acaorigincount". updateFromServerStations writes both.
        autoCompleteAdapterOriginStation.clear();
        // The cached count is read here so the removal loop below can walk the same keys.
        int arrayLength = prefs.getInt("acaorigincount", 0);
        getStationDropDownData(true);

        autoCompleteAdapterCommodities = new ArrayAdapter<>(
                getActivity(), R.layout.spinner_item_dropdown,
                arrayListAutoCompleteCommodities);
        autoCompleteAdapterCommodities.setNotifyOnChange(true);
        autoCompleteAdapterCommodities
                .setDropDownViewResource(R.layout.spinner_item_dropdown);

        actvOriginSystem = rootView.findViewById(R.id.actvOriginSystem);
        actvOriginSystem.setInputType(524288);
        actvOriginSystem.setThreshold(0);
        actvOriginSystem.setAdapter(autoCompleteAdapterOriginSystem);

        // The system name is restored after a back navigation, or when the remember-names setting
        // is on (default true). The ignore flag is raised first so the watcher does not treat the
        // restored text as typing and query the server. Marking the field as selected keeps the
        // searching label hidden.
        if (MainActivity.backPressed
                || prefs
                .getBoolean(
                        utils
                                .getTAG_PREFSSETTINGSREMEMBERNAMES(),
                        true)) {
            ignoreTextChangeOrigin = true;
            actvOriginSystem.setText(prefs.getString("originsystem", null));
            hasSelectedOriginSystem = true;
        }
        // If no system name ends up in the field, the cached stations just loaded belong to no
        // current system. Each cached name is removed from the station adapter, and the loop stops
        // at the first exception.
        if (TextUtils.isEmpty(actvOriginSystem
                .getText())) {
            ignoreTextChangeOrigin = false;
            for (int i = 0; i < arrayLength; i++) {
                try {
                    String item = prefs.getString(
                            "acaorigin" + i, "");
                    autoCompleteAdapterOriginStation.remove(item);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }

            }
        }
        // With at least 2 characters typed, no restored text and no request in flight, the watcher
        // starts one system lookup. Example: "S" does nothing. "SO" sends "SO" and sets
        // serverBeingCalled. "SOL", typed before the answer arrives, sends nothing, but
        // updateFromServerSystems filters its results against the field's current text, "SOL".
        actvOriginSystem.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Watchers can still fire after the fragment is detached; without a context,
                // showHideSearching and the resource lookups would have nothing to work with.
                if (!isAdded() || getContext() == null) return;

                // The label check runs 300 ms later, but it uses the selection flag as it stands
                // at this moment.
                showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
                if ((!ignoreTextChangeOrigin && actvOriginSystem
                        .getText().toString().length() >= 2) && !serverBeingCalled) {
                    serverBeingCalled = true;
                    CharSequence sequence = actvOriginSystem.getText();
                    callServerSystems.callServer(sequence.toString(), false);

                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                try {
                    // An empty system field resets everything tied to it: the ignore and request
                    // flags, the suggestion list, the station text and the selection flag. The
                    // next typed characters then start a fresh lookup.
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
        });

        // Choosing a suggestion stores it under "originsystem", empties the station list and asks
        // the server for that system's stations. arg2 is the position in the adapter's current
        // filtered list. isStationsReady stays false until updateFromServerStations handles the
        // answer.
        actvOriginSystem
                .setOnItemClickListener((arg0, arg1, arg2, arg3) -> {

                    hasSelectedOriginSystem = true;
                    if (isAdded() && getContext() != null)
                        showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
                    try {
                        prefs.edit().putString("originsystem", autoCompleteAdapterOriginSystem.getItem(arg2)).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    autoCompleteAdapterOriginStation.clear();
                    if (isAdded())
                        actvOriginSystem.dismissDropDown();
                    callServerStations.callServer(autoCompleteAdapterOriginSystem.getItem(arg2), false, true);
                    isStationsReady = false;

                });

        actvOriginStation = rootView.findViewById(R.id.actvOriginStation);
        actvOriginStation.setInputType(524288);
        actvOriginStation.setAdapter(autoCompleteAdapterOriginStation);
        actvOriginStation.setThreshold(0);
        // Unlike the system and commodity fields, the station is restored only through the
        // remember-names setting, not after a back navigation.
        if (prefs
                .getBoolean(
                        utils
                                .getTAG_PREFSSETTINGSREMEMBERNAMES(),
                        true))
            actvOriginStation.setText(prefs.getString("originstation", null));
        // A picked station is stored under "originstation", the key read above when the form
        // opens.
        actvOriginStation.setOnItemClickListener((arg0, arg1, arg2, arg3) -> {
            try {
                prefs.edit().putString("originstation", autoCompleteAdapterOriginStation.getItem(arg2)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Touching the field opens the full station list once stations are loaded. Returning false
        // lets the normal touch handling, such as focus and cursor placement, still happen.
        actvOriginStation.setOnTouchListener((view, motionEvent) -> {
            if (isStationsReady && !actvOriginStation.isPopupShowing()) {
                actvOriginStation.showDropDown();
            }
            return false;
        });
        actvCommodity = rootView.findViewById(R.id.actvCommodity);
        actvCommodity.setInputType(524288);
        actvCommodity.setThreshold(1);
        actvCommodity.setAdapter(autoCompleteAdapterCommodities);
        // The commodity is restored with the same rule and the same flag order as the origin
        // system, using the key "submitcommodity".
        if (MainActivity.backPressed
                || prefs
                .getBoolean(
                        utils
                                .getTAG_PREFSSETTINGSREMEMBERNAMES(),
                        true)) {
            ignoreTextChangeCommodity = true;
            actvCommodity.setText(prefs.getString("submitcommodity", null));
            hasSelectedCommodity = true;
        }

        if (TextUtils.isEmpty(actvCommodity
                .getText()))
            ignoreTextChangeCommodity = false;
        // The lookup path depends on the device language. Russian and German work only from the
        // local resource list, so the widget's own filtering does the matching. Other languages
        // ask the server, using the same 2-character and one-request-at-a-time rule as the system
        // field.
        actvCommodity.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s)
            {
                if (!isAdded() || getContext() == null)
                    return;
                showHideSearching(actvCommodity, textViewCommoditySearching, arrayListAutoCompleteCommodities, hasSelectedCommodity);
                // Russian and German use the local commodity list instead of the server
                if (Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("de")) {
                    if (TextUtils.isEmpty(actvCommodity
                            .getText())) {
                        changedLanguageAdapters = false;
                        autoCompleteAdapterCommodities.clear();
                        // The field is pointed at a new list copied from the resource.
                        // showHideSearching checks typed text against this list, and the adapter
                        // receives the same entries through addAll.
                        arrayListAutoCompleteCommodities = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.commoditiesListNew)));
                        autoCompleteAdapterCommodities.addAll(arrayListAutoCompleteCommodities);
                        autoCompleteAdapterCommodities.notifyDataSetChanged();
                        textViewCommoditySearching.setVisibility(View.GONE);
                    } else {
                        if ((!changedLanguageAdapters && !Locale.getDefault().getLanguage().equals("ru") && !Locale.getDefault().getLanguage().equals("de"))) {
                            try {
                                autoCompleteAdapterCommodities.clear();
                                arrayListAutoCompleteCommodities = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.commoditiesListNewEnglish)));
                                autoCompleteAdapterCommodities.addAll(arrayListAutoCompleteCommodities);
                                autoCompleteAdapterCommodities.notifyDataSetChanged();
                                Log.d(LOG_TAG, "keyboard is in english so change adapter" + arrayListAutoCompleteCommodities.size());
                                changedLanguageAdapters = true;
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Emptying the field clears the shared request flag, so a lookup still pending
                    // does not block the next one.
                    if (TextUtils.isEmpty(actvCommodity
                            .getText())) {
                        ignoreTextChangeCommodity = false;
                        serverBeingCalled = false;
                        autoCompleteAdapterCommodities.clear();
                    } else {
                        // Because serverBeingCalled is shared, a system lookup in flight also
                        // stops a commodity lookup from starting here, and the reverse.
                        if (!ignoreTextChangeCommodity
                                && actvCommodity
                                .getText().toString().length() >= 2
                                && !serverBeingCalled) {
                            serverBeingCalled = true;
                            CharSequence sequence = actvCommodity
                                    .getText();
                            callServerCommodities.callServer(sequence.toString());
                        }
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // This runs before afterTextChanged. Once 2 or more characters are typed, it forces
            // the dropdown open so whatever the adapter already holds is shown without waiting for
            // the server answer.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (TextUtils.isEmpty(actvCommodity
                        .getText())) {
                    ignoreTextChangeCommodity = false;
                    arrayListAutoCompleteCommodities.clear();
                    hasSelectedCommodity = false;
                }
                try {
                    if (!ignoreTextChangeCommodity && isAdded() && actvCommodity
                            .getText()
                            .toString()
                            .length() >= 2 && !actvCommodity.isPopupShowing()) {

                        actvCommodity.showDropDown();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        // A chosen commodity is stored under "submitcommodity", and the keyboard is hidden because
        // the choice completes this field.
        actvCommodity.setOnItemClickListener((arg0, arg1, arg2, arg3) -> {
            hasSelectedCommodity = true;

            if (isAdded() && getContext() != null)
                showHideSearching(actvCommodity, textViewCommoditySearching, arrayListAutoCompleteCommodities, hasSelectedCommodity);
            try {
                prefs.edit().putString("submitcommodity", autoCompleteAdapterCommodities.getItem(arg2)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            utils.hideKeyboard(getView());

        });
        // Returning false from onCreateActionMode cancels the action mode, so selecting text in
        // this field shows no cut, copy or paste bar.
        actvCommodity.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            public boolean onActionItemClicked(ActionMode mode,
                                               MenuItem item) {
                return false;
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {

            }

            public boolean onPrepareActionMode(ActionMode mode,
                                               Menu menu) {
                return false;
            }
        });
        // Does the same for the insertion handle's action mode, so tapping the cursor shows no
        // paste bar either.
        actvCommodity.setCustomInsertionActionModeCallback(new ActionMode.Callback() {

            public boolean onActionItemClicked(ActionMode mode,
                                               MenuItem item) {
                return false;
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {

            }

            public boolean onPrepareActionMode(ActionMode mode,
                                               Menu menu) {
                return false;
            }
        });

        //	max jump distance
        editTextMaxJumpDistance = rootView.findViewById(R.id.editTextMaxJumpDistance);
        // The stored maximum distance (default 40) is turned into text by appending it to an empty
        // string.
        StringBuilder sb = new StringBuilder().append("").append(prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), 40));
        editTextMaxJumpDistance.setText(sb.toString());
        editTextMaxJumpDistance.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Every edit is parsed at once. An empty field shows an error and stores nothing. "25"
            // stores 25. Text that does not parse, such as "4a" or a number too large for an int,
            // stores the default 40 while the field keeps the typed text.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String putMe;
                putMe = editTextMaxJumpDistance.getText().toString();
                if (TextUtils.isEmpty(putMe)) {
                    editTextMaxJumpDistance.setError(getResources().getString(R.string.emptyfield));
                } else {
                    try {
                        int tb = Integer.parseInt(putMe);
                        Log.d("", tb + " is a number");
                        prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), tb).apply();
                    } catch (NumberFormatException e) {
                        prefs.edit().putInt(
                                utils
                                        .getTAG_PREFSSETTINGSMAXDISTANCE(), 40).apply();
                        Log.d("", putMe + "is not a number");
                    }
                }
            }
        });

        //	max Dfs
        editTextMaxDfs = rootView.findViewById(R.id.editTextMaxDfs);
        // The maximum distance from star (default 1000) is filled in the same way.
        StringBuilder builder = new StringBuilder().append("").append(prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDFS(), 1000));
        editTextMaxDfs.setText(builder.toString());
        editTextMaxDfs.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Same parse rule as the jump distance: empty only shows an error, and unparseable
            // text stores the default 1000.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String putMe;
                putMe = editTextMaxDfs.getText().toString();
                if (TextUtils.isEmpty(putMe)) {
                    editTextMaxDfs.setError(getResources().getString(R.string.emptyfield));
                } else {
                    try {
                        int tb = Integer.parseInt(putMe);
                        Log.d("", tb + " is a number");
                        prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDFS(), tb).apply();
                    } catch (NumberFormatException e) {
                        prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDFS(), 1000).apply();
                        Log.d("", putMe + "is not a number");
                    }
                }
            }
        });

        //	mlps
        spinnerMlps = rootView.findViewById(R.id.spinnerMlps);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireContext(), R.array.mlps, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        spinnerMlps.setAdapter(adapter);
        // The spinner's position index is stored, not its text, so the choice survives a language
        // change. goGetEm converts the shown text to English.
        spinnerMlps.setSelection(prefs.getInt(utils.getTAG_PREFSSETTINGSMLPS(), 0));

        spinnerMlps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int intTemp = position;
                prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMLPS(), intTemp).apply();

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        //	minimum supply
        editTextMinSupply = rootView.findViewById(R.id.editTextMinSupply);
        // A stored minimum of 0 or less is shown as the none text, not as a number. Since the
        // watcher is attached afterwards, that text is not parsed, and minSupply stays 0.
        minSupply = prefs.getInt(utils.getTAG_PREFSSETTINGSMINSUPPLY(), 0);
        StringBuilder builder1;
        if (minSupply <= 0)
            builder1 = new StringBuilder().append(getResources().getString(R.string.nonetext));
        else builder1 = new StringBuilder().append("").append(minSupply);
        editTextMinSupply.setText(builder1.toString());
        editTextMinSupply.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // A parsed number goes both to minSupply and to preferences. Text that does not parse
            // stores 0 in preferences but leaves minSupply at its last parsed value. An empty
            // field only shows an error.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                try {

                    String putMe;
                    putMe = editTextMinSupply.getText().toString();
                    if (TextUtils.isEmpty(putMe)) {
                        editTextMinSupply.setError(getResources().getString(R.string.emptyfield));
                    } else {
                        try {
                            int intTemp = Integer.parseInt(putMe);
                            minSupply = intTemp;
                            prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMINSUPPLY(), intTemp).apply();
                        } catch (NumberFormatException e) {
                            prefs.edit().putInt(
                                    utils
                                            .getTAG_PREFSSETTINGSMINSUPPLY(), 0).apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //	minimum demand
        editTextMinDemand = rootView.findViewById(R.id.editTextMinDemand);
        // Same display rule as the minimum supply: 0 or less shows the none text.
        minDemand = prefs.getInt(utils.getTAG_PREFSSETTINGSMINDEMAND(), 0);
        StringBuilder builder2;
        if (minDemand <= 0)
            builder2 = new StringBuilder().append(getResources().getString(R.string.nonetext));
        else builder2 = new StringBuilder().append("").append(minDemand);
        editTextMinDemand.setText(builder2.toString());
        editTextMinDemand.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Follows the same rules as the supply watcher, applied to minDemand and its
            // preference key.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                try {
                    String putMe;
                    putMe = editTextMinDemand.getText().toString();
                    if (TextUtils.isEmpty(putMe)) {
                        editTextMinDemand.setError(getResources().getString(R.string.emptyfield));
                    } else {
                        try {
                            int intTemp = Integer.parseInt(putMe);
                            minDemand = intTemp;
                            prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMINDEMAND(), intTemp).apply();
                        } catch (NumberFormatException e) {
                            prefs.edit().putInt(
                                    utils
                                            .getTAG_PREFSSETTINGSMINDEMAND(), 0).apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        //	buy or sell
        spinnerBuyOrSell = rootView.findViewById(R.id.spinnerBuyOrSell);
        ArrayAdapter<CharSequence> adapterBuyOrSell = ArrayAdapter.createFromResource(requireContext(), R.array.buyorsell, R.layout.spinner_item);
        adapterBuyOrSell.setDropDownViewResource(R.layout.spinner_item_dropdown);
        spinnerBuyOrSell.setAdapter(adapterBuyOrSell);
        spinnerBuyOrSell.setSelection(prefs.getInt(utils.getTAG_PREFSSETTINGSBUYORSELL(), 0));
        // Position 0 shows the supply controls, sets minDemand to 0 and reloads minSupply from
        // preferences. Any other position does the reverse. Whichever side is hidden is zeroed, so
        // a value left over from the other mode is never sent.
        spinnerBuyOrSell.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                int temp;
                temp = position;
                prefs.edit().putInt(utils.getTAG_PREFSSETTINGSBUYORSELL(), temp).apply();
                Log.d(LOG_TAG, "position of buy or sell " + position);
                if (spinnerBuyOrSell.getSelectedItemPosition() == 0) {
                    tvMinDemand.setVisibility(View.GONE);
                    editTextMinDemand.setVisibility(View.GONE);
                    tvTons3.setVisibility(View.GONE);
                    minDemand = 0;

                    tvMinSupply.setVisibility(View.VISIBLE);
                    editTextMinSupply.setVisibility(View.VISIBLE);
                    tvTons2.setVisibility(View.VISIBLE);
                    minSupply = prefs.getInt(utils.getTAG_PREFSSETTINGSMINSUPPLY(), 0);
                } else {
                    tvMinSupply.setVisibility(View.GONE);
                    editTextMinSupply.setVisibility(View.GONE);
                    tvTons2.setVisibility(View.GONE);
                    minSupply = 0;

                    tvMinDemand.setVisibility(View.VISIBLE);
                    editTextMinDemand.setVisibility(View.VISIBLE);
                    tvTons3.setVisibility(View.VISIBLE);
                    minDemand = prefs.getInt(utils.getTAG_PREFSSETTINGSMINDEMAND(), 0);

                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // is planetary
        CheckBox checkBoxIsPlanetary = rootView.findViewById(R.id.checkBoxIsPlanetary);
        // Each checkbox follows one pattern: read a boolean with its default, copy it into the 0
        // or 1 field, then keep the preference and the field in step on every change.
        boolean isPlanetary = prefs.getBoolean("isplanetary", false);
        if (isPlanetary) {
            is_planetary = 1;
        } else {
            is_planetary = 0;
        }
        checkBoxIsPlanetary.setChecked(isPlanetary);
        // setChecked with the state the box already has does not notify again, so calling it
        // inside the listener does not loop.
        checkBoxIsPlanetary.setOnCheckedChangeListener((buttonView, isChecked) -> {

            checkBoxIsPlanetary.setChecked(isChecked);
            prefs.edit().putBoolean("isplanetary", isChecked).apply();
            if (isChecked) {
                is_planetary = 1;
            } else {
                is_planetary = 0;
            }
        });

        // needs permit
        CheckBox checkBoxNeedsPermit = rootView.findViewById(R.id.checkBoxNeedsPermit);
        // This one defaults to true, so the flag starts at 1 when nothing has been stored yet.
        boolean needsPermit = prefs.getBoolean("nopermitsystems", true);
        if (needsPermit) {
            no_permit_systems = 1;
        } else {
            no_permit_systems = 0;
        }
        checkBoxNeedsPermit.setChecked(needsPermit);
        checkBoxNeedsPermit.setOnCheckedChangeListener((buttonView, isChecked) -> {

            checkBoxNeedsPermit.setChecked(isChecked);
            prefs.edit().putBoolean("nopermitsystems", isChecked).apply();
            if (isChecked) {
                no_permit_systems = 1;
            } else {
                no_permit_systems = 0;
            }
        });

        // include fleet carriers
        CheckBox checkBoxIncludeFleetCarriers = rootView.findViewById(R.id.checkBoxIncludeFleetCarriers);
        boolean includeFleetCarriers = prefs.getBoolean("includeFleetCarriers", false);
        if (includeFleetCarriers) {
            include_fleet_carriers = 1;
        } else {
            include_fleet_carriers = 0;
        }
        checkBoxIncludeFleetCarriers.setChecked(includeFleetCarriers);
        checkBoxIncludeFleetCarriers.setOnCheckedChangeListener((buttonView, isChecked) -> {

            checkBoxIncludeFleetCarriers.setChecked(isChecked);
            prefs.edit().putBoolean("includeFleetCarriers", isChecked).apply();
            if (isChecked) {
                include_fleet_carriers = 1;
            } else {
                include_fleet_carriers = 0;
            }
        });

        // include odyssey settlements
        CheckBox checkBoxIncludeOdysseySettlements = rootView.findViewById(R.id.checkBoxIncludeOdysseySettlements);
        // Also defaults to true and starts at 1, matching the field's initial value.
        boolean includeOdysseySettlements = prefs.getBoolean("includeOdysseySettlements", true);
        if (includeOdysseySettlements) {
            include_odyssey_settlements = 1;
        } else {
            include_odyssey_settlements = 0;
        }
        checkBoxIncludeOdysseySettlements.setChecked(includeOdysseySettlements);
        checkBoxIncludeOdysseySettlements.setOnCheckedChangeListener((buttonView, isChecked) -> {

            checkBoxIncludeOdysseySettlements.setChecked(isChecked);
            prefs.edit().putBoolean("includeOdysseySettlements", isChecked).apply();
            if (isChecked) {
                include_odyssey_settlements = 1;
            } else {
                include_odyssey_settlements = 0;
            }
        });

        // The bundled typeface is applied to every label and input unless the simple-font setting
        // is on; that setting defaults to false.
        if (!prefs
                .getBoolean(
                        utils
                                .getTAG_PREFSSETTINGSUSESIMPLEFONT(),
                        false)) {
            Typeface typeface = utils
                    .getTypeface();
            textViewTitle.setTypeface(typeface);
            textViewOriginSystem.setTypeface(typeface);
            textViewOriginStation.setTypeface(typeface);
            textViewCommodity.setTypeface(typeface);
            textViewMaxJumpDistance.setTypeface(typeface);
            textViewMlps.setTypeface(typeface);
            textViewMaxDfs.setTypeface(typeface);
            textViewLY.setTypeface(typeface);
            textViewLS.setTypeface(typeface);
            textViewOrigin.setTypeface(typeface);
            textViewTargetCommodity.setTypeface(typeface);
            tvBuyorSell.setTypeface(typeface);
            textViewOtherLabel.setTypeface(typeface);
            textViewIsPlanetary.setTypeface(typeface);
            textViewNeedsPermit.setTypeface(typeface);
            tvMinSupply.setTypeface(typeface);
            tvTons2.setTypeface(typeface);
            tvMinDemand.setTypeface(typeface);
            tvTons3.setTypeface(typeface);
            textViewIncludeFleetCarriers.setTypeface(typeface);
            textViewIncludeOdysseySettlements.setTypeface(typeface);

            actvOriginSystem.setTypeface(typeface);
            actvOriginStation.setTypeface(typeface);
            actvCommodity.setTypeface(typeface);

            editTextMaxJumpDistance.setTypeface(typeface);
            editTextMaxDfs.setTypeface(typeface);
            editTextMinSupply.setTypeface(typeface);
            editTextMinDemand.setTypeface(typeface);
        }
        return rootView;
    }

    /**
     * Replays the cached station names into the adapter: a count of 3 adds "acaorigin0" to
     * "acaorigin2", and a missing key adds "". A count of 0 leaves the adapter as it is, and a
     * false argument does nothing.
     */
    private void getStationDropDownData(boolean update) {
        if (update) {
            int length = prefs.getInt("acaorigincount", 0);
            if (length != 0) {
                autoCompleteAdapterOriginStation.clear();
                for (int i = 0; i < length; i++) {
                    autoCompleteAdapterOriginStation.add(prefs.getString("acaorigin" + i, ""));
                }
            }
        }
    }

    /**
     * Turning on the options menu makes onCreateOptionsMenu supply the save item. The host must
     * implement the listener; otherwise attaching fails with a ClassCastException that names the
     * context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setHasOptionsMenu(true);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context
                    .toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * When names are not to be remembered, the system and commodity texts are cleared on leaving.
     * Their watchers then reset the lists and flags, and clearing the system also clears the
     * station text.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!prefs.getBoolean(
                utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            actvOriginSystem.setText(null);
            actvCommodity.setText(null);
        }
    }

    /**
     * The station list is rebuilt from the cache each time the fragment returns to the foreground.
     */
    @Override
    public void onResume() {
        getStationDropDownData(true);
        super.onResume();
    }

    /**
     * "-1" means there is no usable answer. Otherwise the "export" object is parsed here, and the
     * adapter work is posted to the UI thread. Each name is upper-cased with Locale.ENGLISH, so
     * the casing does not depend on the device language. It is then added to the adapter and to
     * the list that showHideSearching checks.
     */
    void updateFromServerSystems(String output, boolean destinationSystemChanged) {
        if (!output.equals("-1")) {
            try {
                JSONObject jsonExportObject;

                JSONObject jsonObj = new JSONObject(output);
                jsonExportObject = jsonObj.getJSONObject("export");

                JSONObject finalJsonExportObject = jsonExportObject;
                requireActivity().runOnUiThread(() -> {
                    try {
                        JSONArray jsonArray = finalJsonExportObject
                                .getJSONArray("system_names");
                        autoCompleteAdapterOriginSystem.clear();
                        arrayListAutoCompleteOriginSystems.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            autoCompleteAdapterOriginSystem.add(jsonArray.get(i).toString().
                                    toUpperCase(Locale.ENGLISH));
                            arrayListAutoCompleteOriginSystems.add(jsonArray.get(i).toString().
                                    toUpperCase(Locale.ENGLISH));
                        }
                        // The filter is run again with the text as it is now, which may have grown
                        // since the request was sent.
                        autoCompleteAdapterOriginSystem.getFilter()
                                .filter(actvOriginSystem.getText());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

        }
        // The systems answer ends the lookup in flight too.
        serverBeingCalled = false;

    }

    /**
     * On success the stations replace the adapter contents and are also cached for
     * getStationDropDownData. Example: three names are written to "acaorigin0" through
     * "acaorigin2" and the count 3. Older keys past the count stay but are never read. On "-1" or
     * a parse error, isStationsReady stays false.
     */
    void updateFromServerStations(String output, boolean destinationStationChanged) {
        if (!output.equals("-1")) {
            try {
                JSONObject jsonExportObject;

                JSONObject jsonObj = new JSONObject(output);
                jsonExportObject = jsonObj.getJSONObject("export");

                JSONObject finalJsonExportObject = jsonExportObject;
                requireActivity().runOnUiThread(() -> {
                    int x = 0;
                    try {
                        JSONArray jsonArray = finalJsonExportObject
                                .getJSONArray("station_names");
                        autoCompleteAdapterOriginStation.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            autoCompleteAdapterOriginStation.add(jsonArray.get(i).toString().
                                    toUpperCase(Locale.ENGLISH));
                            prefs.edit().putString("acaorigin" + i, jsonArray.get(i).toString().toUpperCase(Locale.ENGLISH)).apply();
                            x = x + 1;
                        }
                        prefs.edit().putInt("acaorigincount", x).apply();

                        // The station field is passed as the filter listener so its popup updates
                        // once filtering ends.
                        autoCompleteAdapterOriginStation.getFilter().filter(actvOriginStation.getText(), actvOriginStation);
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
     * Each commodity name is passed through utils.getTranslatedSingleText with the English and
     * localized commodity arrays before being added to the adapter and to the checked list.
     */
    void updateFromServerCommodities(String output) {
        if (!output.equals("-1")) {
            try {
                JSONObject jsonExportObject;

                JSONObject jsonObj = new JSONObject(output);
                jsonExportObject = jsonObj.getJSONObject("export");

                JSONObject finalJsonExportObject = jsonExportObject;
                requireActivity().runOnUiThread(() -> {
                    try {
                        JSONArray jsonArray = finalJsonExportObject
                                .getJSONArray("commodity_names");
                        autoCompleteAdapterCommodities.clear();
                        arrayListAutoCompleteCommodities.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            autoCompleteAdapterCommodities.add(utils.getTranslatedSingleText(jsonArray.get(i).toString(), R.array.commoditiesListNewEnglish, R.array.commoditiesListNew));
                            arrayListAutoCompleteCommodities.add(utils.getTranslatedSingleText(jsonArray.get(i).toString(), R.array.commoditiesListNewEnglish, R.array.commoditiesListNew));

                        }
                        // Refiltering against the current text lets the dropdown match what was
                        // typed while the request was pending.
                        autoCompleteAdapterCommodities.getFilter().filter(actvCommodity.getText());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

        }
        // Cleared even when the output is "-1" or parsing fails, so a failed lookup does not block
        // later ones. The systems answer clears it too.
        serverBeingCalled = false;

    }

    /**
     * Returns null when the fragment has no activity; otherwise it assumes the host is an
     * AppCompatActivity.
     */
    private ActionBar getActionBar() {
        return getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    /**
     * Reads the final criteria from the form. Both text fields are trimmed. A jump or
     * distance-from-star field that does not parse is sent as 0; for example, "12x" becomes 0. The
     * minimum values and the four flags come from the fields kept by the listeners, not from
     * preferences.
     */
    private void goGetEm() {
        utils.hideKeyboard(getView());
        changedLanguageAdapters = false;
        int intMaxJumpDistance = 0;
        int intMaxDfs = 0;
        String origin_system = actvOriginSystem.getText().toString().trim();
        String origin_station = actvOriginStation.getText().toString().trim();
        String commodity = actvCommodity.getText().toString().trim();
        try {
            intMaxJumpDistance = Integer.parseInt(
                    editTextMaxJumpDistance.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // The spinners show localized text. utils.getEnglishString maps the selected text through
        // the localized and English arrays, so the host always receives the English choice.
        String mlps = utils.getEnglishString(Locale.getDefault().getLanguage(),
                getResources().getStringArray(R.array.mlps),
                getResources().getStringArray(R.array.mlpsenglish), spinnerMlps.getSelectedItem().toString());


        String buy_or_sell = utils.getEnglishString(Locale.getDefault().getLanguage(),
                getResources().getStringArray(R.array.buyorsell),
                getResources().getStringArray(R.array.buyorsellenglish),
                spinnerBuyOrSell.getSelectedItem().toString());
        try {
            intMaxDfs = Integer.parseInt(
                    editTextMaxDfs.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        mListener.onFragmentInteractionSubmit_CommoditySearch(
                origin_system, origin_station, commodity,
                intMaxJumpDistance, mlps, intMaxDfs, buy_or_sell, is_planetary, no_permit_systems,
                include_fleet_carriers, include_odyssey_settlements,
                minSupply, minDemand);

    }

    /**
     * The title is upper-cased with Locale.ENGLISH and given a TypefaceSpan over its full length,
     * loaded from the Eurostile font file under the fonts folder. It is shown only when an action
     * bar exists.
     */
    private void setTitle(String message) {
        SpannableString spannableString = new SpannableString(message.toUpperCase(Locale.ENGLISH));
        spannableString.setSpan(
                new TypefaceSpan(getActivity(), "fonts/" + "Eurostile-Normal" + ".ttf"),
                0, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getActionBar() != null)
            getActionBar().setTitle(spannableString);
    }

    /**
     * The menu is cleared first so only this fragment's items appear. The title is set again
     * because the host may have changed it since onCreateView.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        setTitle(getResources().getString(R.string.searchcommodities));
        inflater.inflate(R.menu.menu_go, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The save item sends the search only when system, station and commodity all have text;
     * otherwise an error dialog lists the missing fields. The check does not trim, so a field
     * holding only spaces passes here and reaches goGetEm as an empty string. The save item is
     * always reported as handled, and any other item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.save_item) {
            utils.hideKeyboard(getView());
            if (!TextUtils.isEmpty(actvOriginSystem
                    .getText())
                    && !TextUtils
                    .isEmpty(actvOriginStation
                            .getText())
                    && !TextUtils
                    .isEmpty(actvCommodity
                            .getText())) {
                goGetEm();
            } else {
                utils.doDialogBuilderError("", getResources()
                        .getString(
                                R.string.missingfieldscommodity),
                        false, null);
            }

            return true;
        }
        return false;
    }

    /**
     * Decides whether the searching label is shown and what it says, 300 ms after the call, using
     * the field's text at that later time. Each call posts its own runnable, so fast typing queues
     * several checks, each working on the text as it stands when it runs.
     */
    private void showHideSearching(AutoCompleteTextView actv, TextView tv, ArrayList<String> array, boolean hasMadeSelection) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("Handler", "Running Handler");
                // An empty field hides the label and puts back the plain searching text for next
                // time.
                if (TextUtils.isEmpty(actv.getText())) {
                    try {
                        if (getActivity() != null)
                            tv.setText(getActivity().getString(R.string.searching));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    tv.setVisibility(View.GONE);
                    Log.d(LOG_TAG, "setting visibility to GONE afterTextChanged");
                } else {
                    // The label is hidden while the dropdown is open or after a choice is made. It
                    // is visible only when there is text, no popup and no selection.
                    if (actv.isPopupShowing()) {
                        tv.setVisibility(View.GONE);
                        Log.d(LOG_TAG, "setting visibility to GONE showHideSearching");
                    } else {
                        if (hasMadeSelection) {
                            tv.setVisibility(View.GONE);
                            Log.d(LOG_TAG, "setting visibility to GONE showHideSearching");
                        } else {
                            tv.setVisibility(View.VISIBLE);
                            Log.d(LOG_TAG, "setting visibility to VISIBLE showHideSearching");
                        }
                    }
                    // The no-matches text appears only with a non-empty list, more than 2
                    // characters and no exact, case-sensitive entry. Example: with the list
                    // ["SOL", "SOLATI"], "SOLX" shows no matches, "SOL" shows searching, and "SO"
                    // shows searching because it is too short.
                    if (array.size() > 0 &&
                            actv.getText().length() > 2) {
                        if (!array.contains(actv.getText().toString())) {
                            try {
                                if (getActivity() != null)
                                    tv.setText(getActivity().getString(R.string.searchingnomatches));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                if (getActivity() != null)
                                    tv.setText(getActivity().getString(R.string.searching));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                    } else {
                        try {
                            if (getActivity() != null)
                                tv.setText(getActivity().getString(R.string.searching));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                Log.d(LOG_TAG, "acAdapOS length is " + arrayListAutoCompleteCommodities.size());
                Log.d(LOG_TAG, "acAdapOS length is " + autoCompleteAdapterCommodities.getCount());

            }
        }, 300);
    }

    /**
     * The host receives the whole search as plain values. The four flags arrive as 0 or 1, mlps
     * and buyOrSell arrive in English, and jumps or dfs are 0 when their fields did not parse.
     */
    public interface OnFragmentInteractionListener {

        /**
         * Only one of minSupply and minDemand can be nonzero, because the buy or sell listener
         * zeroes the hidden side.
         */
        void onFragmentInteractionSubmit_CommoditySearch(String originSystem, String originStation, String commodity,
                                                         int jumps, String mlps, int dfs, String buyOrSell,
                                                         int is_planetary,
                                                         int no_permit_systems,
                                                         int include_fleet_carriers,
                                                         int include_odyssey_settlements,
                                                         int minSupply,
                                                         int minDemand);

    }

}
