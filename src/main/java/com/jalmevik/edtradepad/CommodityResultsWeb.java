package com.jalmevik.edtradepad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
 * Stations within range that sell the commodity (buy or sell "Buy": where the user can buy it) or
 * buy it ("Sell"), best price first; a tap opens the station.
 */
public class CommodityResultsWeb extends Fragment {

    public static final String TAG = "CommodityResultsWeb";
    private static final String LOG_TAG = "CommodityResultsWeb_Log";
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
    private int maxDistance, maxDfs, isPlanetary, noPermitSystems, includeFleetCarriers, includeOdysseySettlements, minSupply, minDemand;
    private boolean buying;
    private final ArrayList<CommodityItemWeb> finalItemsToShow = new ArrayList<>();
    private Comparator<CommodityItemWeb> sortOrder;
    private CommodityItemAdapterRecyclerView crAdapter;
    private Submit_StationInfo.OnFragmentInteractionListener mListener;
    private AVLoadingIndicatorView avi;
    private TextView textViewLoading, mEmptyView;
    private SwipeRefreshLayout swipeContainer;
    private Utils utils;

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
        setHasOptionsMenu(true);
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
        buying = "Buy".equalsIgnoreCase(buyOrSell);
        sortOrder = byPrice();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_commodity, container, false);
        utils = new Utils(requireActivity(), getContext(), requireActivity().getSupportFragmentManager());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        setTitle(getResources().getString(R.string.searchcommodities));

        avi = rootView.findViewById(R.id.aviProgressIndicator);
        textViewLoading = rootView.findViewById(R.id.textViewLoading);
        TextView textViewCommodity = rootView.findViewById(R.id.textViewCommodity);
        textViewCommodity.setText(getResources().getString(R.string.commodityentriesfor)
                + utils.getTranslatedSingleText(commodityName, R.array.commoditiesListNewEnglish, R.array.commoditiesListNew));

        crAdapter = new CommodityItemAdapterRecyclerView(getActivity(), finalItemsToShow, buying);
        RecyclerView mListView = rootView.findViewById(android.R.id.list);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListView.setAdapter(crAdapter);
        crAdapter.setOnItemClickListener((position, v) -> {
            MainActivity.endCalculation = false;
            if (mListener != null) {
                MainActivity.backPressed = false;
                mListener.onFragmentInteractionSubmit_StationInfo(finalItemsToShow.get(position).system, finalItemsToShow.get(position).station);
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

        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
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
        String url = "https://tradequery.example/queries/find-commodities.php?systemname=" + Uri.encode(systemName)
                + "&stationname=" + Uri.encode(stationName) + "&commodityname=" + Uri.encode(commodityName)
                + "&maxdistance=" + maxDistance + "&distancefromstar=" + maxDfs + "&mlps=" + Uri.encode(Mlps)
                + "&buyorsell=" + Uri.encode(buyOrSell) + "&isplanetary=" + isPlanetary + "&nopermitsystems=" + noPermitSystems
                + "&includefleetcarriers=" + includeFleetCarriers + "&includeodysseysettlements=" + includeOdysseySettlements
                + "&minsupply=" + minSupply + "&mindemand=" + minDemand;
        Activity activity = requireActivity();
        new HttpUtil(activity, TAG).get(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                ArrayList<CommodityItemWeb> items = new ArrayList<>();
                int emptyText = R.string.noroutes;
                try {
                    if (result.equals("-1")) {
                        emptyText = R.string.norouteserror;
                    } else {
                        JSONObject export = new JSONObject(result).getJSONObject("export");
                        JSONArray systems = export.getJSONArray("system_name");
                        for (int i = 0; i < systems.length(); i++) {
                            items.add(new CommodityItemWeb(export.getJSONArray("station_name").getString(i), systems.getString(i),
                                    export.getJSONArray("economies").getString(i).replace("[", "").replace("]", ""),
                                    export.getJSONArray("distance").getDouble(i), export.getJSONArray("price").getInt(i),
                                    export.getJSONArray("quantity").getLong(i), export.getJSONArray("collected_at").getLong(i)));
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

    private void showResults(ArrayList<CommodityItemWeb> items, int emptyText) {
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

    /** The cheapest first when buying, the best paying first when selling. */
    private Comparator<CommodityItemWeb> byPrice() {
        Comparator<CommodityItemWeb> cheapestFirst = Comparator.comparingInt(item -> item.price);
        return buying ? cheapestFirst : cheapestFirst.reversed();
    }

    private void setSortBy(Comparator<CommodityItemWeb> order) {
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
        setTitle(getResources().getString(R.string.searchcommodities));
        menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.sortbyprice));
        menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.sortbydistance));
        menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.sortbyaz));
        menu.add(Menu.NONE, 4, Menu.NONE, getResources().getString(R.string.sortbylastupdated));
        menu.add(Menu.NONE, 5, Menu.NONE, getResources().getString(R.string.switchascdesc));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                setSortBy(byPrice());
                return true;
            case 2:
                setSortBy(Comparator.comparingDouble(row -> row.distance));
                return true;
            case 3:
                setSortBy((o1, o2) -> o1.station.compareToIgnoreCase(o2.station));
                return true;
            case 4:
                setSortBy((o1, o2) -> Long.compare(o2.datemodified, o1.datemodified));
                return true;
            case 5:
                Collections.reverse(finalItemsToShow);
                crAdapter.notifyDataSetChanged();
                return true;
            default:
                Log.d(LOG_TAG, "unknown menu item " + item.getItemId());
                return false;
        }
    }
}
