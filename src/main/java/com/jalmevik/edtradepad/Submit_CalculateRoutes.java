/*
 * Builds and runs a trade-route search form: origin and target system and station, a commodity,
 * numeric limits, checkbox flags and multi-select filters. Each field is restored from the default
 * SharedPreferences in onCreateView, and every edit writes straight back, so the form keeps its
 * values between visits. System and station suggestions arrive as JSON strings through
 * updateFromServerSystems and updateFromServerStations, which refill the autocomplete adapters on
 * the UI thread. Shared flags coordinate this: serverBeingCalled, isStationsReady and the static
 * ignoreTextChange flags. Tapping the menu's go item checks the origin fields, runs goGetEm, which
 * records the search in SQLite history, and passes every value to the host activity's
 * OnFragmentInteractionListener.
 */
package com.jalmevik.edtradepad;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Submit_CalculateRoutes extends Fragment {
    /**
     * Set in onAttach from the host context and cleared in onDetach; goGetEm dereferences it, so a
     * submit only works while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;
    private Utils utils;
    /**
     * Both mode flags default to false and are overwritten from the arguments bundle in
     * onCreateView; they choose the server tag and title, and both are forwarded unchanged to the
     * listener on submit.
     */
    private boolean loopRoute = false;
    private boolean multihopRoute = false;
    private static final String ARG_LOOPROUTE = "loopRoute";
    private static final String ARG_MULTIHOPROUTE = "multihopRoute";
    public static final String TAG = "Submit_CalculateRoutes";
    /**
     * These tags, or TAG itself, are passed as the third constructor argument to CallServerSystems
     * and CallServerStations, so each of the three modes gets its own tag.
     */
    static final String TAG_LOOPROUTE = "Submit_CalculateRoutesLoop";
    static final String TAG_MULTIHOPROUTE = "Submit_CalculateRoutesMulti";
    private final String TAG_PREFSSETTINGSREMEMBERNAMES = "remembernames";
    /**
     * Mirrors whether the target section is expanded; it is seeded from prefs, toggled by taps on
     * the target header, and written back under the target-open key after every toggle.
     */
    private boolean targetClicked = false;
    private EditText editTextCredits, editTextMaxJumpDistance, editTextMaxDfs, editTextMaxPriceAge;
    private Spinner spinnerMlps;
    private AutoCompleteTextView actvOriginSystem, actvOriginStation, actvTargetSystem, actvTargetStation;
    private SharedPreferences prefs;
    private CallServerSystems callServerSystems;
    private CallServerStations callServerStations;
    /**
     * Goes false when a system is picked and a station request starts, and back to true once
     * updateFromServerStations has refilled a station adapter; the station touch listeners force
     * the dropdown open only while it is true.
     */
    private boolean isStationsReady = true;
    /**
     * Kept as 0 or 1 rather than boolean because the listener interface takes ints; these initial
     * values are replaced from prefs in onCreateView before any submit can happen.
     */
    private int is_planetary = 0;
    private int no_permit_systems = 0;
    private int include_fleet_carriers = 0;
    private int include_odyssey_settlements = 1;
    private AutoCompleteTextView actvCommodity;
    private EditText editTextCargoCapacity, editTextMinSupply, editTextMinDemand;
    private static final String LOG_TAG = "Submit_CalculateRoutes_Log";
    private ArrayList<String> arrayListAutoCompleteCommodities;
    private ArrayList<String> arrayListAutoCompleteOriginSystems, arrayListAutoCompleteTargetSystems;
    private ArrayAdapter<String> autoCompleteAdapterCommodities, autoCompleteAdapterTargetSystem, autoCompleteAdapterTargetStation,
            autoCompleteAdapterOriginSystem, autoCompleteAdapterOriginStation;
    /**
     * Static, so the values outlive this instance and are shared by every instance. Each is set to
     * true before its field's text is set by code, which stops that field's watcher from starting
     * a server lookup or forcing the dropdown open. It is reset to false whenever the field
     * becomes empty.
     */
    static boolean ignoreTextChangeTarget, ignoreTextChangeCommodity;
    public static boolean ignoreTextChangeOrigin;
    private static final String TABLE_SEARCHHISTORY = "searchhistory";
    /**
     * Updated only when the matching field parses as an int, and sent as-is on submit, unlike the
     * other numeric limits, which goGetEm re-parses from their fields.
     */
    private int minSupply = 0, minDemand = 0;
    /**
     * Allows one system-name request at a time across the origin and target fields. It is set
     * before a request starts, reset in updateFromServerStations and updateFromServerCommodities,
     * and also reset when either system field is emptied.
     */
    private boolean serverBeingCalled = false;
    private TextView textViewOriginSystemSearching, textViewTargetSystemSearching, textViewCommoditySearching;
    private String title = "";
    /**
     * True once the commodity adapter has been swapped to the English filter list for the current
     * entry. It is reset when the commodity field empties, when its clear button is tapped, or
     * when a search is submitted, so the next typing swaps the list again.
     */
    private boolean changedLanguageAdapters = false;
    /**
     * A true value tells showHideSearching to keep the searching label hidden, because the text
     * came from a dropdown pick or from prefs rather than from typing.
     */
    private boolean hasSelectedOriginSystem = false, hasSelectedTargetSystem = false, hasSelectedCommodity = false;

    public Submit_CalculateRoutes() {
    }

    /**
     * Arguments go into the bundle so they survive fragment re-creation; they are read in
     * onCreateView, not in onCreate.
     */
    public static Submit_CalculateRoutes newInstance(boolean loopRoute, boolean multiHopRoute) {
        Submit_CalculateRoutes fragment = new Submit_CalculateRoutes();
        Bundle args = new Bundle();
        args.putBoolean(ARG_LOOPROUTE, loopRoute);
        args.putBoolean(ARG_MULTIHOPROUTE, multiHopRoute);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_submit_calculateroutes, container, false);

        if (getArguments() != null) {
            loopRoute = getArguments().getBoolean(ARG_LOOPROUTE);
            multihopRoute = getArguments().getBoolean(ARG_MULTIHOPROUTE);
        }

        LinearLayout llTarget = view.findViewById(R.id.llTarget);
        View line5 = view.findViewById(R.id.line5);
        // Loop mode hides the whole target block, both the layout and its separator line, because
        // a loop route has no separate destination.
        if (loopRoute) {
            llTarget.setVisibility(View.GONE);
            line5.setVisibility(View.GONE);
        }

        // Loop is tested before multihop, so newInstance(true, true) gets the loop tag and loop
        // title, and its target section is hidden as well.
        if (loopRoute) {
            callServerSystems = new CallServerSystems(getContext(), getActivity(), TAG_LOOPROUTE);
            callServerStations = new CallServerStations(getContext(), getActivity(), TAG_LOOPROUTE);
            title = getResources().getString(R.string.looproute);
        } else if (multihopRoute) {
            callServerSystems = new CallServerSystems(getContext(), getActivity(), TAG_MULTIHOPROUTE);
            callServerStations = new CallServerStations(getContext(), getActivity(), TAG_MULTIHOPROUTE);
            title = getResources().getString(R.string.multihoproute);
        } else {
            callServerSystems = new CallServerSystems(getContext(), getActivity(), TAG);
            callServerStations = new CallServerStations(getContext(), getActivity(), TAG);
            title = getResources().getString(R.string.calculateroutes);
        }
        // setTitle only works when the activity has a support action bar; the custom view is
        // turned off so the title span set there is what shows.
        setTitle(title);
        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }
        // Without this, onCreateOptionsMenu is never called and the go item that triggers the
        // submit never appears.
        setHasOptionsMenu(true);


        // utils is only created when an activity is present; every later lookup of a preference
        // key goes through it, so the rest of this method depends on that branch having run.
        if (getActivity() != null)
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());

        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        TextView textViewOriginSystem = view.findViewById(R.id.textViewOriginSystem);
        TextView textViewOriginStation = view.findViewById(R.id.textViewOriginStation);
        TextView textViewTargetSystem = view.findViewById(R.id.textViewTargetSystem);
        TextView textViewTargetStation = view.findViewById(R.id.textViewTargetStation);
        TextView textViewCredits = view.findViewById(R.id.textViewCredits);
        TextView textViewMaxJumpDistance = view.findViewById(R.id.textViewMaxJumpDistance);
        TextView textViewMlps = view.findViewById(R.id.textViewMlps);
        TextView textViewMaxDfs = view.findViewById(R.id.textViewMaxDfs);
        TextView textViewLY = view.findViewById(R.id.textViewLY);
        TextView textViewLS = view.findViewById(R.id.textViewLS);
        TextView textViewCR = view.findViewById(R.id.textViewCR);
        TextView textViewOrigin = view.findViewById(R.id.textViewOrigin);
        TextView textViewTarget = view.findViewById(R.id.textViewTarget);
        TextView textViewOther = view.findViewById(R.id.textViewOther);
        TextView textViewIsPlanetary = view.findViewById(R.id.textViewIsPlanetary);
        TextView textViewIncludeOdysseySettlements = view.findViewById(R.id.textViewIncludeOdysseySettlements);
        TextView textViewCommodity = view.findViewById(R.id.textViewCommodity);
        TextView textViewCargoCapacity = view.findViewById(R.id.textViewCargoCapacity);
        TextView textViewMaxPriceAge = view.findViewById(R.id.textViewMaxPriceAge);
        TextView textViewDays = view.findViewById(R.id.textViewDays);
        TextView textViewTons = view.findViewById(R.id.textViewTons);
        TextView textViewExcludeCommodity = view.findViewById(R.id.textViewExcludeCommodity);
        TextView textViewGovernment = view.findViewById(R.id.textViewGovernment);
        TextView textViewAllegiance = view.findViewById(R.id.textViewAllegiance);
        TextView textViewStates = view.findViewById(R.id.textViewStates);
        TextView textViewNeedsPermit = view.findViewById(R.id.textViewNeedsPermit);
        TextView textViewIncludeFleetCarriers = view.findViewById(R.id.textViewIncludeFleetCarriers);
        TextView textViewMinSupply = view.findViewById(R.id.textViewMinSupply);
        TextView textViewTons2 = view.findViewById(R.id.textViewTons2);
        TextView textViewMinDemand = view.findViewById(R.id.textViewMinDemand);
        TextView textViewTons3 = view.findViewById(R.id.textViewTons3);
        // The three searching labels start hidden; only showHideSearching makes them visible,
        // after its 300 ms delay.
        textViewOriginSystemSearching = view.findViewById(R.id.textViewOriginSystemSearching);
        textViewOriginSystemSearching.setVisibility(View.GONE);
        textViewTargetSystemSearching = view.findViewById(R.id.textViewTargetSystemSearching);
        textViewTargetSystemSearching.setVisibility(View.GONE);
        textViewCommoditySearching = view.findViewById(R.id.textViewCommoditySearching);
        textViewCommoditySearching.setVisibility(View.GONE);
        // The selection flags are reset on every view creation, because a fragment instance can
        // outlive its view and the flags would otherwise carry over a selection from the old view.
        hasSelectedOriginSystem = false;
        hasSelectedTargetSystem = false;
        hasSelectedCommodity = false;

        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        //clear buttons-------------------------------------------------------------------------------------
        ImageButton imageButtonClearOrigin = view.findViewById(R.id.imageButtonClearOrigin);
        // Setting the origin system to null fires its watcher, which also clears the suggestion
        // lists and the station field; the saved origin names in prefs are left in place.
        imageButtonClearOrigin.setOnClickListener(v -> {
            actvOriginSystem.setText(null);
            actvOriginStation.setText(null);
            actvOriginSystem.requestFocus();
        });

        ImageButton imageButtonClearTarget = view.findViewById(R.id.imageButtonClearTarget);
        // Unlike the origin clear, this also removes the saved target names, so remembered-name
        // restoring will not bring them back on the next visit.
        imageButtonClearTarget.setOnClickListener(v -> {
            actvTargetSystem.setText(null);
            actvTargetStation.setText(null);
            prefs.edit().remove("targetsystem").apply();
            prefs.edit().remove("targetstation").apply();
            actvTargetSystem.requestFocus();
        });

        ImageButton imageButtonClearCommodity = view.findViewById(R.id.imageButtonClearCommodity);
        // Resetting changedLanguageAdapters lets the next typed character swap the commodity list
        // to the English filter list again.
        imageButtonClearCommodity.setOnClickListener(v -> {
            //set text to nothing
            actvCommodity.setText(null);
            changedLanguageAdapters = false;
            //set focus back at top
            actvCommodity.requestFocus();
            prefs.edit().remove(utils.getTAG_PREFSSUBMITCOMMODITY()).apply();
        });

        ImageButton imageButtonSwap = view.findViewById(R.id.imageButtonSwap);
        // Both ignore flags are raised before any setText so the swapped names do not start server
        // lookups. Example: origin is "ALPHA" and target is empty. Setting origin to "" makes its
        // watcher reset ignoreTextChangeOrigin to false and clear the origin station, and only
        // then does the origin station receive the target's empty value. Setting target to "ALPHA"
        // happens while ignoreTextChangeTarget is still true, so no request is made.
        imageButtonSwap.setOnClickListener(v -> {
            String origSys = actvOriginSystem.getText().toString();
            String origSta = actvOriginStation.getText().toString();
            String targSys = actvTargetSystem.getText().toString();
            String targSta = actvTargetStation.getText().toString();
            ignoreTextChangeOrigin = true;
            ignoreTextChangeTarget = true;
            actvOriginSystem.setText(targSys);
            actvOriginStation.setText(targSta);
            actvTargetSystem.setText(origSys);
            actvTargetStation.setText(origSta);
            actvOriginSystem.clearFocus();
            actvOriginStation.clearFocus();
            actvTargetSystem.clearFocus();
            actvTargetStation.clearFocus();
        });

        //target section
        RelativeLayout rlTarget = view.findViewById(R.id.rlTarget);
        // The target section defaults to open when the preference has never been written.
        if (prefs.getBoolean(utils.getTAG_PREFSSETTINGSTARGETOPEN(), true)) {
            rlTarget.setVisibility(View.VISIBLE);
            textViewTarget.setText(getResources().getString(R.string.targetopen));
            targetClicked = true;
        } else {
            rlTarget.setVisibility(View.GONE);
            textViewTarget.setText(getResources().getString(R.string.targetclosed));
            targetClicked = false;
        }
        // Each tap flips visibility, header text and targetClicked together, then persists the new
        // state so the next onCreateView opens the section the same way.
        textViewTarget.setOnClickListener(v -> {
            if (targetClicked) {
                rlTarget.setVisibility(View.GONE);
                textViewTarget.setText(getResources().getString(R.string.targetclosed));
                targetClicked = false;
            } else {
                rlTarget.setVisibility(View.VISIBLE);
                textViewTarget.setText(getResources().getString(R.string.targetopen));
                targetClicked = true;
            }
            prefs.edit().putBoolean(utils.getTAG_PREFSSETTINGSTARGETOPEN(), targetClicked).apply();
        });

        //systems autocomplete adapters
        arrayListAutoCompleteOriginSystems = new ArrayList<>();
        ArrayList<String> arrayListAutoCompleteOriginStations = new ArrayList<>();
        arrayListAutoCompleteTargetSystems = new ArrayList<>();
        ArrayList<String> arrayListAutoCompleteTargetStations = new ArrayList<>();
        autoCompleteAdapterOriginSystem = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, arrayListAutoCompleteOriginSystems);
        autoCompleteAdapterOriginSystem.setNotifyOnChange(true);
        autoCompleteAdapterOriginSystem.setDropDownViewResource(R.layout.spinner_item_dropdown);
        autoCompleteAdapterOriginStation = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, arrayListAutoCompleteOriginStations);
        autoCompleteAdapterOriginStation.setNotifyOnChange(true);
        autoCompleteAdapterOriginStation.setDropDownViewResource(R.layout.spinner_item_dropdown);
        // The station adapter is emptied, the cached count is read, and then
        // getStationDropDownData reloads names cached under "acaorigin0", "acaorigin1" and so on,
        // so the last station list shows without a new request.
        autoCompleteAdapterOriginStation.clear();
        // The count is read here as well so that the removal loop below can strip the same cached
        // names again if no origin system gets restored.
        int autoCompleteAdapterOriginStationCount = prefs.getInt("acaorigincount", 0);
        // This relies on prefs and autoCompleteAdapterOriginStation already being set, so it has
        // to stay after both assignments.
        getStationDropDownData(true);
        autoCompleteAdapterTargetSystem = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, arrayListAutoCompleteTargetSystems);
        autoCompleteAdapterTargetSystem.setNotifyOnChange(true);
        autoCompleteAdapterTargetSystem.setDropDownViewResource(R.layout.spinner_item_dropdown);
        autoCompleteAdapterTargetStation = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, arrayListAutoCompleteTargetStations);
        autoCompleteAdapterTargetStation.setNotifyOnChange(true);
        autoCompleteAdapterTargetStation.setDropDownViewResource(R.layout.spinner_item_dropdown);
        autoCompleteAdapterTargetStation.clear();
        int autoCompleteAdapterTargetStationCount = prefs.getInt("acatargetcount", 0);
        getStationDropDownData(false);

        actvOriginSystem = view.findViewById(R.id.actvOriginSystem);
        actvOriginSystem.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // A threshold of 0 lets the dropdown open on any typed text, including a single character;
        // the server lookup itself still waits for 2 characters.
        actvOriginSystem.setThreshold(0);
        actvOriginSystem.setAdapter(autoCompleteAdapterOriginSystem);
        // Names come back after a back navigation, or when the remember-names setting is on, which
        // is its default. Raising the ignore flag first keeps the restored text from starting a
        // lookup, and marking it as selected keeps the searching label hidden.
        if (MainActivity.backPressed || prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            ignoreTextChangeOrigin = true;
            actvOriginSystem.setText(prefs.getString("originsystem", null));
            hasSelectedOriginSystem = true;
        }
        // If nothing was restored, the cached station names are removed from the adapter one by
        // one, using the same "acaorigin" keys and count, so stations from an earlier system are
        // not offered for an empty origin.
        if (TextUtils.isEmpty(actvOriginSystem.getText())) {
            ignoreTextChangeOrigin = false;
            try {
                for (int i = 0; i < autoCompleteAdapterOriginStationCount; i++) {
                    autoCompleteAdapterOriginStation.remove(prefs.getString("acaorigin" + i, ""));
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
                    // An empty origin resets the request state so the next typed text can start a
                    // fresh lookup; it also drops old suggestions and clears the station field,
                    // because a station without its system has no meaning.
                    if (TextUtils.isEmpty(actvOriginSystem.getText())) {
                        ignoreTextChangeOrigin = false;
                        serverBeingCalled = false;
                        //clear both adapters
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
                // The guard matters because the label update needs an activity and the request
                // needs an attached fragment.
                if (isAdded() && getContext() != null) {
                    Log.d(LOG_TAG, "running shs afterTextChanged actvOriginSystem");
                    //setting visibility of serverTextViews for indication to the user that the server is being called -------------------
                    showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
                    //serverCall where there needs to be a new server call per text change
                    if (!ignoreTextChangeOrigin) {
                        // A lookup needs at least 2 characters and no request already in flight.
                        // Example: "S" does nothing, "SO" sends "SO", and "SOL" typed before that
                        // request is finished is skipped, so the results shown are those for "SO".
                        if (actvOriginSystem.getText().toString().length() >= 2) {
                            Log.d(LOG_TAG, "Server being called " + serverBeingCalled);
                            if (!serverBeingCalled) {
                                serverBeingCalled = true;
                                callServerSystems.callServer(actvOriginSystem.getText().toString(), false);
                                Log.d(LOG_TAG, "calling server");
                            }
                        }
                    }
                }
            }
        });
        // Picking a system stores it, empties the old station suggestions, closes the dropdown,
        // and requests that system's stations with the origin flag. The ignore flag stops the text
        // the pick writes from starting another system lookup. isStationsReady stays false until
        // the station response is applied.
        actvOriginSystem.setOnItemClickListener((parent, view12, position, id) -> {
            //set textvisibilities and make sure the textview only shows when there is no dropdown visible
            Log.d(LOG_TAG, "running shs onItemClicked actvOriginSystem");

            hasSelectedOriginSystem = true;

            if (isAdded() && getContext() != null) {
                showHideSearching(actvOriginSystem, textViewOriginSystemSearching, arrayListAutoCompleteOriginSystems, hasSelectedOriginSystem);
            }
            try {
                // getItem uses the same position the dropdown reports, so the stored name is
                // exactly the entry the user tapped.
                prefs.edit().putString("originsystem", autoCompleteAdapterOriginSystem.getItem(position)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            autoCompleteAdapterOriginStation.clear();
            if (isAdded()) {
                actvOriginSystem.dismissDropDown();
            }
            ignoreTextChangeOrigin = true;
            serverBeingCalled = true;
            try {
                callServerStations.callServer(autoCompleteAdapterOriginSystem.getItem(position), false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isStationsReady = false;
        });
        actvOriginStation = view.findViewById(R.id.actvOriginStation);
        actvOriginStation.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        actvOriginStation.setAdapter(autoCompleteAdapterOriginStation);
        actvOriginStation.setThreshold(0);
        // The station is restored under the same conditions as the system, but without an ignore
        // flag, because the station field has no text watcher.
        if (MainActivity.backPressed || prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            actvOriginStation.setText(prefs.getString("originstation", null));
        }
        // Only a pick from the dropdown saves the station name; a station typed by hand is not
        // written to prefs.
        actvOriginStation.setOnItemClickListener((parent, view1, position, id) -> {
            try {
                prefs.edit().putString("originstation", autoCompleteAdapterOriginStation.getItem(position)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Touching the station field opens the full cached list at once. Returning false lets the
        // normal touch handling, such as focus and cursor placement, still run.
        actvOriginStation.setOnTouchListener((v, event) -> {
            if (isStationsReady)
                if (!actvOriginStation.isPopupShowing())
                    actvOriginStation.showDropDown();
            return false;
        });

        actvTargetSystem = view.findViewById(R.id.actvTargetSystem);
        actvTargetSystem.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        actvTargetSystem.setThreshold(0);
        actvTargetSystem.setAdapter(autoCompleteAdapterTargetSystem);
        // In loop mode the target names are never restored, so a hidden target field stays empty.
        if ((MainActivity.backPressed || prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) && !loopRoute) {
            ignoreTextChangeTarget = true;
            actvTargetSystem.setText(prefs.getString("targetsystem", null));
            hasSelectedTargetSystem = true;
        }
        // This mirrors the origin case: with no target system, the station names cached under
        // "acatarget" keys are removed from the target station adapter.
        if (TextUtils.isEmpty(actvTargetSystem.getText())) {
            ignoreTextChangeTarget = false;
            try {
                for (int i = 0; i < autoCompleteAdapterTargetStationCount; i++) {
                    autoCompleteAdapterTargetStation.remove(prefs.getString("acatarget" + i, ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        actvTargetSystem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Besides the origin-style reset, this hides the target searching label at
                    // once instead of waiting for showHideSearching.
                    if (TextUtils.isEmpty(actvTargetSystem.getText())) {

                        ignoreTextChangeTarget = false;
                        serverBeingCalled = false;
                        //clear both adapters
                        autoCompleteAdapterTargetSystem.clear();
                        arrayListAutoCompleteTargetSystems.clear();
                        hasSelectedTargetSystem = false;
                        actvTargetStation.setText(null);
                        textViewTargetSystemSearching.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isAdded() && getContext() != null) {
                    Log.d(LOG_TAG, "running shs afterTextChanged actvTargetSystem");
                    //setting visibility of serverTextViews for indication to the user that the server is being called -------------------
                    showHideSearching(actvTargetSystem, textViewTargetSystemSearching, arrayListAutoCompleteTargetSystems, hasSelectedTargetSystem);
                    //serverCall where there needs to be a new server call per text change
                    if (!ignoreTextChangeTarget) {
                        // Uses the same 2-character and one-request rule as the origin field, and
                        // shares serverBeingCalled with it, so an origin lookup in flight also
                        // holds back target lookups.
                        if (actvTargetSystem.getText().toString().length() >= 2) {
                            if (!serverBeingCalled) {
                                serverBeingCalled = true;
                                callServerSystems.callServer(actvTargetSystem.getText().toString(), true);
                            }
                        }
                    }
                }
            }
        });
        // This mirrors the origin pick, but it does not raise ignoreTextChangeTarget or
        // serverBeingCalled; the station request is made with the target flag set to true.
        actvTargetSystem.setOnItemClickListener((parent, view13, position, id) -> {
            //set textvisibilities and make sure the textview only shows when there is no dropdown visible
            hasSelectedTargetSystem = true;
            Log.d(LOG_TAG, "running shs onItemClicked actvTargetSystem");
            if (isAdded() && getContext() != null) {
                showHideSearching(actvTargetSystem, textViewTargetSystemSearching, arrayListAutoCompleteTargetSystems, hasSelectedTargetSystem);
            }
            try {
                prefs.edit().putString("targetsystem", autoCompleteAdapterTargetSystem.getItem(position)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            autoCompleteAdapterTargetStation.clear();
            if (isAdded()) {
                actvTargetSystem.dismissDropDown();
            }
            callServerStations.callServer(autoCompleteAdapterTargetSystem.getItem(position), true, true);
            isStationsReady = false;
        });
        actvTargetStation = view.findViewById(R.id.actvTargetStation);
        actvTargetStation.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        actvTargetStation.setAdapter(autoCompleteAdapterTargetStation);
        actvTargetStation.setThreshold(0);
        // The loop-mode check keeps the target station empty, just as it does for the target
        // system.
        if ((MainActivity.backPressed || prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) && !loopRoute) {
            actvTargetStation.setText(prefs.getString("targetstation", null));
        }
        actvTargetStation.setOnItemClickListener((parent, view14, position, id) -> {
            try {
                prefs.edit().putString("targetstation", autoCompleteAdapterTargetStation.getItem(position)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // This behaves like the origin station touch listener and shares the same isStationsReady
        // flag.
        actvTargetStation.setOnTouchListener((v, event) -> {
            if (isStationsReady)
                if (!actvTargetStation.isPopupShowing())
                    actvTargetStation.showDropDown();
            return false;
        });

        //credits
        editTextCredits = view.findViewById(R.id.editTextCredits);
        // A stored limit of 0 or less is shown as the none text instead of a number. That text
        // does not parse, so goGetEm then sends 0. The text is set before the watcher is attached,
        // so showing it does not write anything back.
        int creditLimit = prefs.getInt(utils.getTAG_PREFSSETTINGSCREDITLIMIT(), 0);
        String creditLimitString;
        if (creditLimit <= 0) {
            creditLimitString = getResources().getString(R.string.nonetext);
        } else {
            creditLimitString = creditLimit + "";
        }
        editTextCredits.setText(creditLimitString);
        editTextCredits.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows an error and leaves the stored value as it was; a valid
                // integer is stored; any other text stores 0. Example: typing "12a" stores 0.
                try {
                    String creditLimit = editTextCredits.getText().toString();
                    if (TextUtils.isEmpty(creditLimit)) {
                        editTextCredits.setError(getResources().getString(R.string.emptyfield));
                    } else {
                        int intTemp;
                        try {
                            intTemp = Integer.parseInt(creditLimit);
                            prefs.edit().putInt(utils.getTAG_PREFSSETTINGSCREDITLIMIT(), intTemp).apply();
                        } catch (NumberFormatException e) {
                            prefs.edit().putInt(utils.getTAG_PREFSSETTINGSCREDITLIMIT(), 0).apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //max jump distance
        editTextMaxJumpDistance = view.findViewById(R.id.editTextMaxJumpDistance);
        // The default is 40 when nothing has been stored, and 40 is also what gets stored when the
        // text does not parse.
        String maxJumpDistance = prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), 40) + "";
        editTextMaxJumpDistance.setText(maxJumpDistance);
        editTextMaxJumpDistance.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String maxJumpDistance = editTextMaxJumpDistance.getText().toString();
                    if (TextUtils.isEmpty(maxJumpDistance)) {
                        editTextMaxJumpDistance.setError(getResources().getString(R.string.emptyfield));
                    } else {
                        int intTemp;
                        try {
                            intTemp = Integer.parseInt(maxJumpDistance);
                            prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), intTemp).apply();
                        } catch (NumberFormatException e) {
                            prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), 40).apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //max dfs
        editTextMaxDfs = view.findViewById(R.id.editTextMaxDfs);
        // The default is 1000, and 1000 is also stored when the text does not parse.
        String maxDfs = prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDFS(), 1000) + "";
        editTextMaxDfs.setText(maxDfs);
        editTextMaxDfs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {

                    String maxDfs = editTextMaxDfs.getText().toString();
                    if (TextUtils.isEmpty(maxDfs)) {
                        editTextMaxDfs.setError(getResources().getString(R.string.emptyfield));
                    } else {
                        int intTemp;
                        try {
                            intTemp = Integer.parseInt(maxDfs);
                            prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDFS(), intTemp).apply();
                        } catch (NumberFormatException e) {
                            prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMAXDFS(), 1000).apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //mlps
        spinnerMlps = view.findViewById(R.id.spinnerMlps);
        // The selection is saved and restored as a position index into R.array.mlps, so reordering
        // that array changes which option a saved value selects. On submit, the chosen text is
        // converted through the parallel mlpsenglish array.
        ArrayAdapter<CharSequence> spinnerMlpsAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.mlps, R.layout.spinner_item);
        spinnerMlpsAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        spinnerMlps.setAdapter(spinnerMlpsAdapter);
        spinnerMlps.setSelection(prefs.getInt(utils.getTAG_PREFSSETTINGSMLPS(), 0));
        spinnerMlps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMLPS(), position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //is planetary
        final CheckBox checkBoxIsPlanetary = view.findViewById(R.id.checkBoxIsPlanetary);
        // The checkbox state is mirrored into the 0/1 field both at setup and on every change, so
        // the value submitted always matches what the box shows.
        boolean isPlanetaryChecked = prefs.getBoolean("isplanetary", false);
        if (isPlanetaryChecked) {
            is_planetary = 1;
        } else {
            is_planetary = 0;
        }
        checkBoxIsPlanetary.setChecked(isPlanetaryChecked);
        checkBoxIsPlanetary.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Setting the same checked state again does not call this listener a second time,
            // because CompoundButton only notifies on an actual change.
            checkBoxIsPlanetary.setChecked(isChecked);
            prefs.edit().putBoolean("isplanetary", isChecked).apply();
            if (isChecked) {
                is_planetary = 1;
            } else {
                is_planetary = 0;
            }
        });

        //commodity
        arrayListAutoCompleteCommodities = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.commoditiesListNew)));
        autoCompleteAdapterCommodities = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, arrayListAutoCompleteCommodities);
        autoCompleteAdapterCommodities.setNotifyOnChange(true);
        autoCompleteAdapterCommodities.setDropDownViewResource(R.layout.spinner_item_dropdown);
        actvCommodity = view.findViewById(R.id.actvCommodity);
        actvCommodity.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        actvCommodity.setThreshold(2);
        actvCommodity.setAdapter(autoCompleteAdapterCommodities);
        // Restored the way the names are, such as a search run again from the history.
        if (MainActivity.backPressed || prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            ignoreTextChangeCommodity = true;
            actvCommodity.setText(prefs.getString(utils.getTAG_PREFSSUBMITCOMMODITY(), null));
            hasSelectedCommodity = true;
        }
        if (TextUtils.isEmpty(actvCommodity.getText())) {
            ignoreTextChangeCommodity = false;
        }
        actvCommodity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field clears the current list, resets the ignore flag and drops the
                // selection, so typing after a clear is treated as a fresh entry.
                if (TextUtils.isEmpty(actvCommodity.getText())) {
                    ignoreTextChangeCommodity = false;
                    arrayListAutoCompleteCommodities.clear();
                    hasSelectedCommodity = false;
                }
                try {
                    if (!ignoreTextChangeCommodity && isAdded()) {
                        // With 3 or more characters and no ignore flag, the dropdown is forced
                        // open if it is not already showing.
                        if (actvCommodity.getText().toString().length() >= 3) {
                            if (!actvCommodity.isPopupShowing()) {
                                actvCommodity.showDropDown();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isAdded() && getContext() != null) {
                    Log.d(LOG_TAG, "running shs afterTextChanged actvCommodity");
                    showHideSearching(actvCommodity, textViewCommoditySearching, arrayListAutoCompleteCommodities, hasSelectedCommodity);
                    // When the field empties, the adapter is rebuilt from commoditiesListNew, and
                    // the field now refers to a fresh list built from the resource.
                    if (TextUtils.isEmpty(actvCommodity.getText())) {
                        changedLanguageAdapters = false;
                        autoCompleteAdapterCommodities.clear();
                        Log.d(LOG_TAG, "Clearing adapterCommodities");
                        arrayListAutoCompleteCommodities = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.commoditiesListNew)));
                        autoCompleteAdapterCommodities.addAll(arrayListAutoCompleteCommodities);
                        autoCompleteAdapterCommodities.notifyDataSetChanged();
                    } else {
                        Log.d(LOG_TAG, Locale.getDefault().getLanguage());
                        // On the first non-empty change, unless the device language is Russian or
                        // German, the adapter is swapped to the English filter list. The flag
                        // keeps later keystrokes from rebuilding it. Example: with language "en",
                        // typing "go" swaps the list once, and typing "gol" keeps it.
                        if (!changedLanguageAdapters) {
                            if (!Locale.getDefault().getLanguage().equals("ru") && !Locale.getDefault().getLanguage().equals("de")) {
                                autoCompleteAdapterCommodities.clear();
                                arrayListAutoCompleteCommodities = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.commoditiesListForFilterEnglish)));
                                autoCompleteAdapterCommodities.addAll(arrayListAutoCompleteCommodities);
                                autoCompleteAdapterCommodities.notifyDataSetChanged();
                                Log.d(LOG_TAG, "keyboard is in english so change adapter" + arrayListAutoCompleteCommodities.size());
                                changedLanguageAdapters = true;
                            }
                        }
                    }
                }
            }
        });
        // A pick stores the commodity and raises the ignore flag, so further edits do not force
        // the dropdown open, and hides the keyboard.
        actvCommodity.setOnItemClickListener((parent, view15, position, id) -> {
            hasSelectedCommodity = true;
            Log.d(LOG_TAG, "running shs onItemClick actvCommodity");
            if (isAdded() && getContext() != null) {
                showHideSearching(actvCommodity, textViewCommoditySearching, arrayListAutoCompleteCommodities, hasSelectedCommodity);
            }
            try {
                prefs.edit().putString(utils.getTAG_PREFSSUBMITCOMMODITY(), autoCompleteAdapterCommodities.getItem(position)).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ignoreTextChangeCommodity = true;
            utils.hideKeyboard(getView());
        });
        //cargo capacity
        editTextCargoCapacity = view.findViewById(R.id.editTextCargoCapacity);
        // Cargo capacity uses the same pattern as credits: a value of 0 or less is shown as the
        // none text, and text that does not parse stores 0.
        int cargoCapacity = prefs.getInt(utils.getTAG_PREFSSETTINGSCARGOCAPACITY(), 0);
        String cargoCapacityString;
        if (cargoCapacity <= 0) {
            cargoCapacityString = getResources().getString(R.string.nonetext);
        } else {
            cargoCapacityString = cargoCapacity + "";
        }
        editTextCargoCapacity.setText(cargoCapacityString);
        editTextCargoCapacity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String cargoCapacity = editTextCargoCapacity.getText().toString();
                    if (TextUtils.isEmpty(cargoCapacity)) {
                        editTextCargoCapacity.setError(getResources().getString(R.string.emptyfield));
                    } else {
                        int intTemp;
                        try {
                            intTemp = Integer.parseInt(cargoCapacity);
                            prefs.edit().putInt(utils.getTAG_PREFSSETTINGSCARGOCAPACITY(), intTemp).apply();
                        } catch (NumberFormatException e) {
                            prefs.edit().putInt(utils.getTAG_PREFSSETTINGSCARGOCAPACITY(), 0).apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //max price age
        editTextMaxPriceAge = view.findViewById(R.id.editTextMaxPriceAge);
        // The default is 1 when nothing has been stored, but text that does not parse stores 0,
        // while goGetEm falls back to 1 for the same text.
        editTextMaxPriceAge.setText(prefs.getInt(utils.getTAG_PREFSMAXPRICEAGE(), 1) + "");
        editTextMaxPriceAge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String maxPriceAge = editTextMaxPriceAge.getText().toString();
                    if (TextUtils.isEmpty(maxPriceAge)) {
                        editTextMaxPriceAge.setError(getResources().getString(R.string.emptyfield));
                    } else {
                        int intTemp;
                        try {
                            intTemp = Integer.parseInt(maxPriceAge);
                            prefs.edit().putInt(utils.getTAG_PREFSMAXPRICEAGE(), intTemp).apply();
                        } catch (NumberFormatException e) {
                            prefs.edit().putInt(utils.getTAG_PREFSMAXPRICEAGE(), 0).apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //min supply
        editTextMinSupply = view.findViewById(R.id.editTextMinSupply);
        // minSupply is seeded from prefs here, so a submit without edits sends the stored value,
        // even when the field shows the none text.
        minSupply = prefs.getInt(utils.getTAG_PREFSSETTINGSMINSUPPLY(), 0);
        String minSupplyString;
        if (minSupply <= 0) {
            minSupplyString = getResources().getString(R.string.nonetext);
        } else {
            minSupplyString = minSupply + "";
        }
        editTextMinSupply.setText(minSupplyString);
        editTextMinSupply.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String minSupplyText = editTextMinSupply.getText().toString();
                    if (TextUtils.isEmpty(minSupplyText)) {
                        editTextMinSupply.setError(getResources().getString(R.string.emptyfield));
                    } else {
                        int intTemp;
                        try {
                            intTemp = Integer.parseInt(minSupplyText);
                            // The field changes only on a valid parse; when the text does not
                            // parse, the pref becomes 0 but minSupply keeps its previous value.
                            minSupply = intTemp;
                            prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMINSUPPLY(), intTemp).apply();
                        } catch (NumberFormatException e) {
                            prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMINSUPPLY(), 0).apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //min demand
        editTextMinDemand = view.findViewById(R.id.editTextMinDemand);
        minDemand = prefs.getInt(utils.getTAG_PREFSSETTINGSMINDEMAND(), 0);
        String minDemandString;
        if (minDemand <= 0) {
            minDemandString = getResources().getString(R.string.nonetext);
        } else {
            minDemandString = minDemand + "";
        }
        editTextMinDemand.setText(minDemandString);
        editTextMinDemand.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String minDemandText = editTextMinDemand.getText().toString();
                    if (TextUtils.isEmpty(minDemandText)) {
                        editTextMinDemand.setError(getResources().getString(R.string.emptyfield));
                    } else {
                        int intTemp;
                        try {
                            intTemp = Integer.parseInt(minDemandText);
                            // Same rule as minSupply: minDemand changes only on a valid parse,
                            // while text that does not parse sets the pref to 0.
                            minDemand = intTemp;
                            prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMINDEMAND(), intTemp).apply();
                        } catch (NumberFormatException e) {
                            prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMINDEMAND(), 0).apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //exclude commodity
        final String[] commodities = getResources().getStringArray(R.array.commoditiesListForFilter);
        MultiSelectionSpinner spinnerExcludeCommodity = view.findViewById(R.id.spinnerExcludeCommodity);
        ArrayList<Integer> receivedIntegersExc = new ArrayList<>();
        if (!TextUtils.isEmpty(prefs.getString(utils.getTAG_PREFSEXCLUDEDCOMMODITIES(), ""))) {
            String tempString = prefs.getString(utils.getTAG_PREFSEXCLUDEDCOMMODITIES(), "");
            String modifiedTempString = tempString.replace("[", "");
            modifiedTempString = modifiedTempString.replace("]", "");
            modifiedTempString = modifiedTempString.replace(" ", "");
            String[] tempArray = modifiedTempString.split(",");
            // Indexing the first element is safe, because String.split always returns at least one
            // element for a non-empty input.
            Log.d(LOG_TAG, "indices: " + tempArray[0]);
            try {
                for (String item : tempArray) {
                    receivedIntegersExc.add(Integer.parseInt(item));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        int[] resultIndicesExc = convertIntegers(receivedIntegersExc);
        spinnerExcludeCommodity.setTitle(getResources().getString(R.string.excludecommodities));
        spinnerExcludeCommodity.setItems(commodities);
        spinnerExcludeCommodity.setSelection(resultIndicesExc);
        // Two forms are stored: the index list restores the spinner selection here, and the string
        // list is what goGetEm reads and submits.
        spinnerExcludeCommodity.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedIndices(List<Integer> indices) {
                //shared pref it
                prefs.edit().putString(utils.getTAG_PREFSEXCLUDEDCOMMODITIES(), indices.toString()).apply();
                Log.d(LOG_TAG, "listened OnMultiple");
            }

            @Override
            public void selectedStrings(List<String> strings) {
                prefs.edit().putString(utils.getTAG_PREFSEXCLUDEDCOMMODITIESSTRING(), strings.toString()).apply();
            }
        });
        ImageButton imageButtonClearExcludeCommodity = view.findViewById(R.id.imageButtonClearExcludeCommodity);
        // Writing "" to both keys means the next setup skips parsing, and goGetEm sends an empty
        // filter.
        imageButtonClearExcludeCommodity.setOnClickListener(v -> {
            spinnerExcludeCommodity.setSelection(new int[0]);
            prefs.edit().putString(utils.getTAG_PREFSEXCLUDEDCOMMODITIES(), "").apply();
            prefs.edit().putString(utils.getTAG_PREFSEXCLUDEDCOMMODITIESSTRING(), "").apply();
            spinnerExcludeCommodity.requestFocus();
        });
        //government
        final String[] governments = getResources().getStringArray(R.array.governments);
        MultiSelectionSpinner spinnerGovernment = view.findViewById(R.id.spinnerGovernment);
        ArrayList<Integer> receivedIntegersGov = new ArrayList<>();
        if (!TextUtils.isEmpty(prefs.getString(utils.getTAG_PREFSGOVERNMENT(), ""))) {
            String tempString = prefs.getString(utils.getTAG_PREFSGOVERNMENT(), "");
            String modifiedTempString = tempString.replace("[", "");
            modifiedTempString = modifiedTempString.replace("]", "");
            modifiedTempString = modifiedTempString.replace(" ", "");
            String[] tempArray = modifiedTempString.split(",");
            Log.d(LOG_TAG, tempArray[0]);
            try {
                for (String item : tempArray) {
                    receivedIntegersGov.add(Integer.parseInt(item));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        int[] resultIndicesGov = convertIntegers(receivedIntegersGov);
        spinnerGovernment.setTitle(getResources().getString(R.string.government));
        spinnerGovernment.setItems(governments);
        spinnerGovernment.setSelection(resultIndicesGov);
        spinnerGovernment.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedIndices(List<Integer> indices) {
                //shared pref it
                prefs.edit().putString(utils.getTAG_PREFSGOVERNMENT(), indices.toString()).apply();
            }

            @Override
            public void selectedStrings(List<String> strings) {
                //shared pref it
                prefs.edit().putString(utils.getTAG_PREFSGOVERNMENTSTRINGS(), strings.toString()).apply();
            }
        });
        ImageButton imageButtonClearGovernment = view.findViewById(R.id.imageButtonClearGovernment);
        imageButtonClearGovernment.setOnClickListener(v -> {
            spinnerGovernment.setSelection(new int[0]);
            prefs.edit().putString(utils.getTAG_PREFSGOVERNMENT(), "").apply();
            prefs.edit().putString(utils.getTAG_PREFSGOVERNMENTSTRINGS(), "").apply();
            spinnerGovernment.requestFocus();
        });
        //allegiance
        final String[] allegiances = getResources().getStringArray(R.array.allegiances);
        MultiSelectionSpinner spinnerAllegiance = view.findViewById(R.id.spinnerAllegiance);
        ArrayList<Integer> receivedIntegersAll = new ArrayList<>();
        if (!TextUtils.isEmpty(prefs.getString(utils.getTAG_PREFSALLEGIANCE(), ""))) {
            String tempString = prefs.getString(utils.getTAG_PREFSALLEGIANCE(), "");
            String modifiedTempString = tempString.replace("[", "");
            modifiedTempString = modifiedTempString.replace("]", "");
            modifiedTempString = modifiedTempString.replace(" ", "");
            String[] tempArray = modifiedTempString.split(",");
            Log.d(LOG_TAG, tempArray[0]);
            try {
                for (String item : tempArray) {
                    receivedIntegersAll.add(Integer.parseInt(item));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        int[] resultIndicesAll = convertIntegers(receivedIntegersAll);
        spinnerAllegiance.setTitle(getResources().getString(R.string.allegiance));
        spinnerAllegiance.setItems(allegiances);
        spinnerAllegiance.setSelection(resultIndicesAll);
        spinnerAllegiance.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedIndices(List<Integer> indices) {
                //shared pref it
                prefs.edit().putString(utils.getTAG_PREFSALLEGIANCE(), indices.toString()).apply();
            }

            @Override
            public void selectedStrings(List<String> strings) {
                //shared pref it
                prefs.edit().putString(utils.getTAG_PREFSALLEGIANCESTRINGS(), strings.toString()).apply();
            }
        });
        ImageButton imageButtonClearAllegiance = view.findViewById(R.id.imageButtonClearAllegiance);
        imageButtonClearAllegiance.setOnClickListener(v -> {
            spinnerAllegiance.setSelection(new int[0]);
            prefs.edit().putString(utils.getTAG_PREFSALLEGIANCE(), "").apply();
            prefs.edit().putString(utils.getTAG_PREFSALLEGIANCESTRINGS(), "").apply();
            spinnerAllegiance.requestFocus();
        });
        //states
        final String[] states = getResources().getStringArray(R.array.states);
        MultiSelectionSpinner spinnerStates = view.findViewById(R.id.spinnerStates);
        ArrayList<Integer> receivedIntegersSta = new ArrayList<>();
        if (!TextUtils.isEmpty(prefs.getString(utils.getTAG_PREFSSTATES(), ""))) {
            String tempString = prefs.getString(utils.getTAG_PREFSSTATES(), "");
            String modifiedTempString = tempString.replace("[", "");
            modifiedTempString = modifiedTempString.replace("]", "");
            modifiedTempString = modifiedTempString.replace(" ", "");
            String[] tempArray = modifiedTempString.split(",");
            try {
                for (String item : tempArray) {
                    receivedIntegersSta.add(Integer.parseInt(item));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        int[] resultIndicesSta = convertIntegers(receivedIntegersSta);
        spinnerStates.setTitle(getResources().getString(R.string.state));
        spinnerStates.setItems(states);
        spinnerStates.setSelection(resultIndicesSta);
        spinnerStates.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedIndices(List<Integer> indices) {
                //shared pref it
                prefs.edit().putString(utils.getTAG_PREFSSTATES(), indices.toString()).apply();
            }

            @Override
            public void selectedStrings(List<String> strings) {
                //shared pref it
                prefs.edit().putString(utils.getTAG_PREFSSTATESTRINGS(), strings.toString()).apply();
            }
        });

        ImageButton imageButtonClearStates = view.findViewById(R.id.imageButtonClearStates);
        imageButtonClearStates.setOnClickListener(v -> {
            spinnerStates.setSelection(new int[0]);
            prefs.edit().putString(utils.getTAG_PREFSSTATES(), "").apply();
            prefs.edit().putString(utils.getTAG_PREFSSTATESTRINGS(), "").apply();
            spinnerStates.requestFocus();
        });
        //needs permit
        CheckBox checkBoxNeedsPermit = view.findViewById(R.id.checkBoxNeedsPermit);
        // This checkbox defaults to checked, so no_permit_systems is 1 until the user unchecks it.
        boolean isNoPermitChecked = prefs.getBoolean("nopermitsystems", true);
        if (isNoPermitChecked) {
            no_permit_systems = 1;
        } else {
            no_permit_systems = 0;
        }
        checkBoxNeedsPermit.setChecked(isNoPermitChecked);
        checkBoxNeedsPermit.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkBoxNeedsPermit.setChecked(isChecked);
            prefs.edit().putBoolean("nopermitsystems", isChecked).apply();
            if (isChecked) {
                no_permit_systems = 1;
            } else {
                no_permit_systems = 0;
            }
        });
        //include fleet carriers
        CheckBox checkBoxIncludeFleetCarriers = view.findViewById(R.id.checkBoxIncludeFleetCarriers);
        // Fleet carriers default to excluded, so the field is 0 when nothing has been stored.
        boolean isIncludeFleetCarriersChecked = prefs.getBoolean("includeFleetCarriers", false);
        if (isIncludeFleetCarriersChecked) {
            include_fleet_carriers = 1;
        } else {
            include_fleet_carriers = 0;
        }
        checkBoxIncludeFleetCarriers.setChecked(isIncludeFleetCarriersChecked);
        checkBoxIncludeFleetCarriers.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkBoxIncludeFleetCarriers.setChecked(isChecked);
            prefs.edit().putBoolean("includeFleetCarriers", isChecked).apply();
            if (isChecked) {
                include_fleet_carriers = 1;
            } else {
                include_fleet_carriers = 0;
            }
        });
        //include odyssey settlements
        CheckBox checkBoxIncludeOdysseySettlements = view.findViewById(R.id.checkBoxIncludeOdysseySettlements);
        // Odyssey settlements default to included, which matches the field's initial value of 1.
        boolean includeOdysseySettlementsChecked = prefs.getBoolean("includeOdysseySettlements", true);
        if (includeOdysseySettlementsChecked) {
            include_odyssey_settlements = 1;
        } else {
            include_odyssey_settlements = 0;
        }
        checkBoxIncludeOdysseySettlements.setChecked(includeOdysseySettlementsChecked);
        checkBoxIncludeOdysseySettlements.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkBoxIncludeOdysseySettlements.setChecked(isChecked);
            prefs.edit().putBoolean("includeOdysseySettlements", isChecked).apply();
            if (isChecked) {
                include_odyssey_settlements = 1;
            } else {
                include_odyssey_settlements = 0;
            }
        });


        //font change
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            Typeface rifficFreeBold = utils.getTypeface();
            textViewTitle.setTypeface(rifficFreeBold);
            textViewOriginSystem.setTypeface(rifficFreeBold);
            textViewOriginStation.setTypeface(rifficFreeBold);
            textViewTargetSystem.setTypeface(rifficFreeBold);
            textViewTargetStation.setTypeface(rifficFreeBold);
            textViewCredits.setTypeface(rifficFreeBold);
            textViewMaxJumpDistance.setTypeface(rifficFreeBold);
            textViewMlps.setTypeface(rifficFreeBold);
            textViewMaxDfs.setTypeface(rifficFreeBold);
            textViewLY.setTypeface(rifficFreeBold);
            textViewLS.setTypeface(rifficFreeBold);
            textViewCR.setTypeface(rifficFreeBold);
            textViewOrigin.setTypeface(rifficFreeBold);
            textViewTarget.setTypeface(rifficFreeBold);
            textViewOther.setTypeface(rifficFreeBold);
            textViewIsPlanetary.setTypeface(rifficFreeBold);
            textViewIncludeOdysseySettlements.setTypeface(rifficFreeBold);
            textViewCommodity.setTypeface(rifficFreeBold);
            textViewCargoCapacity.setTypeface(rifficFreeBold);
            textViewMaxPriceAge.setTypeface(rifficFreeBold);
            textViewDays.setTypeface(rifficFreeBold);
            textViewTons.setTypeface(rifficFreeBold);

            textViewExcludeCommodity.setTypeface(rifficFreeBold);
            textViewGovernment.setTypeface(rifficFreeBold);
            textViewAllegiance.setTypeface(rifficFreeBold);
            textViewStates.setTypeface(rifficFreeBold);
            textViewNeedsPermit.setTypeface(rifficFreeBold);
            textViewMinSupply.setTypeface(rifficFreeBold);
            textViewTons2.setTypeface(rifficFreeBold);
            textViewMinDemand.setTypeface(rifficFreeBold);
            textViewTons3.setTypeface(rifficFreeBold);
            textViewIncludeFleetCarriers.setTypeface(rifficFreeBold);

            actvOriginSystem.setTypeface(rifficFreeBold);
            actvOriginStation.setTypeface(rifficFreeBold);
            actvTargetSystem.setTypeface(rifficFreeBold);
            actvTargetStation.setTypeface(rifficFreeBold);
            editTextCredits.setTypeface(rifficFreeBold);
            editTextMaxJumpDistance.setTypeface(rifficFreeBold);
            editTextMaxDfs.setTypeface(rifficFreeBold);
            editTextMaxPriceAge.setTypeface(rifficFreeBold);
            actvCommodity.setTypeface(rifficFreeBold);
            editTextCargoCapacity.setTypeface(rifficFreeBold);
            editTextMinSupply.setTypeface(rifficFreeBold);
            editTextMinDemand.setTypeface(rifficFreeBold);
        }
        return view;
    }

    /**
     * The origin branch clears the adapter and reloads it whenever a count is cached. The target
     * branch only fills an adapter that is empty. Example: on resume after the target stations
     * have loaded, the origin list is rebuilt from prefs and the target list is left as it is.
     * Missing keys add "" entries.
     */
    private void getStationDropDownData(boolean isOrigin) {
        if (isOrigin) {
            int autoCompleteAdapterOriginStationCount = prefs.getInt("acaorigincount", 0);
            if (autoCompleteAdapterOriginStationCount != 0) {
                autoCompleteAdapterOriginStation.clear();
                for (int i = 0; i < autoCompleteAdapterOriginStationCount; i++) {
                    //get one string from prefs and add it to the adapter
                    autoCompleteAdapterOriginStation.add(prefs.getString("acaorigin" + i, ""));
                }
            }
        } else {
            int autoCompleteAdapterTargetStationCount = prefs.getInt("acatargetcount", 0);
            if (autoCompleteAdapterTargetStation.getCount() == 0 && autoCompleteAdapterTargetStationCount != 0) {
                for (int i = 0; i < autoCompleteAdapterTargetStationCount; i++) {
                    //get one string from prefs and add it to the adapter
                    autoCompleteAdapterTargetStation.add(prefs.getString("acatarget" + i, ""));
                }
            }
        }

    }

    /**
     * The host must implement OnFragmentInteractionListener; if it does not, the
     * ClassCastException is rethrown with a readable message, so the attach fails immediately
     * instead of at submit.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        setHasOptionsMenu(true);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * A response of exactly "-1" is ignored. Otherwise the JSON is parsed on the calling thread,
     * and both the adapter and its list are replaced with upper-cased "system_names" from the
     * "export" object. Re-filtering with the current text refreshes the open dropdown.
     * Locale.ENGLISH keeps upper-casing independent of the device locale. requireActivity throws
     * when detached, and the outer catch absorbs that.
     */
    void updateFromServerSystems(String dataArray, boolean target) {

        if (!dataArray.equals("-1")) {
            try {
                JSONObject originalJSONObject = new JSONObject(dataArray);
                final JSONObject jsonObject = originalJSONObject.getJSONObject("export");

                requireActivity().runOnUiThread(() -> {

                    try {
                        JSONArray dataArray1 = jsonObject.getJSONArray("system_names");
                        Log.d(LOG_TAG, dataArray1.toString());

                        if (target) {
                            autoCompleteAdapterTargetSystem.clear();
                            arrayListAutoCompleteTargetSystems.clear();
                            for (int i = 0; i < dataArray1.length(); i++) {
                                autoCompleteAdapterTargetSystem.add(dataArray1.get(i).toString().toUpperCase(Locale.ENGLISH));
                                arrayListAutoCompleteTargetSystems.add(dataArray1.get(i).toString().toUpperCase(Locale.ENGLISH));
                            }
                            autoCompleteAdapterTargetSystem.getFilter().filter(actvTargetSystem.getText());

                        } else {
                            autoCompleteAdapterOriginSystem.clear();
                            arrayListAutoCompleteOriginSystems.clear();
                            for (int i = 0; i < dataArray1.length(); i++) {
                                autoCompleteAdapterOriginSystem.add(dataArray1.get(i).toString().toUpperCase(Locale.ENGLISH));
                                arrayListAutoCompleteOriginSystems.add(dataArray1.get(i).toString().toUpperCase(Locale.ENGLISH));
                            }
                            autoCompleteAdapterOriginSystem.getFilter().filter(actvOriginSystem.getText());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Besides refilling the adapter, each name is cached under "acatarget" or "acaorigin" plus its
     * index, with the count stored afterwards, so getStationDropDownData can rebuild the list
     * later. Example: two names write keys 0 and 1 with a count of 2. Passing the field as the
     * FilterListener lets AutoCompleteTextView update its dropdown when filtering finishes.
     * serverBeingCalled is reset even for a "-1" response.
     */
    void updateFromServerStations(String dataArray, boolean target) {
        if (!dataArray.equals("-1")) {
            try {
                JSONObject originalJSONObject = new JSONObject(dataArray);
                final JSONObject jsonObject = originalJSONObject.getJSONObject("export");

                requireActivity().runOnUiThread(() -> {
                    try {
                        JSONArray dataArray1 = jsonObject.getJSONArray("station_names");
                        if (target) {
                            autoCompleteAdapterTargetStation.clear();
                            int i;
                            int j = 0;
                            for (i = 0; i < dataArray1.length(); i++) {
                                autoCompleteAdapterTargetStation.add(dataArray1.get(i).toString().toUpperCase(Locale.ENGLISH));
                                prefs.edit().putString("acatarget" + i, dataArray1.get(i).toString().toUpperCase(Locale.ENGLISH)).apply();
                                j++;
                            }
                            prefs.edit().putInt("acatargetcount", j).apply();
                            autoCompleteAdapterTargetStation.getFilter().filter(actvTargetStation.getText(), actvTargetStation);
                        } else {
                            autoCompleteAdapterOriginStation.clear();
                            int i;
                            int j = 0;
                            for (i = 0; i < dataArray1.length(); i++) {
                                autoCompleteAdapterOriginStation.add(dataArray1.get(i).toString().toUpperCase(Locale.ENGLISH));
                                prefs.edit().putString("acaorigin" + i, dataArray1.get(i).toString().toUpperCase(Locale.ENGLISH)).apply();
                                j++;
                            }
                            prefs.edit().putInt("acaorigincount", j).apply();
                            autoCompleteAdapterOriginStation.getFilter().filter(actvOriginStation.getText(), actvOriginStation);
                        }
                        isStationsReady = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        serverBeingCalled = false;
    }

    /**
     * Replaces the commodity adapter's entries with the upper-cased "commodity_names" from the
     * "export" object. A response of "-1" leaves the list unchanged, but it still releases
     * serverBeingCalled.
     */
    void updateFromServerCommodities(String dataArray) {
        Log.d(LOG_TAG, dataArray);
        if (!dataArray.equals("-1")) {
            try {
                JSONObject originalJSONObject = new JSONObject(dataArray);
                final JSONObject jsonObject = originalJSONObject.getJSONObject("export");

                requireActivity().runOnUiThread(() -> {
                    try {
                        JSONArray dataArray1 = jsonObject.getJSONArray("commodity_names");
                        autoCompleteAdapterCommodities.clear();
                        for (int i = 0; i < dataArray1.length(); i++) {
                            autoCompleteAdapterCommodities.add(dataArray1.get(i).toString().toUpperCase(Locale.ENGLISH));
                        }
                        autoCompleteAdapterCommodities.notifyDataSetChanged();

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

    /**
     * Returns null when detached; the cast assumes the host is an AppCompatActivity.
     */
    private ActionBar getActionBar() {
        if (getActivity() != null)
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        else
            return null;
    }

    /**
     * Both station adapters are refilled from the prefs cache before super.onResume, so station
     * names loaded while the fragment was away appear when it resumes.
     */
    @Override
    public void onResume() {
        getStationDropDownData(true);
        getStationDropDownData(false);
        super.onResume();
    }

    /**
     * The literal "remembernames" key defaults to true, so system names are cleared only when that
     * setting is off. The commodity is always cleared. Clearing fires the text watchers, which
     * reset their ignore and selection flags, and the origin watcher also clears the origin
     * station.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "OnPause called");
        //clear the system names unless they should be remembered
        if (!prefs.getBoolean("remembernames", true)){
            actvOriginSystem.setText(null);
            actvTargetSystem.setText(null);
        }
        actvCommodity.setText(null);
    }

    /**
     * Every text value is trimmed, and the filters are read from their "strings" pref keys. A
     * number that does not parse becomes 0 for credits, distance and distance-from-star, and 1 for
     * price age. Example: credits showing the none text are sent as 0. The search is saved to
     * history before the listener is called.
     */
    private void goGetEm() {
        changedLanguageAdapters = false;
        String originSystem = actvOriginSystem.getText().toString().trim();
        String originStation = actvOriginStation.getText().toString().trim();
        String targetSystem = actvTargetSystem.getText().toString().trim();
        String targetStation = actvTargetStation.getText().toString().trim();
        String commodity = actvCommodity.getText().toString().trim();
        String excludedCommodities = prefs.getString(utils.getTAG_PREFSEXCLUDEDCOMMODITIESSTRING(), "");
        String governments = prefs.getString(utils.getTAG_PREFSGOVERNMENTSTRINGS(), "");
        String allegiances = prefs.getString(utils.getTAG_PREFSALLEGIANCESTRINGS(), "");
        String states = prefs.getString(utils.getTAG_PREFSSTATESTRINGS(), "");
        int intCredits, intMaxDistance, int_maxDfs, int_maxPriceAge;
        try {
            intCredits = Integer.parseInt(editTextCredits.getText().toString());
        } catch (NumberFormatException e) {
            intCredits = 0;
            e.printStackTrace();
        }
        try {
            intMaxDistance = Integer.parseInt(editTextMaxJumpDistance.getText().toString());
        } catch (NumberFormatException e) {
            intMaxDistance = 0;
            e.printStackTrace();
        }
        // The localized spinner text is translated through the parallel mlps and mlpsenglish
        // arrays, so the listener always receives the English option.
        String mlpsEnglish = utils.getEnglishString(Locale.getDefault().getLanguage(), getResources().getStringArray(R.array.mlps),
                getResources().getStringArray(R.array.mlpsenglish), spinnerMlps.getSelectedItem().toString());
        try {
            int_maxDfs = Integer.parseInt(editTextMaxDfs.getText().toString());
        } catch (NumberFormatException e) {
            int_maxDfs = 0;
            e.printStackTrace();
        }
        try {
            int_maxPriceAge = Integer.parseInt(editTextMaxPriceAge.getText().toString());
        } catch (NumberFormatException e) {
            int_maxPriceAge = 1;
            e.printStackTrace();
        }
        //save item to the search history
        saveSearchHistory(originSystem, originStation, targetSystem, targetStation, commodity);
        mListener.onFragmentInteractionCalculateRoutesSubmit(originSystem, originStation, targetSystem, targetStation,
                intCredits, intMaxDistance, mlpsEnglish, int_maxDfs, is_planetary, loopRoute, multihopRoute,
                commodity, excludedCommodities, governments, allegiances, states, no_permit_systems, include_fleet_carriers, include_odyssey_settlements, int_maxPriceAge, minSupply, minDemand);
    }

    /**
     * Searches are keyed by origin system, origin station and a notes string joined with "|".
     * Example: target "A", station "B", commodity "C" give "A|B|C". A matching row means nothing
     * is saved. A null lookup result also saves nothing. With 500 or more rows, the row with the
     * smallest ID is deleted before the new one is added.
     */
    private void saveSearchHistory(String systemName, String stationName, String targetSystem, String targetStation, String commodity) {
        utils.hideKeyboard(getView());
        String notesString = targetSystem + "|" + targetStation + "|" + commodity;
        Log.d(LOG_TAG, notesString);
        MySQLiteHelperNotes databaseHelper = new MySQLiteHelperNotes(getContext());

        List<DBItemsNotes> existingItem = databaseHelper.getExistingItem(systemName, stationName, notesString);
        if (existingItem != null) {
            if (existingItem.size() > 0) {
                //this search has already been saved
                return;
            } else {
                int itemCount = databaseHelper.getItemCount();
                if (itemCount >= 500) {
                    DBItemsNotes itemWithMinID = databaseHelper.getItemWithMinID(TABLE_SEARCHHISTORY);
                    databaseHelper.deleteItem(itemWithMinID, TABLE_SEARCHHISTORY);
                    Log.d(LOG_TAG, "item deleted");
                }
                DBItemsNotes dbItems = new DBItemsNotes();
                dbItems.setDateCreated(System.currentTimeMillis());
                dbItems.setDateModified(System.currentTimeMillis());
                dbItems.setSystemName(systemName);
                dbItems.setStationName(stationName);
                dbItems.setNotes(notesString);
                //add item
                databaseHelper.addItem(dbItems, TABLE_SEARCHHISTORY);
            }
        }
    }

    /**
     * The title is upper-cased with Locale.ENGLISH and the custom TypefaceSpan covers the whole
     * string; nothing is shown when there is no action bar.
     */
    private void setTitle(String toolbarTitle) {
        SpannableString s = new SpannableString(toolbarTitle.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    /**
     * Clearing the menu drops items added by other fragments before menu_go is inflated. The title
     * is reset because this runs again whenever the menu is rebuilt.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        setTitle(title);
        inflater.inflate(R.menu.menu_go, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only the origin system and origin station are required; target and commodity may be empty.
     * The item is reported as handled even when the error dialog is shown instead of a submit.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save_item) {
            utils.hideKeyboard(getView());
            if (!TextUtils.isEmpty(actvOriginSystem.getText()) && !TextUtils.isEmpty(actvOriginStation.getText())) {
                goGetEm();
            } else {
                utils.doDialogBuilderError("", getResources().getString(R.string.missingfields), false, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Unboxes the parsed selection indices into the int array that
     * MultiSelectionSpinner.setSelection takes; an empty list gives an empty array, which selects
     * nothing.
     */
    private int[] convertIntegers(List<Integer> integers) {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next();
        }
        return ret;
    }

    /**
     * The check runs 300 ms later on the main looper, so it sees the popup state after the text
     * change and any filtering. Empty text hides the label and resets it to the searching text. An
     * open popup or a made selection hides the label. Otherwise the label is shown. Example: with
     * the list ["SOL", "SOLATI"], "SOLX" shows the no-matches text, while "SOL" shows the
     * searching text.
     */
    private void showHideSearching(AutoCompleteTextView actvThis, TextView textView, ArrayList<String> array, boolean booleanHasSelected) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("Handler", "Running Handler");
                 if (TextUtils.isEmpty(actvThis.getText())) {
                     try {
                         if (getActivity() != null) {
                            textView.setText(getActivity().getString(R.string.searching));
                         }
                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                    textView.setVisibility(View.GONE);

                Log.d(LOG_TAG, "setting visibility to GONE afterTextChanged");
            } else {
                if (actvThis.isPopupShowing()) {
                    textView.setVisibility(View.GONE);
                    Log.d(LOG_TAG, "setting visibility to GONE showHideSearching");
                } else {
                    if (booleanHasSelected) {
                        textView.setVisibility(View.GONE);
                        Log.d(LOG_TAG, "setting visibility to GONE showHideSearching");
                    } else  {
                        textView.setVisibility(View.VISIBLE);
                        Log.d(LOG_TAG, "setting visibility to VISIBLE showHideSearching");
                    }
                }
                // No matches is shown only when suggestions exist, the text is longer than 2
                // characters, and it is not exactly one entry; the comparison is case-sensitive
                // against the upper-cased names.
                if (array.size() > 0 && actvThis.getText().length() > 2 && !array.contains(actvThis.getText().toString())) {
                    try {
                        if (getActivity() != null) {
                            textView.setText(getActivity().getString(R.string.searchingnomatches));
                            Log.d(LOG_TAG, "setting no matches text in showHideSearching");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (getActivity() != null) {
                            textView.setText(getActivity().getString(R.string.searching));
                            Log.d(LOG_TAG, "setting searching text in showHideSearching at end");
                            Log.d(LOG_TAG, "Array List size is: " + array.size());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d(LOG_TAG, "aLACC length is " + arrayListAutoCompleteCommodities.size());
            Log.d(LOG_TAG, "acAdapCom length is " + autoCompleteAdapterCommodities.getCount());
            }
        }, 300);
    }

    /**
     * The host receives every search setting in one call: the ints carry the 0/1 checkbox flags
     * and numeric limits, while the filter strings are the stored List.toString forms of the
     * selected names, or "" when cleared.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionCalculateRoutesSubmit(String originSystem, String originStation, String targetSystem, String targetStation,
                                                        int credits, int maxJumpDistance, String mlps, int maxDfs, int isPlanetary, boolean loopRoute,
                                                        boolean multihopRoute, String commodity, String excludedCommodities, String governments,
                                                        String allegiances, String states, int no_permit, int include_fleet_carriers, int include_odyssey_settlements, int int_maxPriceAge, int minSupply, int minDemand);
    }
}
