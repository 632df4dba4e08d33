/*
 * Builds the form for loop routes within an area around an origin system and hands the filled-in
 * values to the host activity. onCreateView inflates a route layout, hides the sections this form
 * does not use and shows its own, then binds each input to a preference key through bindNumber,
 * bindMultiSelection and bindCheckBox, so every edit is saved at once and restored when the form
 * is next built. The origin field asks the server for system names only while serverBeingCalled is
 * false; updateFromServerSystems takes the answer, refills the suggestions and clears that flag.
 * Tapping the toolbar's save item checks that an origin is set, then goGetEm reads fields and
 * preferences and passes twenty values to the listener kept from onAttach.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form of loop routes in an area: the loop form of Submit_CalculateRoutes without origin
 * station, target and credit limit, with the radius of the area around the origin system and a
 * minimum profit instead. Every value is kept in the preferences that the route form uses, so the
 * two forms share them.
 */
public class Submit_CalculateLoopRoutesArea extends Fragment {

    public static final String TAG = "Submit_CalculateLoopRoutesArea";
    private static final String ARG_LOOPROUTE = "loopRoute";
    private static final String ARG_MULTIHOPROUTE = "multihopRoute";
    private OnFragmentInteractionListener mListener;
    /**
     * Read from the arguments in onCreateView and passed on unchanged at submit; without arguments
     * both stay false.
     */
    private boolean loopRoute, multihopRoute;
    private SharedPreferences prefs;
    private Utils utils;
    private CallServerSystems callServerSystems;
    private AutoCompleteTextView actvOriginSystem, actvCommodity;
    private ArrayAdapter<String> autoCompleteAdapterOriginSystem;
    private Spinner spinnerMlps;
    private EditText editTextAreaRadius, editTextMaxJumpDistance, editTextMaxDfs, editTextMaxPriceAge, editTextMinSupply,
            editTextMinDemand, editTextMinProfit;
    private CheckBox checkBoxIsPlanetary, checkBoxNeedsPermit, checkBoxIncludeFleetCarriers, checkBoxIncludeOdysseySettlements;
    /**
     * Keeps at most one name request outstanding: true from a call until an answer arrives or the
     * field is emptied.
     */
    private boolean serverBeingCalled = false;

    public Submit_CalculateLoopRoutesArea() {
    }

    /**
     * The flags travel in the argument bundle so that onCreateView can read them back, rather than
     * through constructor parameters.
     */
    public static Submit_CalculateLoopRoutesArea newInstance(boolean loopRoute, boolean multiHopRoute) {
        Submit_CalculateLoopRoutesArea fragment = new Submit_CalculateLoopRoutesArea();
        Bundle args = new Bundle();
        args.putBoolean(ARG_LOOPROUTE, loopRoute);
        args.putBoolean(ARG_MULTIHOPROUTE, multiHopRoute);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_submit_calculateroutes, container, false);
        if (getArguments() != null) {
            loopRoute = getArguments().getBoolean(ARG_LOOPROUTE);
            multihopRoute = getArguments().getBoolean(ARG_MULTIHOPROUTE);
        }
        setTitle(getResources().getString(R.string.navlooproutearea));
        utils = new Utils(requireActivity(), getContext(), requireActivity().getSupportFragmentManager());
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        callServerSystems = new CallServerSystems(getContext(), getActivity(), TAG);

        // These views belong to forms that need an origin station, a target or a credit limit;
        // this form asks for none of them.
        for (int id : new int[]{R.id.llOriginStation, R.id.llTarget, R.id.line5, R.id.llCredits}) {
            view.findViewById(id).setVisibility(View.GONE);
        }
        for (int id : new int[]{R.id.llAreaRadius, R.id.llMinProfit}) {
            view.findViewById(id).setVisibility(View.VISIBLE);
        }
        ((TextView) view.findViewById(R.id.textViewTitle)).setText(getResources().getString(R.string.navlooproutearea));
        view.findViewById(R.id.textViewOriginSystemSearching).setVisibility(View.GONE);
        view.findViewById(R.id.textViewCommoditySearching).setVisibility(View.GONE);

