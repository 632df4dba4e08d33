/*
 * Shows a station's market commodities grouped into collapsible category sections. onCreateView
 * builds three views for each entry of the commodityTypes resource: a tappable header, an inner
 * LinearLayout for the rows, and a black separator. Tapping a header expands or collapses its
 * section and fills it with rows on the first expansion. receiveJSONExportObject stores station
 * details and a JSON object, then runs BackgroundTaskGetJSONArrays, which pulls six parallel
 * arrays out of the JSON on a worker thread and posts back to the main thread to fill the header
 * fields and rebuild every expanded section. The arrays share one index, so entry i of each array
 * describes the same commodity.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/***********************************************************************************************************************
 * STATION INFO DISPLAY FRAGMENT - COMMODITIES
 **********************************************************************************************************************/

public class StationInfoWeb_Commodities extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG = "StationInfoWeb_Commodities_Log";
    public static String TAG = "StationInfoWeb_Commodities";

    private SharedPreferences prefs;
    private Typeface tf;
    /**
     * Reset and written by the background runnable on the executor thread, then turned into the
     * result string that the main-thread runnable switches on.
     */
    private boolean success = true;

    /**
     * llInners, textViewClickables and categoryTypeArray are parallel: index i is the same
     * category in all three, and all are sized in onCreateView from the commodityTypes resource.
     */
    private LinearLayout[] llInners;
    private TextView[] textViewClickables;
    private String[] categoryTypeArray;
    /**
     * Built as a non-cancelable loading dialog and handed to utils.doDialogBuilderError when the
     * background task reports an error.
     */
    private AlertDialog pd;

    /**
     * Starts as an empty object and is replaced by each call to receiveJSONExportObject before the
     * background task reads it.
     */
    private JSONObject jsonExport = new JSONObject();
    private String systemName;
    private String stationName;
    private TextView textViewSystem;
    private TextView textViewStation;
    private TextView textViewEconomy;
    /**
     * Prefix for a collapsed header, while "= " marks an expanded one, so the header text shows
     * the section state.
     */
    private final String plus = "+ ";
    private TextView textViewLastUpdated;

    private Utils utils;

    /**
     * These start empty, so a section expanded before any data arrives finds no entries and shows
     * the nomodules text. After the task runs, any array whose key is missing becomes null through
     * optJSONArray.
     */
    private JSONArray jsonArrayCommodityName = new JSONArray();
    private JSONArray jsonArrayCategoryName = new JSONArray();
    private JSONArray jsonArrayDemand = new JSONArray();
    private JSONArray jsonArraySupply = new JSONArray();
    private JSONArray jsonArrayBuyPrice = new JSONArray();
    private JSONArray jsonArraySellPrice = new JSONArray();

    public String TAG_ARRAYBUYPRICE = "arrayBuyPrice";
    public String TAG_ARRAYSELLPRICE = "arraySellPrice";
    public String TAG_ARRAYDEMAND = "arrayDemand";
    public String TAG_ARRAYSUPPLY = "arraySupply";

    private static final String ARG_SYSTEMNAME = "systemName";
    private static final String ARG_STATIONNAME = "stationName";
    private static final String ARG_PAGETITLE = "pageTitle";

    /**
     * Defaults shown until data arrives; the -1 timestamp fails the greater-than-zero check and
     * displays the none string instead of a relative time.
     */
    private String economies = "-";
    private long market_updated_at = -1;

    /* CONSTRUCTOR */
    public StationInfoWeb_Commodities() {
    }

    /**
     * Arguments go into a Bundle so they survive fragment recreation; onCreateView reads the
     * system and station names back from it.
     */
    public static StationInfoWeb_Commodities newInstance(String systemName, String stationName, String pageTitle) {
        StationInfoWeb_Commodities fragment = new StationInfoWeb_Commodities();

        Bundle args = new Bundle();
        args.putString(ARG_SYSTEMNAME, systemName);
        args.putString(ARG_STATIONNAME, stationName);
        args.putString(ARG_PAGETITLE, pageTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stationinfo_commodities, container, false);

        // Without arguments the names stay null until receiveJSONExportObject sets them.
        if (getArguments() != null) {
            systemName = getArguments().getString(ARG_SYSTEMNAME);
            stationName = getArguments().getString(ARG_STATIONNAME);
        }

        if (getActionBar() != null) getActionBar().setDisplayShowHomeEnabled(true);

        // Utils needs the host activity and its fragment manager, and the next line relies on it
        // to supply the typeface.
        if (getActivity() != null)
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        tf = utils.getTypeface();

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setCancelable(false);
        builder.setView(R.layout.layout_loading_dialog);
        pd = builder.create();

        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        LinearLayout linearLayoutOuter = view.findViewById(R.id.linearLayoutOuter);
        // Clears any children from the layout file so the outer layout holds only the generated
        // sections, in category order.
        linearLayoutOuter.removeAllViews();

        categoryTypeArray = getResources().getStringArray(R.array.commodityTypes);

        textViewClickables = new TextView[categoryTypeArray.length];
        llInners = new LinearLayout[categoryTypeArray.length];

        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.d2dp));

        for (int i = 0; i < categoryTypeArray.length; i++) {
            textViewClickables[i] = new TextView(view.getContext());

            if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false))
                textViewClickables[i].setTypeface(tf);
            textViewClickables[i].setLayoutParams(param1);
            // The view id is the category index, which lets onClick map a tapped view back to its
            // slot in the parallel arrays.
            textViewClickables[i].setId(i);
            textViewClickables[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize14sp));
            textViewClickables[i].setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_selector_blackwhite));
            // The R.id.visible tag holds the expanded state as a Boolean. It starts false, and
            // onClick and the post-execute rebuild both cast it to boolean.
            textViewClickables[i].setTag(R.id.visible, false); //custom tag
            textViewClickables[i].setPadding(
                    getResources().getDimensionPixelSize(R.dimen.d5dp),
                    getResources().getDimensionPixelSize(R.dimen.d7dp),
                    0,
                    getResources().getDimensionPixelSize(R.dimen.d7dp));
            textViewClickables[i].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_orange));
            // Upper-casing with Locale.ENGLISH keeps the result independent of the device locale;
            // a category "abc" is shown collapsed as "+ ABC".
            String textString = plus + categoryTypeArray[i].toUpperCase(Locale.ENGLISH);
            textViewClickables[i].setText(textString);
            textViewClickables[i].setOnClickListener(this);

            llInners[i] = new LinearLayout(view.getContext());
            llInners[i].setLayoutParams(param1);
            llInners[i].setTag("llInner" + i);
            llInners[i].setOrientation(LinearLayout.VERTICAL);

            View separator = new View(view.getContext());
            separator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_black));
            separator.setLayoutParams(param3);

            // Adding header, inner layout and separator in this order places each section's rows
            // directly under its own header.
            linearLayoutOuter.addView(textViewClickables[i]);
            linearLayoutOuter.addView(llInners[i]);
            linearLayoutOuter.addView(separator);
        }

        textViewStation = view.findViewById(R.id.textViewStationName);
        textViewSystem = view.findViewById(R.id.textViewSystemName);
        textViewEconomy = view.findViewById(R.id.textViewEconomy);
        textViewLastUpdated = view.findViewById(R.id.textViewLastUpdated);
        TextView tvStationName = view.findViewById(R.id.tvStationName);
        TextView tvSystemName = view.findViewById(R.id.tvSystemName);
        TextView tvEconomy = view.findViewById(R.id.tvEconomy);
        TextView tvLastUpdated = view.findViewById(R.id.tvLastUpdated);
        TextView tvMarketplace = view.findViewById(R.id.tvMarketplace);

        // The simple-font preference defaults to false, so the custom typeface applies unless the
        // user turned that setting on.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            textViewStation.setTypeface(tf);
            textViewSystem.setTypeface(tf);
            textViewEconomy.setTypeface(tf);
            textViewLastUpdated.setTypeface(tf);
            tvStationName.setTypeface(tf);
            tvSystemName.setTypeface(tf);
            tvEconomy.setTypeface(tf);
            tvMarketplace.setTypeface(tf);
            tvLastUpdated.setTypeface(tf);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Defaults to 0, so a view whose id matches no header would toggle the first category.
        int clickednumber = 0;
        for (int i = 0; i < textViewClickables.length; i++)
            if (textViewClickables[i].getId() == v.getId()) {
                clickednumber = i;
                break;
            }

        if ((boolean) textViewClickables[clickednumber].getTag(R.id.visible)) {
            textViewClickables[clickednumber].setTag(R.id.visible, false);

            textViewClickables[clickednumber].setText(
                    plus + categoryTypeArray[clickednumber].toUpperCase(Locale.ENGLISH));

            // GONE only hides the section; its rows stay attached and are shown again on the next
            // expansion without being rebuilt.
            llInners[clickednumber].setVisibility(View.GONE);

        } else {
            textViewClickables[clickednumber].setTag(R.id.visible, true);
            textViewClickables[clickednumber].setText(
                    "= " + categoryTypeArray[clickednumber].toUpperCase(Locale.ENGLISH));

            llInners[clickednumber].setVisibility(View.VISIBLE);

            // Rows are built on the first expansion and rebuilt when station data arrives. The
            // header row keeps the child count above zero, so later expansions reuse the views.
            if (llInners[clickednumber].getChildCount() == 0 && getActivity() != null)
                createViews2(llInners[clickednumber], getActivity().getLayoutInflater(), clickednumber);
        }
    }

    /**
     * Fills one section: it adds the column header row, then one row per JSON entry whose category
     * belongs to this section. If no entry matched, or no data has arrived yet, it adds a centered
     * nomodules message. A category matches when its position in commodityTypesEnglish picks the
     * same localized name as the section, so that array must keep the same order as
     * commodityTypes. For example, an English name at position 2 maps to categoryTypeArray[2] and
     * lands only in section 2.
     */
    private void createViews2(LinearLayout viewGroup, LayoutInflater inflater, int mainCategoryNumber) {
        View viewGroupHeader = inflater.inflate(R.layout.addentrytemplate_headers, viewGroup, false);
        TextView textViewSellPrice = viewGroupHeader.findViewById(R.id.tvSellPrice);
        TextView textViewBuyPrice = viewGroupHeader.findViewById(R.id.tvBuyPrice);
        TextView textViewDemand = viewGroupHeader.findViewById(R.id.tvDemand);
        TextView textViewSupply = viewGroupHeader.findViewById(R.id.tvSupply);

        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            textViewSellPrice.setTypeface(tf);
            textViewBuyPrice.setTypeface(tf);
            textViewDemand.setTypeface(tf);
            textViewSupply.setTypeface(tf);
        }
        viewGroup.addView(viewGroupHeader);

        // Null when the last JSON had no category_name array, which skips straight to the empty
        // message.
        if (jsonArrayCategoryName != null) {
            String categoryType = "";
            boolean notempty = false;

            String[] categoryTypeEnglishArray = getResources().getStringArray(R.array.commodityTypesEnglish);
            List<String> categoryTypeEnglish = Arrays.asList(categoryTypeEnglishArray);

            for (int i = 0; i < jsonArrayCategoryName.length(); i++)
                try {
                    Log.d(LOG_TAG, "json " + jsonArrayCategoryName.get(i).toString());
                    Log.d(LOG_TAG, "categoryArray " + categoryTypeArray[mainCategoryNumber]);
                    // Reset on every entry, so a category not found in the English list (indexOf
                    // gives -1) keeps an empty name and matches no section.
                    categoryType = "";

                    int index = categoryTypeEnglish.indexOf(jsonArrayCategoryName.get(i).toString());
                    if (index >= 0) categoryType = categoryTypeArray[index];

                    if (categoryType.equals(categoryTypeArray[mainCategoryNumber])) {
                        View rowItem = inflater.inflate(R.layout.inflate_commodityitem_text, viewGroup, false);
                        TextView textViewItemName = rowItem.findViewById(R.id.textViewCommodityName);
                        // The commodity name is upper-cased before lookup, then translated from
                        // the English commodity list to the localized list.
                        String commodityMySelf = utils.getTranslatedSingleText(
                                jsonArrayCommodityName.get(i).toString().toUpperCase(Locale.ENGLISH),
                                R.array.commoditiesListNewEnglish,
                                R.array.commoditiesListNew);
                        textViewItemName.setText(commodityMySelf);

                        TextView textViewSelling = rowItem.findViewById(R.id.textViewSell);
                        // "%,d" with Locale.ENGLISH groups thousands, e.g. 12345 becomes "12,345".
                        // If getInt fails with a JSONException, the catch below skips this entry
                        // before addView, so no partial row appears.
                        textViewSelling.setText(
                                String.format(Locale.ENGLISH, "%,d", jsonArraySellPrice.getInt(i)));
                        TextView textViewBuying = rowItem.findViewById(R.id.textViewBuy);
                        textViewBuying.setText(
                                String.format(Locale.ENGLISH, "%,d", jsonArrayBuyPrice.getInt(i)));

                        TextView textViewDemand2 = rowItem.findViewById(R.id.textViewDemand);
                        textViewDemand2.setText(
                                String.format(Locale.ENGLISH, "%,d", jsonArrayDemand.getInt(i)));
                        TextView textViewSupply2 = rowItem.findViewById(R.id.textViewSupply);
                        textViewSupply2.setText(
                                String.format(Locale.ENGLISH, "%,d", jsonArraySupply.getInt(i)));

                        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                            textViewItemName.setTypeface(tf);
                            textViewSelling.setTypeface(tf);
                            textViewBuying.setTypeface(tf);
                            textViewDemand2.setTypeface(tf);
                            textViewSupply2.setTypeface(tf);
                        }
                        notempty = true;
                        viewGroup.addView(rowItem);
                        Log.d(":trad", "added" + jsonArrayCommodityName.get(i).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            // Returning here keeps the empty message out of any section that received at least one
            // row.
            if (notempty) return;
        }

        TextView textView = new TextView(viewGroup.getContext());

        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false))
            textView.setTypeface(tf, Typeface.BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize14sp));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setText(getResources().getString(R.string.nomodules));
        // These padding values are raw pixels, not dp.
        textView.setPadding(0, 5, 0, 5);
        if (getContext() != null)
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_white));
        viewGroup.addView(textView);
    }

    /**
     * BACKGROUND TASK - parse JSONObject
     **********************************************************************************************************************/

    private class BackgroundTaskGetJSONArrays {
        /**
         * Stays "Error" unless the background runnable sets it, so the error dialog is the default
         * outcome.
         */
        private String result = "Error";
        /**
         * Each task instance creates its own single-thread executor, and each call to
         * receiveJSONExportObject creates a new task.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Bound to the main looper so runnableOnPostExecute can touch views safely after the
         * worker finishes.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        private void cancel() {
            handler.removeCallbacks(runnableDoInBackground);
        }

        private void execute() {
            executor.execute(runnableDoInBackground);
        }

        /**
         * Runs on the main thread once the worker posts it. Errors open a dialog through utils;
         * "Executed" fills the station fields and rebuilds the sections.
         */
        private final Runnable runnableOnPostExecute = () -> {
            switch (result) {
                case "Error":
                    utils.doDialogBuilderError(getResources().getString(R.string.errortitle),
                            getResources().getString(R.string.errormessage), true, pd);
                    break;

                case "ErrorInternet":
                    utils.doDialogBuilderError(getResources().getString(R.string.cannotconnecttitle),
                            getResources().getString(R.string.cannotconnectmessage), true, pd);
                    break;

                case "Executed":
                    Log.d(LOG_TAG, economies);
                    try {
                        textViewStation.setText(stationName.toUpperCase(Locale.ENGLISH));
                        textViewSystem.setText(systemName.toUpperCase(Locale.ENGLISH));
                        textViewEconomy.setText(utils.getTranslatedEconomy(economies));

                        try {
                            // market_updated_at is in seconds and Date needs milliseconds, so 1000
                            // seconds becomes 1,000,000 ms.
                            Date convertTime = new Date(market_updated_at * 1000);
                            Log.d(LOG_TAG, "Last Updated: " + market_updated_at);

                            long now = System.currentTimeMillis();
                            String relativeTime = DateUtils.getRelativeTimeSpanString(
                                            convertTime.getTime(),
                                            now,
                                            DateUtils.SECOND_IN_MILLIS)
                                    .toString();

                            // The relative string is always computed but shown only for a positive
                            // timestamp; the -1 default or zero shows the none string.
                            if (market_updated_at > 0) {
                                textViewLastUpdated.setText(relativeTime);
                            } else {
                                String none = getResources().getString(R.string.none);
                                textViewLastUpdated.setText(none);
                            }

                        } catch (Exception e) {
                            String none = getResources().getString(R.string.none);
                            textViewLastUpdated.setText(none);
                        }

                        // Every section is cleared so that no rows from the previous data remain.
                        // Only expanded sections are rebuilt now; collapsed ones are left empty,
                        // so onClick's child-count check builds them with the new data when they
                        // are next opened.
                        for (int i = 0; i < llInners.length; i++) {
                            llInners[i].removeAllViews();
                            if ((boolean) textViewClickables[i].getTag(R.id.visible) && getActivity() != null)
                                createViews2(llInners[i], getActivity().getLayoutInflater(), i);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        };

        /**
         * Runs on the executor thread and only swaps the array fields; all view work waits for the
         * posted runnable.
         */
        private final Runnable runnableDoInBackground = () -> {
            success = true;
            try {
                // optJSONArray gives null for a missing or non-array key instead of throwing. A
                // null jsonExport throws here instead, which the catch below turns into an Error
                // result.
                jsonArrayCommodityName = jsonExport.optJSONArray("commodity_name");
                jsonArrayCategoryName = jsonExport.optJSONArray("category_name");

                jsonArraySupply = jsonExport.optJSONArray("supply");
                jsonArrayDemand = jsonExport.optJSONArray("demand");

                jsonArrayBuyPrice = jsonExport.optJSONArray("buy_price");
                jsonArraySellPrice = jsonExport.optJSONArray("sell_price");

            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }

            result = success ? "Executed" : "Error";
            // Posting to the main-thread handler hands the result back for the UI updates.
            handler.post(runnableOnPostExecute);
        };
    }

    /**
     * Entry point for station data. It stores every value in fields before starting the task,
     * because both runnables read those fields rather than parameters.
     */
    void receiveJSONExportObject(String stationName, String systemName,
                                 String economies, long market_updated_at, JSONObject data) {
        this.stationName = stationName;
        this.systemName = systemName;
        this.economies = economies;
        this.market_updated_at = market_updated_at;
        this.jsonExport = data;

        new BackgroundTaskGetJSONArrays().execute();
    }

    /**
     * Casts the host to AppCompatActivity to reach its support action bar, and returns null when
     * the fragment is not attached.
     */
    private ActionBar getActionBar() {
        if (getActivity() != null) {
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        } else {
            return null;
        }
    }
}
