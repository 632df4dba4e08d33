/*
 * Searches the server for stations near a system that trade one commodity, building on
 * StationResultsWeb. onCreate reads the search options from the arguments, decides buying from
 * buyOrSell and sets price as the first sort order. The overridden methods then give that base
 * class the title, heading, query URL, the adapter, and a way to turn the i-th entry of the
 * reply's parallel arrays into a CommodityItemWeb. The sort menu maps five item ids to comparators
 * or to flipping the direction.
 */
package com.jalmevik.edtradepad;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stations within range that sell the commodity (buy or sell "Buy": where the user can buy it) or
 * buy it ("Sell"), best price first; a tap opens the station.
 */
public class CommodityResultsWeb extends StationResultsWeb<CommodityItemWeb> {

    public static final String TAG = "CommodityResultsWeb";
    private static final String ARG_SYSTEMNAME = "systemName";
    private static final String ARG_STATIONNAME = "stationName";
    private static final String ARG_COMMODITYNAME = "commodityName";
    private static final String ARG_MAXDISTANCE = "maxJumpDistance";
    private static final String ARG_MLPS = "Mlps";
    private static final String ARG_MAXDFS = "MaxDfs";
    private static final String ARG_BUYORSELL = "buyOrSell";
    private static final String ARG_ISPLANETARY = "isPlanetary";
    private static final String ARG_NOPERMITSYSTEMS = "noPermitSystems";
    private static final String ARG_INCLUDEFLEETCARRIERS = "includeFleetCarriers";
    private static final String ARG_INCLUDEODYSSEYSETTLEMENTS = "includeOdysseySettlements";
    private static final String ARG_MINSUPPLY = "minSupply";
    private static final String ARG_MINDEMAND = "minDemand";
    private String systemName, stationName, commodityName, Mlps, buyOrSell;
    /**
     * The int options are sent as numbers exactly as given; the string options are percent-encoded
     * in url.
     */
    private int maxDistance, maxDfs, isPlanetary, noPermitSystems, includeFleetCarriers, includeOdysseySettlements, minSupply, minDemand;
    private boolean buying;
    private CommodityItemAdapterRecyclerView crAdapter;

