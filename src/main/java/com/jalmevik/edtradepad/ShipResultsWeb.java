/*
 * Supplies the ship search to StationResultsWeb, which runs loading, sorting, swiping and taps and
 * calls back into these methods. newInstance packs the search into fragment arguments and onCreate
 * unpacks them; url turns them into the query, and row builds one ShipItemWeb from each index of
 * the server's export arrays. The adapter made in createAdapter shares finalItemsToShow, so
 * removals and sorts in the base class act on the list the rows are drawn from. Menu items 1 to 4
 * choose an order or reverse it.
 */
package com.jalmevik.edtradepad;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stations within range that sell the ship, nearest first; a tap opens the station.
 */
public class ShipResultsWeb extends StationResultsWeb<ShipItemWeb> {

    public static final String TAG = "ShipResultsWeb";
    private static final String LOG_TAG = "ShipResultsWeb_Log";
    private static final String ARG_SYSTEMNAME = "systemName";
    private static final String ARG_STATIONNAME = "stationName";
    private static final String ARG_SHIPNAME = "shipName";
    private static final String ARG_MAXDISTANCE = "maxJumpDistance";
    private static final String ARG_MLPS = "Mlps";
    private static final String ARG_MAXDFS = "MaxDfs";
    private static final String ARG_NOPERMITSYSTEMS = "noPermitSystems";
    private static final String ARG_INCLUDEFLEETCARRIERS = "includeFleetCarriers";
    /**
     * Filled from the arguments in onCreate; heading and url read them, and both run after
     * onCreate.
     */
    private String systemName, stationName, shipName, Mlps;
    /**
     * Sent to the server unchanged in url, with no range check here.
     */
    private int maxDistance, maxDfs, noPermitSystems, includeFleetCarriers;
    private ShipItemAdapterRecyclerView crAdapter;

    public static ShipResultsWeb newInstance(String systemName, String stationName, String shipName, int maxDistance, String mlps,
                                             int maxDfs, int noPermitSystems, int includeFleetCarriers) {
        ShipResultsWeb fragment = new ShipResultsWeb();
        Bundle args = new Bundle();
        args.putString(ARG_SYSTEMNAME, systemName);
        args.putString(ARG_STATIONNAME, stationName);
        args.putString(ARG_SHIPNAME, shipName);
        args.putInt(ARG_MAXDISTANCE, maxDistance);
        args.putString(ARG_MLPS, mlps);
        args.putInt(ARG_MAXDFS, maxDfs);
        args.putInt(ARG_NOPERMITSYSTEMS, noPermitSystems);
        args.putInt(ARG_INCLUDEFLEETCARRIERS, includeFleetCarriers);
        // Arguments are kept when the fragment is recreated and fields are not, so onCreate reads
        // the values back from them.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            systemName = getArguments().getString(ARG_SYSTEMNAME);
            stationName = getArguments().getString(ARG_STATIONNAME);
            shipName = getArguments().getString(ARG_SHIPNAME);
            maxDistance = getArguments().getInt(ARG_MAXDISTANCE);
            Mlps = getArguments().getString(ARG_MLPS);
            maxDfs = getArguments().getInt(ARG_MAXDFS);
            noPermitSystems = getArguments().getInt(ARG_NOPERMITSYSTEMS);
            includeFleetCarriers = getArguments().getInt(ARG_INCLUDEFLEETCARRIERS);
        }
        // Set in onCreate so the order is known before showResults first sorts the list.
        setFirstSortOrder(Comparator.comparingDouble(ShipItemWeb::getDistance));
    }

    @Override
    String title() {
        return getResources().getString(R.string.shipsearch);
    }

    @Override
    String heading() {
        // The heading is the commodityentriesfor text followed directly by the ship name as utils
        // translates it.
        return getResources().getString(R.string.commodityentriesfor)
                + utils.getTranslatedSingleText(shipName, R.array.shipnamesEnglish, R.array.shipnames);
    }

    @Override
    RecyclerView.Adapter<?> createAdapter() {
        // finalItemsToShow is passed as the same list object, so the base class's clear, sort and
        // reverse change what the adapter shows once it is notified.
        crAdapter = new ShipItemAdapterRecyclerView(getActivity(), finalItemsToShow);
        crAdapter.setOnItemClickListener(new ShipItemAdapterRecyclerView.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                openStation(position);
            }

            @Override
            public void onItemLongClick(int position, View v) {
                // A long press only logs the position.
                Log.d(LOG_TAG, "onItemLongClick pos = " + position);
            }
        });
        return crAdapter;
    }

    @Override
    void remove(int position) {
        // The adapter is given the item at that position, not the index.
        crAdapter.remove(finalItemsToShow.get(position));
    }

    @Override
    String url() {
        // Text values are encoded with Uri.encode, so a name such as "Sol A" is sent as "Sol%20A";
        // the numbers go as plain decimal text.
        return "https://tradequery.example/queries/find-ships.php?systemname=" + Uri.encode(systemName)
                + "&stationname=" + Uri.encode(stationName) + "&shipname=" + Uri.encode(shipName)
                + "&maxdistance=" + maxDistance + "&distancefromstar=" + maxDfs + "&mlps=" + Uri.encode(Mlps)
                + "&nopermitsystems=" + noPermitSystems + "&includefleetcarriers=" + includeFleetCarriers;
    }

    @Override
    ShipItemWeb row(JSONObject export, int i) throws JSONException {
        // The export fields are parallel arrays, and index i across all of them is one station.
        // The brackets are stripped from the economies value before translation, so "[Extraction]"
        // is passed on as "Extraction".
        return new ShipItemWeb(export.getJSONArray("station_name").getString(i), export.getJSONArray("system_name").getString(i),
                utils.getTranslatedEconomy(export.getJSONArray("economies").getString(i).replace("[", "").replace("]", "")),
                export.getJSONArray("distance").getDouble(i), export.getJSONArray("ship_name").getString(i),
                export.getJSONArray("collected_at").getLong(i));
    }

    @Override
    String systemOf(ShipItemWeb item) {
        return item.system;
    }

    @Override
    String stationOf(ShipItemWeb item) {
        return item.station;
    }

    @Override
    void addSortItems(Menu menu) {
        // These ids must match the cases in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.sortbydistance));
        menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.sortbyaz));
        menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.sortbylastupdated));
        menu.add(Menu.NONE, 4, Menu.NONE, getResources().getString(R.string.switchascdesc));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                setSortBy(Comparator.comparingDouble(ShipItemWeb::getDistance));
                return true;
            case 2:
                // Compares station names without regard to case, so "abel" sorts before "Bell".
                setSortBy((o1, o2) -> o1.getStation().compareToIgnoreCase(o2.getStation()));
                return true;
            case 3:
                // The arguments are swapped so that the newest collected_at comes first.
                setSortBy((o1, o2) -> Long.compare(o2.getDateModified(), o1.getDateModified()));
                return true;
            case 4:
                // Reverses the current list in place and leaves the stored comparator as it is, so
                // a later refresh sorts in the chosen order's own direction again.
                setAscendingDescending();
                return true;
            default:
                // Other ids give false, so the host can handle them.
                return false;
        }
    }
}
