package com.jalmevik.edtradepad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stations within range that sell the ship, nearest first; a tap opens the station.
 */
public class ShipResultsWeb extends Fragment {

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
    private String systemName, stationName, shipName, Mlps;
    private int maxDistance, maxDfs, noPermitSystems, includeFleetCarriers;
    private final ArrayList<ShipItemWeb> finalItemsToShow = new ArrayList<>();
    private Comparator<ShipItemWeb> sortOrder = Comparator.comparingDouble(ShipItemWeb::getDistance);
    private ShipItemAdapterRecyclerView crAdapter;
    private Submit_StationInfo.OnFragmentInteractionListener mListener;
    private AVLoadingIndicatorView avi;
    private TextView textViewLoading, mEmptyView;
    private SwipeRefreshLayout swipeContainer;
    private Utils utils;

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
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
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
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is shared with the commodity and module results screens.
        View rootView = inflater.inflate(R.layout.fragment_commodity, container, false);
        utils = new Utils(requireActivity(), getContext(), requireActivity().getSupportFragmentManager());
        setTitle(getResources().getString(R.string.shipsearch));

        avi = rootView.findViewById(R.id.aviProgressIndicator);
        textViewLoading = rootView.findViewById(R.id.textViewLoading);
        TextView textViewCommodity = rootView.findViewById(R.id.textViewCommodity);
        textViewCommodity.setText(getResources().getString(R.string.commodityentriesfor)
                + utils.getTranslatedSingleText(shipName, R.array.shipnamesEnglish, R.array.shipnames));

        crAdapter = new ShipItemAdapterRecyclerView(getActivity(), finalItemsToShow);
        RecyclerView mListView = rootView.findViewById(android.R.id.list);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListView.setAdapter(crAdapter);
        crAdapter.setOnItemClickListener(new ShipItemAdapterRecyclerView.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                MainActivity.endCalculation = false;
                if (mListener != null) {
                    MainActivity.backPressed = false;
                    mListener.onFragmentInteractionSubmit_StationInfo(finalItemsToShow.get(position).system, finalItemsToShow.get(position).station);
                }
            }

            @Override
            public void onItemLongClick(int position, View v) {
                Log.d(LOG_TAG, "onItemLongClick pos = " + position);
            }
        });
        // Swiping a row to the left takes that row away.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                crAdapter.remove(finalItemsToShow.get(viewHolder.getBindingAdapterPosition()));
            }
        }).attachToRecyclerView(mListView);

        mEmptyView = rootView.findViewById(android.R.id.empty);
        mEmptyView.setVisibility(View.GONE);
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(this::getResults);
        swipeContainer.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_red_light);

        if (!MainActivity.endCalculation) {
            getResults();
        } else {
            avi.hide();
            textViewLoading.setVisibility(View.GONE);
        }

        if (!PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            Typeface tf = utils.getTypeface();
            textViewLoading.setTypeface(tf);
            textViewCommodity.setTypeface(tf);
        }
        return rootView;
    }

    /**
     * Asks the server for the stations and shows them once parsed; a failed call or a "-1"
     * answer shows its text in place of the list.
     */
    private void getResults() {
        finalItemsToShow.clear();
        crAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(View.GONE);
        avi.show();
        textViewLoading.setVisibility(View.VISIBLE);
        String url = "https://tradequery.example/queries/find-ships.php?systemname=" + Uri.encode(systemName)
                + "&stationname=" + Uri.encode(stationName) + "&shipname=" + Uri.encode(shipName)
                + "&maxdistance=" + maxDistance + "&distancefromstar=" + maxDfs + "&mlps=" + Uri.encode(Mlps)
                + "&nopermitsystems=" + noPermitSystems + "&includefleetcarriers=" + includeFleetCarriers;
        Activity activity = requireActivity();
        new HttpUtil(activity, TAG).get(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                ArrayList<ShipItemWeb> items = new ArrayList<>();
                int emptyText = R.string.noroutes;
                try {
                    if (result.equals("-1")) {
                        emptyText = R.string.norouteserror;
                    } else {
                        JSONObject export = new JSONObject(result).getJSONObject("export");
                        JSONArray systems = export.getJSONArray("system_name");
                        for (int i = 0; i < systems.length(); i++) {
                            items.add(new ShipItemWeb(export.getJSONArray("station_name").getString(i), systems.getString(i),
                                    utils.getTranslatedEconomy(export.getJSONArray("economies").getString(i).replace("[", "").replace("]", "")),
                                    export.getJSONArray("distance").getDouble(i), export.getJSONArray("ship_name").getString(i),
                                    export.getJSONArray("collected_at").getLong(i)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    emptyText = R.string.norouteserror;
                }
                int finalEmptyText = emptyText;
                activity.runOnUiThread(() -> showResults(items, finalEmptyText));
            }

            @Override
            public void onFailure() {
                int emptyText = utils.isInternetWorking() ? R.string.norouteserror : R.string.noroutesinternet;
                activity.runOnUiThread(() -> showResults(new ArrayList<>(), emptyText));
            }
        });
    }

    private void showResults(ArrayList<ShipItemWeb> items, int emptyText) {
        if (!isAdded()) return;
        avi.hide();
        textViewLoading.setVisibility(View.GONE);
        swipeContainer.setRefreshing(false);
        finalItemsToShow.addAll(items);
        if (finalItemsToShow.isEmpty()) {
            mEmptyView.setText(getResources().getString(emptyText));
            mEmptyView.setVisibility(View.VISIBLE);
        }
        setSortBy(sortOrder);
        MainActivity.endCalculation = true;
    }

    private void setSortBy(Comparator<ShipItemWeb> order) {
        sortOrder = order;
        finalItemsToShow.sort(order);
        crAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mListener = (Submit_StationInfo.OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private ActionBar getActionBar() {
        return getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    private void setTitle(String title) {
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.clear();
        setTitle(getResources().getString(R.string.shipsearch));
        menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.sortbydistance));
        menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.sortbyaz));
        menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.sortbylastupdated));
        menu.add(Menu.NONE, 4, Menu.NONE, getResources().getString(R.string.switchascdesc));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                setSortBy(Comparator.comparingDouble(ShipItemWeb::getDistance));
                return true;
            case 2:
                setSortBy((o1, o2) -> o1.getStation().compareToIgnoreCase(o2.getStation()));
                return true;
            case 3:
                setSortBy((o1, o2) -> Long.compare(o2.getDateModified(), o1.getDateModified()));
                return true;
            case 4:
                Collections.reverse(finalItemsToShow);
                crAdapter.notifyDataSetChanged();
                return true;
            default:
                return false;
        }
    }
}
