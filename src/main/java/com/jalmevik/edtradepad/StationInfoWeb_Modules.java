/*
 * Shows a station's modules as collapsible groups, with one orange header and one inner list for
 * each entry of a string-array resource. onCreateView builds the headers and the empty inner
 * lists. The host later passes station data to receiveJSONExportObject, which updates the economy
 * and last-updated labels and starts a background task. That task copies the export object's
 * per-column JSON arrays into fields, then posts back to the main thread. There, every group is
 * cleared and each expanded group is rebuilt by createViews2, which reads the column arrays as
 * parallel arrays: position counter in each array belongs to the same module. Tapping a header
 * toggles its group and builds its rows the first time it opens.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the click listener for every generated group header. Its column fields are
 * written on a worker thread and read on the main thread once the handler post arrives.
 */
public class StationInfoWeb_Modules extends Fragment implements View.OnClickListener {

    public static String TAG = "StationInfoWeb_Modules";
    private static final String LOG_TAG = "StationInfoWeb_Modules_Log";

    /**
     * Non-cancelable loading dialog created in onCreateView. Within this class it is only passed
     * to utils.doDialogBuilderError.
     */
    private AlertDialog pd;

    /**
     * Created in onCreateView from the host activity. The methods below use it for the typeface,
     * translations and dialogs, so they rely on the view having been created while attached.
     */
    private Utils utils;
    /**
     * Default shared preferences. They are read only for the simple-font flag, which decides
     * whether tf is applied.
     */
    private SharedPreferences prefs;
    private Typeface tf;

    private static final String ARG_SYSTEMNAME = "systemName";
    private static final String ARG_STATIONNAME = "stationName";
    private static final String ARG_PAGETITLE = "pageTitle";

    /**
     * Localized group names from R.array.modulegroupnames. A position in this array is the group
     * index used for the headers, the inner layouts, the view ids and both layout switches.
     */
    private String[] moduleTypeArray;

    // declare the widgets here
    private TextView[] textViewClickables;
    /**
     * Parallel to textViewClickables: entry i holds the rows of group i and sits directly after
     * header i in the outer layout.
     */
    private LinearLayout[] llInners;

    private TextView textViewLastUpdated, textViewEconomy;

    /**
     * Prefix for a collapsed header. Headers start collapsed.
     */
    private final String plus = "+ ";
    /**
     * Prefix for an expanded header. onClick swaps the two prefixes.
     */
    private final String minus = "= ";

    // Export
    private JSONObject jsonExport = new JSONObject();

    /**
     * Set first from the fragment arguments, then replaced by each receiveJSONExportObject call.
     */
    private String stationName, systemName;

    /**
     * Reset and set by the background runnable. It decides whether result becomes Executed or
     * Error.
     */
    private boolean success = true;

