/*
 * Shows the details of one station on a swipe-to-refresh screen, filled from a JSON object handed
 * in through receiveJSONExportObject. That method stores the names, economies and JSON, then
 * starts a background task. The task copies each JSON key into this fragment's fields on its own
 * single-thread executor, then posts a result runnable to the main looper. The result runnable
 * stops the refresh spinner and either shows an error dialog or calls setTextViews, which turns
 * the fields into text: values translated through Utils, service flags as coloured yes, no or no
 * data, and comma lists. A swipe re-parses the JSON last received, and onCreateView must run first
 * because it binds the views and creates the Utils that later steps use.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold the last parsed station values; strings start as "-" and service flags as -1, so a
 * screen filled before any successful parse shows placeholders or no data rather than blanks.
 */
public class StationInfoWeb extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreateView.
     */
    private static final String ARG_SYSTEMNAME = "systemName";
    private static final String ARG_STATIONNAME = "stationName";
    private static final String ARG_PAGETITLE = "pageTitle";

    public static String TAG = "StationInfo";
    /**
     * Scroll container whose alpha is set back to full opacity after every parse, whether it
     * succeeded or failed.
     */
    private NestedScrollView rlStationInfo;

    private TextView textViewStation;
    private TextView textViewSystem;
    private TextView textViewEconomy;
    private TextView textViewLastUpdated;
    private TextView textViewMaxLandingPad;
    private TextView textViewDistanceToStar;
    private TextView textViewFaction;
    private TextView textViewGovernment;
    private TextView textViewAllegiance;
    private TextView textViewState;
    private TextView textViewStationType;
    private TextView textViewHasMarket;
    private TextView textViewHasBlackMarket;
    private TextView textViewHasRepair;
    private TextView textViewHasRefuel;
    private TextView textViewHasRearm;
    private TextView textViewHasOutfitting;
    private TextView textViewHasShipyard;
    private TextView textViewHasDocking;


    private TextView textViewHasMaterialTrader;
    private TextView textViewHasTechnologyBroker;
    private TextView textViewHasCarrierVendor;
    private TextView textViewHasCarrierAdministration;
    private TextView textViewHasInterstellarFactors;
    private TextView textViewHasUniversalCartographics;

    /**
     * Views for the commodity and ship lists; prohibited commodities and ships are shown one per
     * line, while imports and exports stay as comma lists.
     */
    private TextView textViewImportCommodities;
    private TextView textViewExportCommodities;
    private TextView textViewProhibitedCommodities;
    private TextView textViewSellingShips;

    private Utils utils;
    /**
     * Parse flag shared with the background runnable and read only by that runnable, after its try
     * block, to choose the result string.
     */
    private boolean success=true;

    /**
     * Starts as an empty object, so a swipe before receiveJSONExportObject has run fails on the
     * first key read and reports an error.
     */
    private JSONObject jsonExport = new JSONObject();
    private String stationName;
    private String systemName;
    private String pageTitle;
    private String max_landing_pad_size="-";
    private int distance_to_star=0;
    private String faction="-";
    private String government="-";
    private String allegiance="-";
    private String state="-";
    private String type="-";
    /**
     * Service flags use -1 for no data, 0 for no and 1 for yes; setTextViews indexes a two-entry
     * yes/no array with them, so only these three values can be shown.
     */
    private int has_blackmarket=-1;
    private int has_market=-1;
    private int has_refuel=-1;
    private int has_repair=-1;
    private int has_rearm=-1;
    private int has_outfitting=-1;
    private int has_shipyard=-1;
    private int has_docking=-1;
    private int has_commodities=-1;
    private int has_material_trader=-1;
    private int has_technology_broker=-1;
    private int has_carrier_vendor=-1;
    private int has_carrier_administration=-1;
    private int has_interstellar_factors=-1;
    private int has_universal_cartographics=-1;
    private String import_commodities="-";
    private String export_commodities="-";
    private String prohibited_commodities="-";
    private String economies="-";
    /**
     * Seconds since the epoch; setTextViews shows the none text for this start value and for any
     * value up to 0.
     */
    private long updated_at=-1;
    private long outfitting_updated_at=-1;
    private long market_updated_at=-1;
    private String selling_ships="-";
    private SwipeRefreshLayout swipeContainer;


    /**
     * Public no-argument constructor lets the fragment manager recreate the fragment; station
     * names reach it through the arguments set in newInstance.
     */
    public StationInfoWeb() { }

    /**
     * Puts the system name, station name and page title into the arguments bundle, which the
     * fragment manager keeps when it recreates the fragment, so onCreateView can read them again.
     */
    public static StationInfoWeb newInstance(String systemName, String stationName, String pageTitle) {
        StationInfoWeb fragment = new StationInfoWeb();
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
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Arguments are read each time the view is built; without a bundle systemName stays as it
        // was, and setTextViews later uppercases it, so it must be non-null by then.
        View view = inflater.inflate(R.layout.fragment_stationinfo,container,false);

        if (getArguments() != null) {
            systemName = getArguments().getString(ARG_SYSTEMNAME);
            stationName = getArguments().getString(ARG_STATIONNAME);
            pageTitle = getArguments().getString(ARG_PAGETITLE);
        }

        // getActionBar returns null when there is no host activity, so the home flag is only set
        // when one exists.
        if(getActionBar()!=null)
            getActionBar().setDisplayShowHomeEnabled(true);

        if(getActivity()!=null) {
            // Utils is created only when an activity exists, yet it is used below without a check,
            // so this method relies on the fragment being attached, which holds during
            // onCreateView.
            utils = new Utils(getActivity(),getContext(),getActivity().getSupportFragmentManager());
        }

        SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(requireContext());

        // Value views go into fields because setTextViews fills them later; the tv label views
        // stay local because they only receive a typeface here.
        rlStationInfo    = view.findViewById(R.id.scrollView2);

        textViewStation = view.findViewById(R.id.textViewStationName);
        textViewSystem = view.findViewById(R.id.textViewSystemName);
        textViewEconomy = view.findViewById(R.id.textViewEconomy);
        textViewLastUpdated = view.findViewById(R.id.textViewLastUpdated);
        // Label views for the header rows, kept local for the typeface step below.
        TextView tvStationName = view.findViewById(R.id.tvStationName);
        TextView tvSystemName = view.findViewById(R.id.tvSystemName);
        TextView tvEconomy = view.findViewById(R.id.tvEconomy);
        TextView tvLastUpdated = view.findViewById(R.id.tvLastUpdated);
        textViewMaxLandingPad = view.findViewById(R.id.textViewMaxLandingPad);
        textViewDistanceToStar = view.findViewById(R.id.textViewDistanceToStar);
        textViewFaction = view.findViewById(R.id.textViewFaction);
        textViewGovernment = view.findViewById(R.id.textViewGovernment);
        textViewAllegiance = view.findViewById(R.id.textViewAllegiance);
        textViewState = view.findViewById(R.id.textViewState);
        textViewStationType = view.findViewById(R.id.textViewStationType);
        textViewHasMarket = view.findViewById(R.id.textViewHasMarket);
        textViewHasBlackMarket = view.findViewById(R.id.textViewHasBlackMarket);
        textViewHasRepair = view.findViewById(R.id.textViewHasRepair);
        textViewHasRefuel = view.findViewById(R.id.textViewHasRefuel);
        textViewHasRearm = view.findViewById(R.id.textViewHasRearm);
        textViewHasOutfitting = view.findViewById(R.id.textViewHasOutfitting);
        textViewHasDocking = view.findViewById(R.id.textViewHasDocking);
        textViewHasShipyard = view.findViewById(R.id.textViewHasShipyard);
        textViewHasMaterialTrader = view.findViewById(R.id.textViewHasMaterialTrader);
        textViewHasTechnologyBroker = view.findViewById(R.id.textViewHasTechnologyBroker);
        textViewHasCarrierVendor = view.findViewById(R.id.textViewHasCarrierVendor);
        textViewHasCarrierAdministration = view.findViewById(R.id.textViewHasCarrierAdministration);
        textViewHasInterstellarFactors = view.findViewById(R.id.textViewHasInterstellarFactors);
        textViewHasUniversalCartographics = view.findViewById(R.id.textViewHasUniversalCartographics);

        textViewImportCommodities = view.findViewById(R.id.textViewImportCommodities);
        textViewExportCommodities = view.findViewById(R.id.textViewExportCommodities);
        textViewProhibitedCommodities = view.findViewById(R.id.textViewProhibitedCommodities);
        textViewSellingShips = view.findViewById(R.id.textViewSellingShips);
        TextView tvMaxLandingPad = view.findViewById(R.id.tvMaxLandingPad);
        TextView tvDistanceToStar = view.findViewById(R.id.tvDistanceToStar);
        TextView tvFaction = view.findViewById(R.id.tvFaction);
        TextView tvGovernment = view.findViewById(R.id.tvGovernment);
        TextView tvAllegiance = view.findViewById(R.id.tvAllegiance);
        TextView tvState = view.findViewById(R.id.tvState);
        TextView tvStationType = view.findViewById(R.id.tvStationType);
        TextView tvStationServices = view.findViewById(R.id.tvStationServices);
        TextView tvHasMarket = view.findViewById(R.id.tvHasMarket);
        TextView tvHasBlackMarket = view.findViewById(R.id.tvHasBlackMarket);
        TextView tvHasRepair = view.findViewById(R.id.tvHasRepair);
        TextView tvHasRefuel = view.findViewById(R.id.tvHasRefuel);
        TextView tvHasRearm = view.findViewById(R.id.tvHasRearm);
        TextView tvHasOutfitting = view.findViewById(R.id.tvHasOutfitting);
        TextView tvHasCommodities = view.findViewById(R.id.tvHasCommodities);
        TextView tvHasDocking = view.findViewById(R.id.tvHasDocking);
        TextView tvHasShipyard = view.findViewById(R.id.tvHasShipyard);
        TextView tvHasMaterialTrader = view.findViewById(R.id.tvHasMaterialTrader);
        TextView tvHasTechnologyBroker = view.findViewById(R.id.tvHasTechnologyBroker);
        TextView tvHasCarrierVendor = view.findViewById(R.id.tvHasCarrierVendor);
        TextView tvHasCarrierAdministration = view.findViewById(R.id.tvHasCarrierAdministration);
        TextView tvHasInterstellarFactors = view.findViewById(R.id.tvHasInterstellarFactors);
        TextView tvHasUniversalCartographics = view.findViewById(R.id.tvHasUniversalCartographics);
        TextView tvImportCommodities = view.findViewById(R.id.tvImportCommodities);
        TextView tvExportCommodities = view.findViewById(R.id.tvExportCommodities);
        TextView tvProhibitedCommodities = view.findViewById(R.id.tvProhibitedCommodities);
        TextView tvSellingShips = view.findViewById(R.id.tvSellingShips);

        swipeContainer = view.findViewById(R.id.swipeContainer);

        // Setup refresh listener which re-reads the station data
        swipeContainer.setOnRefreshListener(() -> {
            // A fresh task object per swipe brings a new executor and a result that starts at
            // "Error"; it re-parses the JSON stored in jsonExport rather than fetching anything
            // new.
            backgroundTaskGetStringsFromJSONObject =new BackgroundTaskGetStringsFromJSONObject();
            backgroundTaskGetStringsFromJSONObject.execute();
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        //SET TYPEFACE FOR ITEMS
        if (!sharedPreferences.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {

        // The custom typeface from Utils goes on every value and label view unless the simple-font
        // preference is true; when the preference has never been set, the default false applies
        // and the custom font is used.
        final Typeface typeface =utils.getTypeface();

        textViewMaxLandingPad.setTypeface(typeface);
        textViewDistanceToStar.setTypeface(typeface);
        textViewFaction.setTypeface(typeface);
        textViewGovernment.setTypeface(typeface);
        textViewAllegiance.setTypeface(typeface);
        textViewState.setTypeface(typeface);
        textViewStationType.setTypeface(typeface);
        textViewHasMarket.setTypeface(typeface);
        textViewHasBlackMarket.setTypeface(typeface);
        textViewHasRepair.setTypeface(typeface);
        textViewHasRefuel.setTypeface(typeface);
        textViewHasRearm.setTypeface(typeface);
        textViewHasOutfitting.setTypeface(typeface);
        textViewHasDocking.setTypeface(typeface);
        textViewHasShipyard.setTypeface(typeface);
        textViewHasMaterialTrader.setTypeface(typeface);
        textViewHasTechnologyBroker.setTypeface(typeface);
        textViewHasCarrierVendor.setTypeface(typeface);
        textViewHasCarrierAdministration.setTypeface(typeface);
        textViewHasInterstellarFactors.setTypeface(typeface);
        textViewHasUniversalCartographics.setTypeface(typeface);
        textViewImportCommodities.setTypeface(typeface);
        textViewExportCommodities.setTypeface(typeface);
        textViewProhibitedCommodities.setTypeface(typeface);
        textViewSellingShips.setTypeface(typeface);

        tvMaxLandingPad.setTypeface(typeface);
        tvDistanceToStar.setTypeface(typeface);
        tvFaction.setTypeface(typeface);
        tvGovernment.setTypeface(typeface);
        tvAllegiance.setTypeface(typeface);
        tvState.setTypeface(typeface);
        tvStationType.setTypeface(typeface);
        tvStationServices.setTypeface(typeface);
        tvHasMarket.setTypeface(typeface);
        tvHasBlackMarket.setTypeface(typeface);
        tvHasRepair.setTypeface(typeface);
        tvHasRefuel.setTypeface(typeface);
        tvHasRearm.setTypeface(typeface);
        tvHasOutfitting.setTypeface(typeface);
        tvHasDocking.setTypeface(typeface);
        tvHasShipyard.setTypeface(typeface);
        tvHasMaterialTrader.setTypeface(typeface);
        tvHasTechnologyBroker.setTypeface(typeface);
        tvHasCarrierVendor.setTypeface(typeface);
        tvHasCarrierAdministration.setTypeface(typeface);
        tvHasInterstellarFactors.setTypeface(typeface);
        tvHasUniversalCartographics.setTypeface(typeface);
        tvImportCommodities.setTypeface(typeface);
        tvExportCommodities.setTypeface(typeface);
        tvProhibitedCommodities.setTypeface(typeface);
        tvSellingShips.setTypeface(typeface);

        textViewStation.setTypeface(typeface);
        textViewSystem.setTypeface(typeface);
        textViewEconomy.setTypeface(typeface);
        textViewLastUpdated.setTypeface(typeface);

        tvStationName.setTypeface(typeface);
        tvSystemName.setTypeface(typeface);
        tvEconomy.setTypeface(typeface);
        tvLastUpdated.setTypeface(typeface);

        } // end if(simple typeFaces

        return view;
    }

    /**
     * Runs on the main thread from the result runnable after a successful parse and copies every
     * field into its view; it calls getResources, so the fragment must be attached, which that
     * caller checks with isAdded.
     */
    private void setTextViews(){
        //STATION INFO
        textViewStation.setText(stationName.toUpperCase(Locale.ENGLISH));
        // systemName comes from the arguments or receiveJSONExportObject, while stationName is
        // replaced by the JSON value during parsing; both are uppercased with an English locale so
        // the result does not depend on the device language.
        textViewSystem.setText(systemName.toUpperCase(Locale.ENGLISH));
        textViewEconomy.setText(utils.getTranslatedEconomy(economies));
        try {
             // updated_at is in seconds and Date takes milliseconds, so 90 becomes 90000; the
             // relative string is built before the check but shown only for positive values, and 0
             // or -1 shows the none text.
             long unixSeconds = updated_at * 1000;
             Date dateTime = new Date(unixSeconds);
             long now = System.currentTimeMillis();
             CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(dateTime.getTime(), now, DateUtils.SECOND_IN_MILLIS);

             if (updated_at<=0) {
                 textViewLastUpdated.setText(getResources().getString(R.string.none));
             } else {
                 textViewLastUpdated.setText(relativeTime.toString());
             }
        }catch(Exception e){
             // Any exception while building the time text falls back to the none text, and the
             // method goes on to fill the remaining views.
             textViewLastUpdated.setText(getResources().getString(R.string.none));
        }

        //STATION DETAILS
        textViewFaction.setText(utils.nullOrNone(faction.toUpperCase(Locale.ENGLISH)));
        // Landing pad size and station type go through their own Utils translators; when no parse
        // has set them, the "-" start value is passed to those translators.
        textViewMaxLandingPad.setText(utils.getTranslatedMlps(max_landing_pad_size));

        // 0 counts as no data, which is also the field's start value; any other value gets English
        // grouping separators and the light-seconds suffix, so 12345 becomes 12,345 followed by
        // R.string.ls.
        if(distance_to_star==0) {
            textViewDistanceToStar.setText(getResources().getString(R.string.nodata));
        } else {
            String sCredits= String.format(Locale.ENGLISH,"%,d",distance_to_star)+getResources().getString(R.string.ls);
            textViewDistanceToStar.setText(sCredits);
        }
        textViewFaction.setText(utils.nullOrNone(faction.toUpperCase(Locale.ENGLISH)));
        // Government and allegiance go through Utils with a pair of array resources, English and
        // localised, while faction and state are only uppercased and passed through nullOrNone.
        textViewGovernment.setText(utils.getTranslatedSingleText(government,R.array.governmentsEnglish,R.array.governments));
        textViewAllegiance.setText(utils.getTranslatedSingleText(allegiance,R.array.allegiancesEnglish,R.array.allegiances));
        textViewState.setText(utils.nullOrNone(state.toUpperCase(Locale.ENGLISH)));
        textViewStationType.setText(utils.getTranslatedStarportType(type));

        final String no =getResources().getString(R.string.no);
        final String yes=getResources().getString(R.string.yes);
        // Index 0 holds no and index 1 holds yes, so a flag value of 0 or 1 selects its word
        // directly; -1 is handled before any indexing.
        final String[] yesNo=new String[]{no,yes};

        // Every service below follows this pattern: -1 shows no data and keeps the layout's text
        // colour, 0 shows no in red, and 1 shows yes in green; a value outside -1 to 1 would index
        // past yesNo and throw.
        if(has_market==-1) {
            textViewHasMarket.setText(getResources().getString(R.string.nodata));
        } else {
            textViewHasMarket.setText(yesNo[has_market]);
        }
        if(has_market==0) {
            textViewHasMarket.setTextColor(getResources().getColor(R.color.color_red,null));
        }
        if(has_market==1) {
            textViewHasMarket.setTextColor(getResources().getColor(R.color.color_green,null));
        }
        if(has_blackmarket==-1) {
            textViewHasBlackMarket.setText(getResources().getString(R.string.nodata));
        } else {
            textViewHasBlackMarket.setText(yesNo[has_blackmarket]);
        }
        if(has_blackmarket==0) {
            textViewHasBlackMarket.setTextColor(getResources().getColor(R.color.color_red,null));
        }
        if(has_blackmarket==1) {
            textViewHasBlackMarket.setTextColor(getResources().getColor(R.color.color_green,null));
        }
        if(has_repair==-1) {
            textViewHasRepair.setText(getResources().getString(R.string.nodata));
        } else {
            textViewHasRepair.setText(yesNo[has_repair]);
        }
        if(has_repair==0) {
            textViewHasRepair.setTextColor(getResources().getColor(R.color.color_red,null));
        }
        if(has_repair==1) {
            textViewHasRepair.setTextColor(getResources().getColor(R.color.color_green,null));
        }
        if(has_refuel==-1) {
            textViewHasRefuel.setText(getResources().getString(R.string.nodata));
        } else {
            textViewHasRefuel.setText(yesNo[has_refuel]);
        }
        if(has_refuel==0) {
            textViewHasRefuel.setTextColor(getResources().getColor(R.color.color_red,null));
        }
        if(has_refuel==1) {
            textViewHasRefuel.setTextColor(getResources().getColor(R.color.color_green,null));
        }
        if(has_rearm==-1) {
            textViewHasRearm.setText(getResources().getString(R.string.nodata));
        } else {
            textViewHasRearm.setText(yesNo[has_rearm]);
        }
        if(has_rearm==0) {
            textViewHasRearm.setTextColor(getResources().getColor(R.color.color_red,null));
        }
        if(has_rearm==1) {
            textViewHasRearm.setTextColor(getResources().getColor(R.color.color_green,null));
        }
        if(has_outfitting==-1) {
            textViewHasOutfitting.setText(getResources().getString(R.string.nodata));
        } else {
            textViewHasOutfitting.setText(yesNo[has_outfitting]);
        }
        if(has_outfitting==0) {
            textViewHasOutfitting.setTextColor(getResources().getColor(R.color.color_red,null));
        }
        if(has_outfitting==1) {
            textViewHasOutfitting.setTextColor(getResources().getColor(R.color.color_green,null));
        }
        if(has_docking==-1) {
            textViewHasDocking.setText(getResources().getString(R.string.nodata));
        } else {
            textViewHasDocking.setText(yesNo[has_docking]);
        }
        if(has_docking==0) {
            textViewHasDocking.setTextColor(getResources().getColor(R.color.color_red,null));
        }
        if(has_docking==1) {
            textViewHasDocking.setTextColor(getResources().getColor(R.color.color_green,null));
        }
        if(has_shipyard==-1) {
            textViewHasShipyard.setText(getResources().getString(R.string.nodata));
        } else {
            textViewHasShipyard.setText(yesNo[has_shipyard]);
        }
        if(has_shipyard==0) {
            textViewHasShipyard.setTextColor(getResources().getColor(R.color.color_red,null));
        }
        if(has_shipyard==1) {
            textViewHasShipyard.setTextColor(getResources().getColor(R.color.color_green,null));
        }
        if(has_material_trader==-1) {
            textViewHasMaterialTrader.setText(getResources().getString(R.string.nodata));
        } else {
            textViewHasMaterialTrader.setText(yesNo[has_material_trader]);
        }
        if(has_material_trader==0) {
            textViewHasMaterialTrader.setTextColor(getResources().getColor(R.color.color_red,null));
        }
        if(has_material_trader==1) {
            textViewHasMaterialTrader.setTextColor(getResources().getColor(R.color.color_green,null));
        }
        if(has_technology_broker==-1) {
            textViewHasTechnologyBroker.setText(getResources().getString(R.string.nodata));
        } else {
            textViewHasTechnologyBroker.setText(yesNo[has_technology_broker]);
        }
        if(has_technology_broker==0) {
            textViewHasTechnologyBroker.setTextColor(getResources().getColor(R.color.color_red,null));
        }
        if(has_technology_broker==1) {
            textViewHasTechnologyBroker.setTextColor(getResources().getColor(R.color.color_green,null));
        }
        if(has_carrier_vendor==-1) {
            textViewHasCarrierVendor.setText(getResources().getString(R.string.nodata));
        } else {
            textViewHasCarrierVendor.setText(yesNo[has_carrier_vendor]);
        }
        if(has_carrier_vendor==0) {
            textViewHasCarrierVendor.setTextColor(getResources().getColor(R.color.color_red,null));
        }
        if(has_carrier_vendor==1) {
            textViewHasCarrierVendor.setTextColor(getResources().getColor(R.color.color_green,null));
        }
        if(has_carrier_administration==-1) {
            textViewHasCarrierAdministration.setText(getResources().getString(R.string.nodata));
        } else {
            textViewHasCarrierAdministration.setText(yesNo[has_carrier_administration]);
        }
        if(has_carrier_administration==0) {
            textViewHasCarrierAdministration.setTextColor(getResources().getColor(R.color.color_red,null));
        }
        if(has_carrier_administration==1) {
            textViewHasCarrierAdministration.setTextColor(getResources().getColor(R.color.color_green,null));
        }
        if(has_interstellar_factors==-1) {
            textViewHasInterstellarFactors.setText(getResources().getString(R.string.nodata));
        } else {
            textViewHasInterstellarFactors.setText(yesNo[has_interstellar_factors]);
        }
        if(has_interstellar_factors==0) {
            textViewHasInterstellarFactors.setTextColor(getResources().getColor(R.color.color_red,null));
        }
        if(has_interstellar_factors==1) {
            textViewHasInterstellarFactors.setTextColor(getResources().getColor(R.color.color_green,null));
        }
        if(has_universal_cartographics==-1) {
            textViewHasUniversalCartographics.setText(getResources().getString(R.string.nodata));
        } else {
            textViewHasUniversalCartographics.setText(yesNo[has_universal_cartographics]);
        }
        if(has_universal_cartographics==0) {
            textViewHasUniversalCartographics.setTextColor(getResources().getColor(R.color.color_red,null));
        }
        if(has_universal_cartographics==1) {
            textViewHasUniversalCartographics.setTextColor(getResources().getColor(R.color.color_green,null));
        }

        // Imports and exports are translated and keep their commas; prohibited commodities and
        // ships are translated first, then each comma becomes a newline so every item gets its own
        // line.
        textViewImportCommodities.setText(utils.getTranslatedCommodityCSV(import_commodities));
        textViewExportCommodities.setText(utils.getTranslatedCommodityCSV(export_commodities));
        textViewProhibitedCommodities.setText(utils.getTranslatedCommodityCSV(prohibited_commodities).replace(",","\n"));
        textViewSellingShips.setText(utils.getTranslatedShipsCSV(selling_ships).replace(",","\n"));
    }


    /**
     * Holds the most recent task; each swipe or receiveJSONExportObject call replaces it with a
     * new one, and nothing here stops the instance it replaces.
     */
    private BackgroundTaskGetStringsFromJSONObject backgroundTaskGetStringsFromJSONObject=null;

    /**
     * Runs the JSON parse off the main thread and reports back on it: execute submits the parse
     * runnable to a single-thread executor, and that runnable posts the result runnable to a
     * main-looper Handler. The result string, which starts as "Error", is what passes the outcome
     * from one runnable to the other.
     */
    private class BackgroundTaskGetStringsFromJSONObject {
        private String result="Error";

        /**
         * Each task object creates its own executor, so two tasks may parse at once, and both
         * write the same fragment fields.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Bound to the main looper so the result runnable can update views.
         */
        private final Handler handler =  new Handler(Looper.getMainLooper());

        private void execute() {
            executor.execute(runnableDoInBackground);
        }

        private void cancel(){
            handler.removeCallbacks(runnableDoInBackground);
        }

        /**
         * Runs on the main thread after every parse: it sets MainActivity.endCalculation, restores
         * full opacity and stops the refresh spinner whatever the outcome, then shows the error
         * dialog or fills the views. Both branches check isAdded first because getResources needs
         * an attached fragment.
         */
        private final Runnable runnableOnPostExecute =() -> {
            MainActivity.endCalculation =true;
            rlStationInfo.setAlpha(1.0f);
            swipeContainer.setRefreshing(false);

            if(result.equals("Error")) {
                if(isAdded())
                    utils.doDialogBuilderError(getResources().getString(R.string.errortitle), getResources().getString(R.string.errormessage), true,null);
            } else {
                if(isAdded())
                    setTextViews();
            }
        };

        /**
         * Copies each key from jsonExport into its field, in the order shown; the first missing or
         * wrongly typed key throws, so fields read before it keep their new values and fields
         * after it keep their earlier ones.
         */
        private final Runnable runnableDoInBackground =() -> {

            success=true;
            try {
            // Overwrites the station name passed to receiveJSONExportObject, so the JSON decides
            // the name shown on screen.
            stationName=jsonExport.getString("station_name");
            max_landing_pad_size=jsonExport.getString("max_landing_pad_size");
            distance_to_star=jsonExport.getInt("distance_to_star");
            faction=jsonExport.getString("faction");
            government=jsonExport.getString("government");
            allegiance=jsonExport.getString("allegiance");
            state=jsonExport.getString("state");
            type =jsonExport.getString("type");
            has_blackmarket=jsonExport.getInt("has_blackmarket");
            has_market=jsonExport.getInt("has_market");
            has_refuel=jsonExport.getInt("has_refuel");
            has_repair=jsonExport.getInt("has_repair");
            has_rearm=jsonExport.getInt("has_rearm");
            has_outfitting=jsonExport.getInt("has_outfitting");
            has_shipyard=jsonExport.getInt("has_shipyard");
            has_docking=jsonExport.getInt("has_docking");
            has_commodities=jsonExport.getInt("has_commodities");
            has_material_trader=jsonExport.getInt("has_material_trader");
            has_technology_broker=jsonExport.getInt("has_technology_broker");
            has_carrier_vendor=jsonExport.getInt("has_carrier_vendor");
            has_carrier_administration=jsonExport.getInt("has_carrier_administration");
            has_interstellar_factors=jsonExport.getInt("has_interstellar_factors");
            has_universal_cartographics=jsonExport.getInt("has_universal_cartographics");
            // List values are read as text and their square brackets stripped, leaving
            // comma-separated items for the Utils translators; a text of [A,B] becomes A,B.
            import_commodities=jsonExport.getString("import_commodities").replace("[","").replace("]","");
            export_commodities=jsonExport.getString("export_commodities").replace("[","").replace("]","");
            prohibited_commodities=jsonExport.getString("prohibited_commodities").replace("[","").replace("]","");
            // Economies also get a space after each comma, so [A,B] becomes A, B; this overwrites
            // the economies passed to receiveJSONExportObject.
            economies=jsonExport.getString("economies").replace("[","").replace("]","").replace(",",", ");
            // The three timestamps are read as longs; only updated_at is used by setTextViews, and
            // market_updated_at here overwrites the value passed to receiveJSONExportObject.
            updated_at=jsonExport.getLong("updated_at");
            outfitting_updated_at=jsonExport.getLong("outfitting_updated_at");
            market_updated_at=jsonExport.getLong("market_updated_at");
            selling_ships=jsonExport.getString("selling_ships").replace("[","").replace("]","");
            } catch (JSONException e) {
                // success is reset to true at the start of each run and set to false here, so only
                // this run reports "Error".
                success=false;
                e.printStackTrace();
            }
            // result is set only after the whole try block, so the result runnable sees "Executed"
            // only when every key parsed.
            if(success) result = "Executed";
            else result = "Error";

            // Posting to the main-looper Handler moves the remaining work to the UI thread, where
            // setTextViews reads the fields written above.
            handler.post(runnableOnPostExecute);
        };
    }

    /**
     * Package-level entry point for station data: stores the names, economies, market time and
     * JSON reference, then starts a parse at once. The stored JSON is also what every later swipe
     * refresh parses.
     */
    void receiveJSONExportObject(String station_name, String system_name, String
            economies,  long market_updated_at, JSONObject jsonEDTP) {
        this.stationName=station_name;
        this.systemName=system_name;
        this.economies=economies;
        this.market_updated_at=market_updated_at;
        this.jsonExport=jsonEDTP;
        backgroundTaskGetStringsFromJSONObject=new BackgroundTaskGetStringsFromJSONObject();
        backgroundTaskGetStringsFromJSONObject.execute();
    }

    /**
     * Casts the host activity to AppCompatActivity, so this fragment must be hosted by one; with
     * no host it returns null, and the caller in onCreateView then skips the action bar step.
     */
    private ActionBar getActionBar() {
        return (getActivity() != null) ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

}