        // Origin system: names from the server once 2 characters are typed, one call at a time.
        autoCompleteAdapterOriginSystem = new ArrayAdapter<>(requireContext(), R.layout.spinner_item_dropdown, new ArrayList<>());
        actvOriginSystem = view.findViewById(R.id.actvOriginSystem);
        actvOriginSystem.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        actvOriginSystem.setThreshold(0);
        actvOriginSystem.setAdapter(autoCompleteAdapterOriginSystem);
        // The last origin is restored when returning with back, or whenever the remember-names
        // setting is on, which it is by default.
        if (MainActivity.backPressed || prefs.getBoolean(utils.getTAG_PREFSSETTINGSREMEMBERNAMES(), true)) {
            actvOriginSystem.setText(prefs.getString(utils.getTAG_ORIGINSYSTEM(), null));
            // The text is set before the watcher below is attached, so restoring it sends no
            // request; setting the flag here also stops typing from sending one until the field is
            // emptied or an answer arrives.
            serverBeingCalled = !TextUtils.isEmpty(actvOriginSystem.getText());
        }
        actvOriginSystem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field resets the flag, so the next two characters typed start a
                // fresh request. Example: "A" sends nothing, "AZ" sends "AZ", and "AZU" sends
                // nothing while that answer is awaited.
                if (s.length() == 0) {
                    serverBeingCalled = false;
                    autoCompleteAdapterOriginSystem.clear();
                } else if (s.length() >= 2 && !serverBeingCalled && isAdded()) {
                    serverBeingCalled = true;
                    callServerSystems.callServer(s.toString(), false);
                }
            }
        });
        actvOriginSystem.setOnItemClickListener((parent, itemView, position, id) -> {
            // Only a picked suggestion is stored as the origin; text typed without picking stays
            // in the field only, though goGetEm still submits it.
            prefs.edit().putString(utils.getTAG_ORIGINSYSTEM(), autoCompleteAdapterOriginSystem.getItem(position)).apply();
            actvOriginSystem.dismissDropDown();
        });
        view.findViewById(R.id.imageButtonClearOrigin).setOnClickListener(v -> {
            // Setting null text fires the watcher with an empty value, which clears the
            // suggestions and the flag.
            actvOriginSystem.setText(null);
            actvOriginSystem.requestFocus();
        });

        // The last argument is both the value shown when nothing is stored yet and the value
        // stored when the text does not parse.
        editTextAreaRadius = bindNumber(view, R.id.editTextAreaRadius, utils.getTAG_PREFSDISTANCEFROMORIGIN(), 20);
        editTextMaxJumpDistance = bindNumber(view, R.id.editTextMaxJumpDistance, utils.getTAG_PREFSSETTINGSMAXDISTANCE(), 40);
        editTextMaxDfs = bindNumber(view, R.id.editTextMaxDfs, utils.getTAG_PREFSSETTINGSMAXDFS(), 1000);
        editTextMaxPriceAge = bindNumber(view, R.id.editTextMaxPriceAge, utils.getTAG_PREFSMAXPRICEAGE(), 1);
        editTextMinSupply = bindNumber(view, R.id.editTextMinSupply, utils.getTAG_PREFSSETTINGSMINSUPPLY(), 0);
        editTextMinDemand = bindNumber(view, R.id.editTextMinDemand, utils.getTAG_PREFSSETTINGSMINDEMAND(), 0);
        editTextMinProfit = bindNumber(view, R.id.editTextMinProfit, utils.getTAG_PREFSSETTINGSMINPROFIT(), 0);
        // Cargo capacity is bound like the others, but its value goes only to the preferences.
        bindNumber(view, R.id.editTextCargoCapacity, utils.getTAG_PREFSSETTINGSCARGOCAPACITY(), 0);

        spinnerMlps = view.findViewById(R.id.spinnerMlps);
        ArrayAdapter<CharSequence> spinnerMlpsAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.mlps, R.layout.spinner_item);
        spinnerMlpsAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        spinnerMlps.setAdapter(spinnerMlpsAdapter);
        // The pad size is stored as a position in the mlps array, not as its label.
        spinnerMlps.setSelection(prefs.getInt(utils.getTAG_PREFSSETTINGSMLPS(), 0));
        spinnerMlps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                prefs.edit().putInt(utils.getTAG_PREFSSETTINGSMLPS(), position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        actvCommodity = view.findViewById(R.id.actvCommodity);
        // Commodity suggestions come from a local array, not the server, and appear after two
        // characters.
        actvCommodity.setThreshold(2);
        actvCommodity.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.spinner_item_dropdown,
                getResources().getStringArray(R.array.commoditiesListNew)));
        view.findViewById(R.id.imageButtonClearCommodity).setOnClickListener(v -> actvCommodity.setText(null));

        // Each list keeps two preference keys: indices to restore the ticks, and labels that
        // goGetEm submits.
        bindMultiSelection(view, R.id.spinnerExcludeCommodity, R.id.imageButtonClearExcludeCommodity, R.string.excludecommodities,
                R.array.commoditiesListForFilter, utils.getTAG_PREFSEXCLUDEDCOMMODITIES(), utils.getTAG_PREFSEXCLUDEDCOMMODITIESSTRING());
        bindMultiSelection(view, R.id.spinnerGovernment, R.id.imageButtonClearGovernment, R.string.government,
                R.array.governments, utils.getTAG_PREFSGOVERNMENT(), utils.getTAG_PREFSGOVERNMENTSTRINGS());
        bindMultiSelection(view, R.id.spinnerAllegiance, R.id.imageButtonClearAllegiance, R.string.allegiance,
                R.array.allegiances, utils.getTAG_PREFSALLEGIANCE(), utils.getTAG_PREFSALLEGIANCESTRINGS());
        bindMultiSelection(view, R.id.spinnerStates, R.id.imageButtonClearStates, R.string.state,
                R.array.states, utils.getTAG_PREFSSTATES(), utils.getTAG_PREFSSTATESTRINGS());

        // The keys are literal strings, and the defaults differ: planetary and fleet carriers
        // start unticked, no-permit and settlements ticked.
        checkBoxIsPlanetary = bindCheckBox(view, R.id.checkBoxIsPlanetary, "isplanetary", false);
        checkBoxNeedsPermit = bindCheckBox(view, R.id.checkBoxNeedsPermit, "nopermitsystems", true);
        checkBoxIncludeFleetCarriers = bindCheckBox(view, R.id.checkBoxIncludeFleetCarriers, "includeFleetCarriers", false);
        checkBoxIncludeOdysseySettlements = bindCheckBox(view, R.id.checkBoxIncludeOdysseySettlements, "includeOdysseySettlements", true);

        // The custom typeface is applied to the whole tree unless the simple-font setting is on.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            setTypeface(view, utils.getTypeface());
        }
        return view;
    }

    private static void setTypeface(View view, Typeface typeface) {
        // Buttons, check boxes and edit fields are TextViews too, so they get the typeface; every
        // ViewGroup is searched recursively.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setTypeface(((ViewGroup) view).getChildAt(i), typeface);
            }
        }
    }

    /**
     * Shows the number kept under the key and keeps every change there; text that is not a whole
     * number keeps the default.
     */
    private EditText bindNumber(View view, int id, String key, int defaultValue) {
        EditText editText = view.findViewById(id);
        editText.setText(String.valueOf(prefs.getInt(key, defaultValue)));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field only shows an error and leaves the stored value as it was, so
                // clearing a field and leaving it empty keeps the last saved number.
                if (TextUtils.isEmpty(s)) {
                    editText.setError(getResources().getString(R.string.emptyfield));
                } else {
                    prefs.edit().putInt(key, parseNumber(editText, defaultValue)).apply();
                }
            }
        });
        return editText;
    }

    private static int parseNumber(EditText editText, int defaultValue) {
        try {
            // Trimming accepts " 25 " as 25; text beyond the int range, such as "99999999999",
            // also throws and yields the default.
            return Integer.parseInt(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The choices are kept as "[1, 4]" indices under indicesKey and as "[A, B]" labels under
     * stringsKey, the form that the search sends.
     */
    private void bindMultiSelection(View view, int spinnerId, int clearId, int titleId, int itemsId, String indicesKey, String stringsKey) {
        MultiSelectionSpinner spinner = view.findViewById(spinnerId);
        spinner.setTitle(getResources().getString(titleId));
        spinner.setItems(getResources().getStringArray(itemsId));
        List<Integer> saved = new ArrayList<>();
        // The stored text "[1, 4]" loses its brackets and spaces to become "1,4", then splits into
        // 1 and 4; an empty string splits into a single empty piece, which is skipped, giving no
        // selection.
        for (String index : prefs.getString(indicesKey, "").replaceAll("[\\[\\] ]", "").split(",")) {
            if (!index.isEmpty()) saved.add(Integer.parseInt(index));
        }
        spinner.setSelection(saved.stream().mapToInt(Integer::intValue).toArray());
        spinner.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedIndices(List<Integer> indices) {
                // List.toString writes the indices as "[1, 4]", the form the restore above parses.
                prefs.edit().putString(indicesKey, indices.toString()).apply();
            }

            @Override
            public void selectedStrings(List<String> strings) {
                prefs.edit().putString(stringsKey, strings.toString()).apply();
            }
        });
        view.findViewById(clearId).setOnClickListener(v -> {
            // Both keys become empty, so the next restore ticks nothing and goGetEm submits "" for
            // that filter.
            spinner.setSelection(new int[0]);
            prefs.edit().putString(indicesKey, "").putString(stringsKey, "").apply();
        });
    }

    private CheckBox bindCheckBox(View view, int id, String key, boolean defaultValue) {
        CheckBox checkBox = view.findViewById(id);
        checkBox.setChecked(prefs.getBoolean(key, defaultValue));
        // Each tick or untick is saved immediately under the key.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> prefs.edit().putBoolean(key, isChecked).apply());
        return checkBox;
    }

    /**
     * Replaces the origin system suggestions with the names in "export"."system_names"; "-1"
     * leaves them as they are.
     */
    void updateFromServerSystems(String response, boolean target) {
        // The flag is cleared before anything else, so a "-1" answer or a parse failure still lets
        // the next typed change send a request.
        serverBeingCalled = false;
        if (response.equals("-1")) return;
        try {
            JSONArray names = new JSONObject(response).getJSONObject("export").getJSONArray("system_names");
            // The adapter feeds the dropdown, so it is changed on the UI thread.
            requireActivity().runOnUiThread(() -> {
                autoCompleteAdapterOriginSystem.clear();
                for (int i = 0; i < names.length(); i++) {
                    // optString turns a missing entry into an empty string; names are upper-cased
                    // with the English locale so letters map the same on every device language.
                    autoCompleteAdapterOriginSystem.add(names.optString(i).toUpperCase(Locale.ENGLISH));
                }
                // Filtering again with the current text makes the dropdown show the new names
                // without waiting for another keystroke.
                autoCompleteAdapterOriginSystem.getFilter().filter(actvOriginSystem.getText());
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void goGetEm() {
        utils.hideKeyboard(getView());
        // The selected label is shown in the device language; utils is given both the local and
        // the English mlps arrays to find the English label for the chosen one.
        String mlpsEnglish = utils.getEnglishString(Locale.getDefault().getLanguage(), getResources().getStringArray(R.array.mlps),
                getResources().getStringArray(R.array.mlpsenglish), spinnerMlps.getSelectedItem().toString());
        // Text fields are parsed again here with a default of 0, or 1 for price age, so an
        // unparsable field submits that number. Filter strings come from the preferences, "" if
        // nothing was ever chosen.
        mListener.onFragmentInteractionCalculateLoopRoutesAreaSubmit(actvOriginSystem.getText().toString().trim(),
                parseNumber(editTextAreaRadius, 0), parseNumber(editTextMaxJumpDistance, 0), mlpsEnglish,
                parseNumber(editTextMaxDfs, 0), checkBoxIsPlanetary.isChecked() ? 1 : 0, loopRoute, multihopRoute,
                actvCommodity.getText().toString().trim(), prefs.getString(utils.getTAG_PREFSEXCLUDEDCOMMODITIESSTRING(), ""),
                prefs.getString(utils.getTAG_PREFSGOVERNMENTSTRINGS(), ""), prefs.getString(utils.getTAG_PREFSALLEGIANCESTRINGS(), ""),
                prefs.getString(utils.getTAG_PREFSSTATESTRINGS(), ""), checkBoxNeedsPermit.isChecked() ? 1 : 0,
                checkBoxIncludeFleetCarriers.isChecked() ? 1 : 0, checkBoxIncludeOdysseySettlements.isChecked() ? 1 : 0,
                parseNumber(editTextMaxPriceAge, 1), parseNumber(editTextMinSupply, 0), parseNumber(editTextMinDemand, 0),
                parseNumber(editTextMinProfit, 0));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        // The host activity must implement OnFragmentInteractionListener; otherwise the cast
        // throws ClassCastException on attach.
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the activity is not referenced after detaching; goGetEm therefore needs the
        // fragment attached.
        mListener = null;
    }

    private ActionBar getActionBar() {
        // Null when not attached; the cast assumes the host is an AppCompatActivity.
        return getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    private void setTitle(String title) {
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        // Upper-cased with the English locale, and the span covers the whole title.
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Removes items left by earlier screens so the toolbar shows only this form's menu.
        menu.clear();
        setTitle(getResources().getString(R.string.navlooproutearea));
        inflater.inflate(R.menu.menu_go, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the save item is handled; false lets other items reach the activity.
        if (item.getItemId() == R.id.save_item) {
            utils.hideKeyboard(getView());
            // An empty origin shows an error dialog and submits nothing.
            if (TextUtils.isEmpty(actvOriginSystem.getText())) {
                utils.doDialogBuilderError("", getResources().getString(R.string.missingfieldssystem), false, null);
            } else {
                goGetEm();
            }
            return true;
        }
        return false;
    }

    /**
     * Implemented by the host activity. The values, in order: origin system, area radius, max
     * jump, pad, max distance from star, planetary, loop, multi-hop, commodity, excluded
     * commodities, governments, allegiances, states, no-permit, fleet carriers, settlements, max
     * price age, min supply, min demand, min profit. The flags are 0 or 1.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionCalculateLoopRoutesAreaSubmit(String originSystem, int areaRadius, int maxJumpDistance, String mlps,
                                                                int maxDfs, int isPlanetary, boolean loopRoute, boolean multihopRoute,
                                                                String commodity, String excludedCommodities, String governments,
                                                                String allegiances, String states, int noPermit, int includeFleetCarriers,
                                                                int includeOdysseySettlements, int maxPriceAge, int minSupply,
                                                                int minDemand, int minProfit);
    }
}