    /**
     * Column arrays filled from jsonExport by the background task, each one replaced on every run.
     * createViews2 reads the same position from each of them for one module. optJSONArray gives
     * null for a key that is missing or is not an array, so any of these can become null.
     */
    private JSONArray jsonArraymodule_id = new JSONArray();
    private JSONArray jsonArrayprice = new JSONArray();
    private JSONArray jsonArrayweapon_mode = new JSONArray();
    private JSONArray jsonArrayname = new JSONArray();
    private JSONArray jsonArraydps = new JSONArray();
    private JSONArray jsonArraydamage = new JSONArray();
    private JSONArray jsonArrayammo = new JSONArray();
    private JSONArray jsonArraycells = new JSONArray();
    private JSONArray jsonArraypower = new JSONArray();
    private JSONArray jsonArrayduration = new JSONArray();
    private JSONArray jsonArrayrange_km = new JSONArray();
    private JSONArray jsonArraycapacity = new JSONArray();
    private JSONArray jsonArrayrate = new JSONArray();
    private JSONArray jsonArrayefficiency = new JSONArray();
    private JSONArray jsonArrayvehicle_count = new JSONArray();
    private JSONArray jsonArraybins = new JSONArray();
    private JSONArray jsonArrayrecharge_rating = new JSONArray();
    private JSONArray jsonArrayarmor = new JSONArray();
    private JSONArray jsonArraycount = new JSONArray();
    private JSONArray jsonArrayship = new JSONArray();
    private JSONArray jsonArraymass = new JSONArray();
    private JSONArray jsonArraygroup_group_id = new JSONArray();
    private JSONArray jsonArraygroup_category_id = new JSONArray();
    private JSONArray jsonArraygroup_name = new JSONArray();
    private JSONArray jsonArraygroup_category = new JSONArray();
    /**
     * Shown until receiveJSONExportObject supplies a value. onCreateView also displays it, so an
     * economy received before the view exists still appears.
     */
    private String economies = "-";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param systemName  The name of the system that the station is in.
     * @param stationName The name of the station.
     * @param pageTitle   The page title.
     * @return A new instance of fragment StationInfoWeb_Modules.
     */
    public static StationInfoWeb_Modules newInstance(String systemName, String stationName, String pageTitle) {
        StationInfoWeb_Modules fragment = new StationInfoWeb_Modules();
        Bundle args = new Bundle();
        // onCreateView uppercases both names without a null check, so callers must pass non-null
        // system and station names.
        args.putString(ARG_SYSTEMNAME, systemName);
        args.putString(ARG_STATIONNAME, stationName);
        args.putString(ARG_PAGETITLE, pageTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Lets this fragment take part in the host's options menu.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_stationinfo_modules, container, false);

        // The dialog is only built here. setCancelable(false) keeps back presses and outside taps
        // from dismissing it once it is shown.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setView(R.layout.layout_loading_dialog);
        pd = alertDialogBuilder.create();

        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
        }

        // utils is created only while an activity is attached, and the next line reads from it
        // straight away.
        if (getActivity() != null) {
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        }
        tf = utils.getTypeface();

        if (getArguments() != null) {
            systemName = getArguments().getString(ARG_SYSTEMNAME);
            stationName = getArguments().getString(ARG_STATIONNAME);
        }

        TextView
                tvStationName = v.findViewById(R.id.tvStationName),
                tvSystemName = v.findViewById(R.id.tvSystemName),
                tvEconomy = v.findViewById(R.id.tvEconomy),
                tvLastUpdated = v.findViewById(R.id.tvLastUpdated),
                tvModuleTypes = v.findViewById(R.id.tvModuleTypes);

        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        LinearLayout linearLayoutOuter = v.findViewById(R.id.linearLayoutOuter);
        // Removes any views the layout file put in the outer container, so it holds only the
        // generated header, list and separator triples.
        linearLayoutOuter.removeAllViews();

        moduleTypeArray = getResources().getStringArray(R.array.modulegroupnames);

        // Both arrays are sized to the group count, so header i and inner layout i always refer to
        // moduleTypeArray[i].
        textViewClickables = new TextView[moduleTypeArray.length];
        llInners = new LinearLayout[moduleTypeArray.length];

        // create a generic LayoutParams
        ViewGroup.LayoutParams
                lpFill = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT),
                lpSep = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) getResources().getDimension(R.dimen.d2dp));

        // Each group adds three children in order: header, inner list, 2dp black separator. With n
        // groups the outer layout ends up with 3n children.
        for (int counterX = 0; counterX < moduleTypeArray.length; counterX++) {
            // Create a clickable header for each module group
            textViewClickables[counterX] = new TextView(v.getContext());
            // Force font change
            if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                textViewClickables[counterX].setTypeface(tf);
            }
            textViewClickables[counterX].setLayoutParams(lpFill);
            // The id equals the array position, which lets onClick map a clicked view back to its
            // group.
            textViewClickables[counterX].setId(counterX); //an ID i can keep track of
            // getDimension returns pixels, which is why the unit is COMPLEX_UNIT_PX and not SP.
            textViewClickables[counterX].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize14sp));
            textViewClickables[counterX].setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_selector_blackwhite));
            // The visible tag starts false: the group is collapsed and its text carries the plus
            // prefix.
            textViewClickables[counterX].setTag(R.id.visible, false);
            textViewClickables[counterX].setPadding(getResources().getDimensionPixelSize(R.dimen.d5dp), getResources().getDimensionPixelSize(R.dimen.d7dp), 0, getResources().getDimensionPixelSize(R.dimen.d7dp));
            textViewClickables[counterX].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_orange));
            // Built from the prefix and the uppercased name, e.g. a group named abc shows as "+
            // ABC".
            String tempString = plus + moduleTypeArray[counterX].toUpperCase(Locale.ENGLISH);
            textViewClickables[counterX].setText(tempString);
            textViewClickables[counterX].setMaxLines(1);
            textViewClickables[counterX].setEllipsize(TextUtils.TruncateAt.END);
            textViewClickables[counterX].setOnClickListener(this);

            // Inner list for this group. It stays empty until the group is first expanded or data
            // arrives while it is expanded.
            llInners[counterX] = new LinearLayout(v.getContext());
            llInners[counterX].setLayoutParams(lpFill);
            // The tag is llInner followed by the index, e.g. llInner3 for group 3.
            llInners[counterX].setTag("llInner" + counterX);
            llInners[counterX].setOrientation(LinearLayout.VERTICAL);

            // Separator view, 2dp high through lpSep, placed after each group's inner list.
            View view = new View(v.getContext());
            view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_black));
            view.setLayoutParams(lpSep);

            linearLayoutOuter.addView(textViewClickables[counterX]);
            linearLayoutOuter.addView(llInners[counterX]);
            linearLayoutOuter.addView(view);
        }

        // The sub labels show the uppercased argument names. onCreateView never changes them after
        // this.
        TextView tvStationNameSub = v.findViewById(R.id.textViewStationName);
        tvStationNameSub.setText(stationName.toUpperCase(Locale.ENGLISH));
        TextView tvSystemNameSub = v.findViewById(R.id.textViewSystemName);
        tvSystemNameSub.setText(systemName.toUpperCase(Locale.ENGLISH));
        textViewEconomy = v.findViewById(R.id.textViewEconomy);
        // At this point economies is still "-" unless data arrived before the view was created.
        textViewEconomy.setText(utils.getTranslatedEconomy(economies));
        textViewLastUpdated = v.findViewById(R.id.textViewLastUpdated);

        // Fonts
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            Typeface tf = utils.getTypeface();
            tvStationName.setTypeface(tf);
            tvSystemName.setTypeface(tf);
            tvEconomy.setTypeface(tf);
            tvLastUpdated.setTypeface(tf);
            tvModuleTypes.setTypeface(tf);
            tvStationNameSub.setTypeface(tf);
            tvSystemNameSub.setTypeface(tf);
            textViewEconomy.setTypeface(tf);
            textViewLastUpdated.setTypeface(tf);
        }

        return v;
    }

    @Nullable
    private ActionBar getActionBar() {
        return getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    /**
     * Entry point for station data from the host. It stores the names and economy, updates the two
     * labels only when the view already exists, replaces jsonExport, and starts a new background
     * task. Rows are rebuilt once that task posts back.
     */
    void receiveJSONExportObject(String station, String system, String economy, long lastUpdated, JSONObject JSONObjectExport) {
        stationName = station;
        systemName = system;
        economies = economy;
        if (textViewEconomy != null) {
            textViewEconomy.setText(utils.getTranslatedEconomy(economies));
        }

        // lastUpdated is in seconds. Multiplying by 1000 gives milliseconds, e.g. 1,500 s becomes
        // 1,500,000 ms.
        long time = lastUpdated * 1000;
        long now = System.currentTimeMillis();

        if (textViewLastUpdated != null) {
            try {
                Date date = new Date(time);

                // A phrase relative to now with second resolution. It is computed before the check
                // below but used only for positive timestamps.
                String relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.SECOND_IN_MILLIS).toString();

                // A zero or negative timestamp means there is no update time, so the none string
                // is shown instead.
                if (lastUpdated <= 0) {
                    textViewLastUpdated.setText(getResources().getString(R.string.none));
                } else {
                    textViewLastUpdated.setText(relativeDate);
                }
            } catch (Exception e) {
                // Any exception while formatting also falls back to the none string.
                textViewLastUpdated.setText(getResources().getString(R.string.none));
            }
        }

        // Get jsonExport
        this.jsonExport = JSONObjectExport;

        // Each call creates a new task object with its own single-thread executor.
        BackgroundTaskGetJSONArrays backgroundTaskGetJSONArrays = new BackgroundTaskGetJSONArrays();
        backgroundTaskGetJSONArrays.execute();
    }

    /**
     * Toggles the group whose header was tapped. Collapsing hides the rows but keeps them built,
     * and expanding builds them only when the inner layout is still empty.
     */
    @Override
    public void onClick(View v) {
        // Stays 0 if no header id matches, so an unmatched view toggles group 0.
        int index = 0;

        // Find the index of the module type that the user clicked
        for (int counterY = 0; counterY < textViewClickables.length; counterY++) {
            // Ids were set to the array positions, so a match here gives the group index directly.
            if (textViewClickables[counterY].getId() == v.getId()) {
                index = counterY;
                break;
            }
        }

        // The tag is true while the group is expanded.
        if ((Boolean) textViewClickables[index].getTag(R.id.visible)) {
            // set visibility to gone
            textViewClickables[index].setTag(R.id.visible, false);
            String tempString = plus + moduleTypeArray[index].toUpperCase(Locale.ENGLISH);
            textViewClickables[index].setText(tempString);
            llInners[index].setVisibility(View.GONE);
        } else {
            // set visibility to visible
            textViewClickables[index].setTag(R.id.visible, true);
            String tempString = minus + moduleTypeArray[index].toUpperCase(Locale.ENGLISH);
            textViewClickables[index].setText(tempString);
            llInners[index].setVisibility(View.VISIBLE);
            // Rows are built the first time a group is expanded and rebuilt when station data
            // arrives. Once the inner layout has children, later toggles just show or hide it.
            if (llInners[index].getChildCount() == 0 && getActivity() != null) {
                createViews2(llInners[index], getActivity().getLayoutInflater(), index);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    }

    /**
     * Appends group index's content to llInner: a header inflated from getTheRightLayoutHeader,
     * then one item view for each module whose group name maps to this group. If group_name is
     * null or nothing matches, it adds a single no-modules label instead. It only appends, so
     * callers either clear llInner first or call it only when llInner is empty.
     */
    private void createViews2(LinearLayout llInner, LayoutInflater inflater, int index) {
        if (getTheRightLayoutHeader(index) != -1) {
            // Create header
            View viewX0 = inflater.inflate(getTheRightLayoutHeader(index), llInner, false);

            // If a header layout lacks one of these four views, setTypeface throws on the null
            // view and the catch absorbs it. The header is still added below.
            try {
                // TextView Header
                TextView
                        tvMass = viewX0.findViewById(R.id.tvMass),
                        tvHeader2 = viewX0.findViewById(R.id.tvHeader2),
                        tvHeader3 = viewX0.findViewById(R.id.tvHeader3),
                        tvHeader4 = viewX0.findViewById(R.id.tvHeader4);

                if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                    tvMass.setTypeface(tf);
                    tvHeader2.setTypeface(tf);
                    tvHeader3.setTypeface(tf);
                    tvHeader4.setTypeface(tf);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            llInner.addView(viewX0);

            // Return early in case the array is missing
            if (jsonArraygroup_name == null) {
                // Reached when group_name is null. The group then shows only its header and this
                // label.
                TextView tvEmpty = new TextView(llInner.getContext());
                // Force font change
                if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                    tvEmpty.setTypeface(tf, Typeface.BOLD);
                }
                tvEmpty.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize14sp));
                tvEmpty.setGravity(Gravity.CENTER_HORIZONTAL);
                tvEmpty.setText(getResources().getString(R.string.nomodules));
                tvEmpty.setPadding(0, 5, 0, 5);

                if (getContext() != null) {
                    tvEmpty.setTextColor(ContextCompat.getColor(getContext(), R.color.color_white));
                }

                llInner.addView(tvEmpty);
                return;
            }

            // English group names in the same order as moduleTypeArray. A position found here is
            // used directly as an index into the localized array, so both resources must list the
            // groups identically.
            List<String> moduletypes_to_use_english = Arrays.asList(getResources().getStringArray(R.array.modulegroupnamesEnglish));

            // Turns false once any row is added. It decides whether the empty label is added after
            // the loop.
            boolean wasEmpty = true;

            // Create rows
            for (int counter = 0; counter < jsonArraygroup_name.length(); counter++) {
                String moduletype;

                try {
                    // Find the translated module group name
                    moduletype = "";

                    // Uppercases the data's group name before the exact lookup, so the English
                    // entries must be stored in upper case to match. E.g. a name found at English
                    // position 4 gives moduletype = moduleTypeArray[4], and the row then appears
                    // only under group 4.
                    int position = moduletypes_to_use_english.indexOf(jsonArraygroup_name.get(counter).toString().toUpperCase(Locale.ENGLISH));

                    if (position >= 0) {
                        // Names not in the English list leave moduletype empty and are not matched
                        // to a named group.
                        moduletype = moduleTypeArray[position];
                    }

                    // Compares localized names without regard to case. Because position uses the
                    // same index space, this is true when position equals index, unless two groups
                    // share a localized name.
                    if (moduletype.equalsIgnoreCase(moduleTypeArray[index])) { // use translation based eval
                        // We are here: Add another item to the view:
                        View viewX = inflater.inflate(getTheRightLayoutText(index), llInner, false);
                        TextView tempView = viewX.findViewById(R.id.textViewModuleName);
                        // Force font change
                        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                            tempView.setTypeface(tf);
                        }

                        // Rows with category id 50 show the translated name followed by the
                        // translated weapon mode in parentheses, e.g. name A with mode B becomes
                        // "A (B)" after each part is translated.
                        if (jsonArraygroup_category_id.getInt(counter) == 50) { // Weapon
                            String valueForTranslation = jsonArrayweapon_mode.get(counter).toString();
                            String translatedTestMode = utils.getTranslatedSingleText(valueForTranslation, R.array.weaponmodesEnglish, R.array.weaponmodes);
                            tempView.setText(utils.getTranslatedModule(jsonArrayname.get(counter).toString()) + " (" + translatedTestMode + ")");
                        } else if (!jsonArrayname.get(counter).toString().contains("(")) {
                            tempView.setText(utils.getTranslatedModule(jsonArrayname.get(counter).toString()));
                        } else {
                            // Otherwise only the text before the first parenthesis is translated.
                            // E.g. "Abc (x)" splits into "Abc " and "x)", and "Abc " is used with
                            // its trailing space.
                            String[] splitForBraket = jsonArrayname.get(counter).toString().split("\\(");
                            tempView.setText(utils.getTranslatedModule(splitForBraket[0]));
                        }

                        tempView = viewX.findViewById(R.id.textViewModulePrice);
                        // Price with English thousands separators followed by the credits suffix,
                        // e.g. 1234567 becomes "1,234,567". getInt throws JSONException for a
                        // value that is not numeric, and that drops the whole row.
                        tempView.setText(String.format(Locale.ENGLISH, "%,d", jsonArrayprice.getInt(counter)) + getResources().getString(R.string.crspace));

                        tempView = viewX.findViewById(R.id.textViewMass);
                        // Name, price and mass views are used without null checks, so every item
                        // layout must contain them. Each of the remaining columns exists only in
                        // some layouts and is skipped when absent.
                        tempView.setText(jsonArraymass.get(counter).toString());

                        tempView = viewX.findViewById(R.id.textViewBins);
                        if (tempView != null) {
                            tempView.setText(utils.nullOrNone(jsonArraybins.get(counter).toString()));
                        }

                        tempView = viewX.findViewById(R.id.textViewArmor);
                        if (tempView != null) {
                            tempView.setText(utils.nullOrNone(jsonArrayarmor.get(counter).toString()));
                        }

                        tempView = viewX.findViewById(R.id.textViewCapacity);
                        if (tempView != null) {
                            tempView.setText(utils.nullOrNone(jsonArraycapacity.get(counter).toString()));
                        }

                        tempView = viewX.findViewById(R.id.textViewCells);
                        if (tempView != null) {
                            tempView.setText(utils.nullOrNone(jsonArraycells.get(counter).toString()));
                        }

                        tempView = viewX.findViewById(R.id.textViewRecharge);
                        if (tempView != null) {
                            tempView.setText(utils.nullOrNone(jsonArrayrecharge_rating.get(counter).toString()));
                        }

                        tempView = viewX.findViewById(R.id.textViewCount);
                        if (tempView != null) {
                            tempView.setText(utils.nullOrNone(jsonArraycount.get(counter).toString()));
                        }

                        tempView = viewX.findViewById(R.id.textViewDuration);
                        if (tempView != null) {
                            tempView.setText(utils.nullOrNone(jsonArrayduration.get(counter).toString()));
                        }

                        tempView = viewX.findViewById(R.id.textViewRange);
                        if (tempView != null) {
                            tempView.setText(utils.nullOrNone(jsonArrayrange_km.get(counter).toString()));
                        }

                        tempView = viewX.findViewById(R.id.textViewDps);
                        if (tempView != null) {
                            tempView.setText(utils.nullOrNone(jsonArraydps.get(counter).toString()));
                        }

                        tempView = viewX.findViewById(R.id.textViewAmmo);
                        if (tempView != null) {
                            tempView.setText(utils.nullOrNone(jsonArrayammo.get(counter).toString()));
                        }

                        tempView = viewX.findViewById(R.id.textViewDamage);
                        if (tempView != null) {
                            tempView.setText(utils.nullOrNone(jsonArraydamage.get(counter).toString()));
                        }

                        tempView = viewX.findViewById(R.id.textViewEfficiency);
                        if (tempView != null) {
                            tempView.setText(utils.nullOrNone(jsonArrayefficiency.get(counter).toString()));
                        }

                        tempView = viewX.findViewById(R.id.textViewPower);
                        if (tempView != null) {
                            tempView.setText(utils.nullOrNone(jsonArraypower.get(counter).toString()));
                        }

                        tempView = viewX.findViewById(R.id.textViewRate);
                        if (tempView != null) {
                            tempView.setText(utils.nullOrNone(jsonArrayrate.get(counter).toString()));
                        }

                        tempView = viewX.findViewById(R.id.textViewShip);
                        if (tempView != null) {
                            // Ship and vehicle count are uppercased before nullOrNone is applied.
                            tempView.setText(utils.nullOrNone(jsonArrayship.get(counter).toString().toUpperCase(Locale.ENGLISH)));
                        }

                        tempView = viewX.findViewById(R.id.textViewVehicleCount);
                        if (tempView != null) {
                            tempView.setText(utils.nullOrNone(jsonArrayvehicle_count.get(counter).toString().toUpperCase(Locale.ENGLISH)));
                        }

                        // Fonts
                        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                            tempView = viewX.findViewById(R.id.textViewModulePrice);
                            tempView.setTypeface(tf);

                            tempView = viewX.findViewById(R.id.textViewMass);
                            tempView.setTypeface(tf);

                            tempView = viewX.findViewById(R.id.textViewBins);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }

                            tempView = viewX.findViewById(R.id.textViewArmor);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }

                            tempView = viewX.findViewById(R.id.textViewCapacity);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }

                            tempView = viewX.findViewById(R.id.textViewCells);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }

                            tempView = viewX.findViewById(R.id.textViewRecharge);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }

                            tempView = viewX.findViewById(R.id.textViewCount);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }

                            tempView = viewX.findViewById(R.id.textViewDuration);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }

                            tempView = viewX.findViewById(R.id.textViewRange);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }

                            tempView = viewX.findViewById(R.id.textViewDps);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }

                            tempView = viewX.findViewById(R.id.textViewAmmo);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }

                            tempView = viewX.findViewById(R.id.textViewDamage);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }

                            tempView = viewX.findViewById(R.id.textViewEfficiency);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }

                            tempView = viewX.findViewById(R.id.textViewPower);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }

                            tempView = viewX.findViewById(R.id.textViewRate);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }

                            tempView = viewX.findViewById(R.id.textViewShip);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }

                            tempView = viewX.findViewById(R.id.textViewVehicleCount);
                            if (tempView != null) {
                                tempView.setTypeface(tf);
                            }
                        }

                        // Add item to layout
                        llInner.addView(viewX);
                        wasEmpty = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Return early in case the array only contains other groups
            if (!wasEmpty) {
                return;
            }

            // No row matched this group, so the no-modules label goes under the header.
            TextView tvEmpty = new TextView(llInner.getContext());
            // Force font change
            if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                tvEmpty.setTypeface(tf, Typeface.BOLD);
            }
            tvEmpty.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize14sp));
            tvEmpty.setGravity(Gravity.CENTER_HORIZONTAL);
            tvEmpty.setText(getResources().getString(R.string.nomodules));
            tvEmpty.setPadding(0, 5, 0, 5);

            if (getContext() != null) {
                tvEmpty.setTextColor(ContextCompat.getColor(getContext(), R.color.color_white));
            }

            llInner.addView(tvEmpty);
        }
    }

    /**
     * Maps a group index, meaning a position in moduleTypeArray, to the header layout whose
     * columns fit that group. The case lists must stay identical to getTheRightLayoutText so the
     * header columns line up with the rows. Any index not listed gets the duration and range
     * layout.
     */
    private int getTheRightLayoutHeader(int index) {
        switch (index) {
            case 69:
            case 11:
            case 15:
                return R.layout.inflate_moduleheader_mass_power_capacity_bins;
            case 33:
            case 36:
            case 39:
            case 42:
            case 49:
            case 55:
                return R.layout.inflate_moduleheader_mass_power_armor_rate;
            case 35:
            case 62:
                return R.layout.inflate_moduleheader_mass_power_efficiency_rate;
            case 28:
            case 29:
                return R.layout.inflate_moduleheader_mass_power_capacity_rate;
            case 78:
                return R.layout.inflate_moduleheader_mass_power_cells_recharge;
            case 58:
            case 22:
                return R.layout.inflate_moduleheader_mass_power_vehiclecount_range;
            case 46:
            case 50:
            case 53:
            case 67:
            case 70:
                return R.layout.inflate_moduleheader_mass_ship;
            case 0:
            case 3:
            case 4:
            case 6:
            case 8:
            case 10:
            case 21:
            case 24:
            case 32:
            case 37:
            case 38:
            case 51:
            case 52:
            case 54:
            case 56:
            case 59:
            case 64:
            case 66:
            case 71:
            case 72:
            case 75:
            case 80:
            case 81:
            case 84:
            case 87:
                return R.layout.inflate_moduleheader_mass_dps_ammo_damage;
            // Any group index not listed above, including ones past the end of the lists, uses
            // this layout.
            default:
                return R.layout.inflate_moduleheader_mass_power_duration_range;
        }
    }

    /**
     * Row layout for a group index, mirroring getTheRightLayoutHeader case for case. Which
     * optional column ids a layout contains decides which arrays createViews2 writes into it.
     */
    private int getTheRightLayoutText(int index) {
        switch (index) {
            case 69:
            case 11:
            case 15:
                return R.layout.inflate_moduleitem_mass_power_capacity_bins;
            case 33:
            case 36:
            case 39:
            case 42:
            case 49:
            case 55:
                return R.layout.inflate_moduleitem_mass_power_armor_rate;
            case 35:
            case 62:
                return R.layout.inflate_moduleitem_mass_power_efficiency_rate;
            case 28:
            case 29:
                return R.layout.inflate_moduleitem_mass_power_capacity_rate;
            case 78:
                return R.layout.inflate_moduleitem_mass_power_cells_recharge;
            case 58:
            case 22:
                return R.layout.inflate_moduleitem_mass_power_vehiclecount_range;
            case 46:
            case 50:
            case 53:
            case 67:
            case 70:
                return R.layout.inflate_moduleitem_mass_ship;
            case 0:
            case 3:
            case 4:
            case 6:
            case 8:
            case 10:
            case 21:
            case 24:
            case 32:
            case 37:
            case 38:
            case 51:
            case 52:
            case 54:
            case 56:
            case 59:
            case 64:
            case 66:
            case 71:
            case 72:
            case 75:
            case 80:
            case 81:
            case 84:
            case 87:
                return R.layout.inflate_moduleitem_mass_dps_ammo_damage;
            // Matches the header default, so unlisted groups stay consistent.
            default:
                return R.layout.inflate_moduleitem_mass_power_duration_range;
        }
    }


    /** Async */

    private class BackgroundTaskGetJSONArrays {

        /**
         * Starts as Error. The background runnable overwrites it before it posts the runnable that
         * reads it.
         */
        private String result = "Error";

        /**
         * A single worker thread owned by this task object. execute submits runnableDoInBackground
         * to it.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Handler on the main looper. The post-execute step touches views, so it must run on the
         * UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        private void cancel() {
            handler.removeCallbacks(runnableDoInBackground);
        }

        private void execute() {
            executor.execute(runnableDoInBackground);
        }

        /**
         * Shows an error dialog for the error results and rebuilds the open groups on success.
         * The loading dialog pd is passed along so the dialog helper receives it.
         */
        private final Runnable runnableOnPostExecute = () -> {
            // Both error results show an error dialog through utils and rebuild no rows.
            if (result.equals("ErrorInternet")) {
                // Display Message and stop
                utils.doDialogBuilderError(getResources().getString(R.string.cannotconnecttitle),
                        getResources().getString(R.string.cannotconnectmessage),
                        true, pd);
            } else if (result.equals("Error")) {
                // Display Message and stop
                utils.doDialogBuilderError(getResources().getString(R.string.errortitle),
                        getResources().getString(R.string.errormessage),
                        true, pd);
            } else if (llInners != null) {
                // Clears every group, then rebuilds only the expanded ones. Collapsed groups stay
                // empty until their next expansion, when onClick's child-count check builds them.
                // If the view was never created, llInners is null and this step is skipped.
                for (int i = 0; i < llInners.length; i++) {
                    llInners[i].removeAllViews();
                    // getTag returns Object, and the cast unboxes the Boolean set in onCreateView
                    // and onClick.
                    if ((boolean) textViewClickables[i].getTag(R.id.visible) && getActivity() != null)
                        createViews2(llInners[i], getActivity().getLayoutInflater(), i);
                }
            }
        };

        /**
         * Runs on the executor thread. It only reassigns the column fields from jsonExport and
         * touches no views, and the results reach createViews2 through those shared fields after
         * the handler post below.
         */
        private final Runnable runnableDoInBackground = () -> {
            // Reset on every run so an earlier failure does not carry over.
            success = true;
            try {
                // optJSONArray returns null for a missing key instead of throwing. An exception
                // here therefore comes from elsewhere, e.g. a null jsonExport throws
                // NullPointerException, which is caught below and gives Error.
                jsonArraymodule_id = jsonExport.optJSONArray("module_id");
                jsonArrayprice = jsonExport.optJSONArray("price");
                jsonArrayweapon_mode = jsonExport.optJSONArray("weapon_mode");
                jsonArrayname = jsonExport.optJSONArray("name");
                jsonArraydps = jsonExport.optJSONArray("dps");
                jsonArraydamage = jsonExport.optJSONArray("damage");
                jsonArrayammo = jsonExport.optJSONArray("ammo");
                jsonArraycells = jsonExport.optJSONArray("cells");
                jsonArraypower = jsonExport.optJSONArray("power");
                jsonArrayduration = jsonExport.optJSONArray("duration");
                jsonArrayrange_km = jsonExport.optJSONArray("range_km");
                jsonArraycapacity = jsonExport.optJSONArray("capacity");
                jsonArrayrate = jsonExport.optJSONArray("rate");
                jsonArrayefficiency = jsonExport.optJSONArray("efficiency");
                jsonArrayvehicle_count = jsonExport.optJSONArray("vehicle_count");
                jsonArraybins = jsonExport.optJSONArray("bins");
                jsonArrayrecharge_rating = jsonExport.optJSONArray("recharge_rating");
                jsonArrayarmor = jsonExport.optJSONArray("armor");
                jsonArraycount = jsonExport.optJSONArray("count");
                jsonArrayship = jsonExport.optJSONArray("ship");
                jsonArraymass = jsonExport.optJSONArray("mass");
                jsonArraygroup_group_id = jsonExport.optJSONArray("group_group_id");
                jsonArraygroup_category_id = jsonExport.optJSONArray("group_category_id");
                // group_name decides row placement in createViews2. When it is null, every group
                // shows only its empty label.
                jsonArraygroup_name = jsonExport.optJSONArray("group_name");
                jsonArraygroup_category = jsonExport.optJSONArray("group_category");
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }

            // Only "Executed" or "Error" is set here. On "Executed" the post-execute step
            // rebuilds the open groups.
            if (success) {
                result = "Executed";
            } else {
                result = "Error";
            }

            // Hands control back to the main thread, which reads result and rebuilds the views.
            handler.post(runnableOnPostExecute);
        };
    }
}