    public static CommodityResultsWeb newInstance(String systemName, String stationName, String commodityName, int maxDistance, String mlps,
                                                  int maxDfs, String buyOrSell, int isPlanetary, int noPermitSystems, int includeFleetCarriers,
                                                  int includeOdysseySettlements, int minSupply, int minDemand) {
        CommodityResultsWeb fragment = new CommodityResultsWeb();
        Bundle args = new Bundle();
        args.putString(ARG_SYSTEMNAME, systemName);
        args.putString(ARG_STATIONNAME, stationName);
        args.putString(ARG_COMMODITYNAME, commodityName);
        args.putInt(ARG_MAXDISTANCE, maxDistance);
        args.putString(ARG_MLPS, mlps);
        args.putInt(ARG_MAXDFS, maxDfs);
        args.putString(ARG_BUYORSELL, buyOrSell);
        args.putInt(ARG_ISPLANETARY, isPlanetary);
        args.putInt(ARG_NOPERMITSYSTEMS, noPermitSystems);
        args.putInt(ARG_INCLUDEFLEETCARRIERS, includeFleetCarriers);
        args.putInt(ARG_INCLUDEODYSSEYSETTLEMENTS, includeOdysseySettlements);
        args.putInt(ARG_MINSUPPLY, minSupply);
        args.putInt(ARG_MINDEMAND, minDemand);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            systemName = getArguments().getString(ARG_SYSTEMNAME);
            stationName = getArguments().getString(ARG_STATIONNAME);
            commodityName = getArguments().getString(ARG_COMMODITYNAME);
            maxDistance = getArguments().getInt(ARG_MAXDISTANCE);
            Mlps = getArguments().getString(ARG_MLPS);
            maxDfs = getArguments().getInt(ARG_MAXDFS);
            buyOrSell = getArguments().getString(ARG_BUYORSELL);
            isPlanetary = getArguments().getInt(ARG_ISPLANETARY);
            noPermitSystems = getArguments().getInt(ARG_NOPERMITSYSTEMS);
            includeFleetCarriers = getArguments().getInt(ARG_INCLUDEFLEETCARRIERS);
            includeOdysseySettlements = getArguments().getInt(ARG_INCLUDEODYSSEYSETTLEMENTS);
            minSupply = getArguments().getInt(ARG_MINSUPPLY);
            minDemand = getArguments().getInt(ARG_MINDEMAND);
        }
        // Any value other than Buy in any case, including a missing one, means selling. This must
        // run before byPrice, which reads buying.
        buying = "Buy".equalsIgnoreCase(buyOrSell);
        setFirstSortOrder(byPrice());
    }

    @Override
    String title() {
        return getResources().getString(R.string.searchcommodities);
    }

    @Override
    String heading() {
        return getResources().getString(R.string.commodityentriesfor)
                + utils.getTranslatedSingleText(commodityName, R.array.commoditiesListNewEnglish, R.array.commoditiesListNew);
    }

    @Override
    RecyclerView.Adapter<?> createAdapter() {
        // The adapter gets finalItemsToShow itself rather than a copy, so rows placed in that list
        // are what it shows.
        crAdapter = new CommodityItemAdapterRecyclerView(getActivity(), finalItemsToShow, buying);
        // A tap passes the adapter position to openStation.
        crAdapter.setOnItemClickListener((position, v) -> openStation(position));
        return crAdapter;
    }

    @Override
    void remove(int position) {
        // Finds the item at that position and lets the adapter remove it by identity, so list and
        // view change together.
        crAdapter.remove(finalItemsToShow.get(position));
    }

    @Override
    String url() {
        // Strings are percent-encoded; numbers are appended as decimal text, as in maxdistance=50.
        return "https://tradequery.example/queries/find-commodities.php?systemname=" + Uri.encode(systemName)
                + "&stationname=" + Uri.encode(stationName) + "&commodityname=" + Uri.encode(commodityName)
                + "&maxdistance=" + maxDistance + "&distancefromstar=" + maxDfs + "&mlps=" + Uri.encode(Mlps)
                + "&buyorsell=" + Uri.encode(buyOrSell) + "&isplanetary=" + isPlanetary + "&nopermitsystems=" + noPermitSystems
                + "&includefleetcarriers=" + includeFleetCarriers + "&includeodysseysettlements=" + includeOdysseySettlements
                + "&minsupply=" + minSupply + "&mindemand=" + minDemand;
    }

    @Override
    CommodityItemWeb row(JSONObject export, int i) throws JSONException {
        // Reads index i of each parallel array in the export object; a missing key or a short
        // array throws JSONException. Brackets are stripped from economies but commas are kept, so
        // [A,B] becomes A,B. collected_at is in seconds, which the adapter turns into
        // milliseconds.
        return new CommodityItemWeb(export.getJSONArray("station_name").getString(i), export.getJSONArray("system_name").getString(i),
                export.getJSONArray("economies").getString(i).replace("[", "").replace("]", ""),
                export.getJSONArray("distance").getDouble(i), export.getJSONArray("price").getInt(i),
                export.getJSONArray("quantity").getLong(i), export.getJSONArray("collected_at").getLong(i));
    }

    @Override
    String systemOf(CommodityItemWeb item) {
        return item.system;
    }

    @Override
    String stationOf(CommodityItemWeb item) {
        return item.station;
    }

    /** The cheapest first when buying, the best paying first when selling. */
    private Comparator<CommodityItemWeb> byPrice() {
        // Example: prices 120 and 95 sort as 95, 120 when buying and as 120, 95 when selling.
        Comparator<CommodityItemWeb> cheapestFirst = Comparator.comparingInt(item -> item.price);
        return buying ? cheapestFirst : cheapestFirst.reversed();
    }

    @Override
    void addSortItems(Menu menu) {
        // The ids 1 to 5 must match the cases in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.sortbyprice));
        menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.sortbydistance));
        menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.sortbyaz));
        menu.add(Menu.NONE, 4, Menu.NONE, getResources().getString(R.string.sortbylastupdated));
        menu.add(Menu.NONE, 5, Menu.NONE, getResources().getString(R.string.switchascdesc));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                setSortBy(byPrice());
                return true;
            case 2:
                // Nearest first.
                setSortBy(Comparator.comparingDouble(row -> row.distance));
                return true;
            case 3:
                // A to Z by station name, ignoring case.
                setSortBy((o1, o2) -> o1.station.compareToIgnoreCase(o2.station));
                return true;
            case 4:
                // The arguments are swapped so the most recently collected entry comes first.
                setSortBy((o1, o2) -> Long.compare(o2.datemodified, o1.datemodified));
                return true;
            case 5:
                setAscendingDescending();
                return true;
            default:
                // Any other id is left to the activity and other fragments.
                return false;
        }
    }
}
