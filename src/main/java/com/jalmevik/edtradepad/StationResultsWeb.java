/*
 * Runs a search results screen for its subclasses, which supply the texts, the adapter, the query
 * url, the row parser and the sort menu. getResults empties the shared list, shows the loader and
 * queries the server through HttpUtil. The callback parses the rows and posts them with
 * runOnUiThread to showResults, which fills finalItemsToShow, shows an empty text when nothing
 * came, sorts by the current order and sets MainActivity.endCalculation true. onCreateView asks
 * the server only while that flag is false, and openStation sets it false.
 */
package com.jalmevik.edtradepad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
 * The stations that a commodity or ship search found, in ModuleResultsWeb's shape: asked of the
 * server when the screen is new, sorted, refreshed by a pull, a row swiped away, and a tap opens
 * the station. Rows come from the server's "export" arrays, counted by "system_name".
 */
abstract class StationResultsWeb<T> extends Fragment {

    /**
     * Shared with the adapter, so every change here must be followed by a notify on crAdapter, as
     * getResults, setSortBy and setAscendingDescending do.
     */
    final ArrayList<T> finalItemsToShow = new ArrayList<>();
    Utils utils;
    /**
     * The current order; showResults sorts with it, so a refresh keeps the last order chosen.
     */
    private Comparator<T> sortOrder;
    private RecyclerView.Adapter<?> crAdapter;
    /**
     * Set in onAttach and null after onDetach, which openStation checks before calling it.
     */
    private Submit_StationInfo.OnFragmentInteractionListener mListener;
    private AVLoadingIndicatorView avi;
    private TextView textViewLoading, mEmptyView;
    private SwipeRefreshLayout swipeContainer;

    /** The action bar title and the heading above the list. */
    abstract String title();

    abstract String heading();

    abstract RecyclerView.Adapter<?> createAdapter();

    /** Takes the row out of the adapter, which shares finalItemsToShow. */
    abstract void remove(int position);

    abstract String url();

    abstract T row(JSONObject export, int i) throws JSONException;

    abstract String systemOf(T item);

    abstract String stationOf(T item);

    /** Adds the sort items to the menu; onOptionsItemSelected answers them. */
    abstract void addSortItems(Menu menu);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the sort items never appear.
        setHasOptionsMenu(true);
    }

    /** The first order of the list, before a sort is picked. */
    void setFirstSortOrder(Comparator<T> order) {
        sortOrder = order;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is shared with the module and station search results screens.
        View rootView = inflater.inflate(R.layout.fragment_commodity, container, false);
        // Made before heading(), createAdapter() and the server call, since subclasses use utils
        // in heading and row.
        utils = new Utils(requireActivity(), getContext(), requireActivity().getSupportFragmentManager());
        setTitle(title());

        avi = rootView.findViewById(R.id.aviProgressIndicator);
        textViewLoading = rootView.findViewById(R.id.textViewLoading);
        TextView textViewCommodity = rootView.findViewById(R.id.textViewCommodity);
        textViewCommodity.setText(heading());

        // Must exist before getResults, which notifies it straight away.
        crAdapter = createAdapter();
        RecyclerView mListView = rootView.findViewById(android.R.id.list);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListView.setAdapter(crAdapter);
        // Swiping a row to the left takes that row away.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Dragging rows is turned off; only the left swipe is handled.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // Takes the adapter position at swipe time, which already accounts for earlier
                // removals.
                remove(viewHolder.getBindingAdapterPosition());
            }
        }).attachToRecyclerView(mListView);

        mEmptyView = rootView.findViewById(android.R.id.empty);
        mEmptyView.setVisibility(View.GONE);
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        // A pull runs getResults, which empties the list first, so the old rows disappear until
        // the answer arrives.
        swipeContainer.setOnRefreshListener(this::getResults);
        swipeContainer.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Coming back from a station keeps the list; a new screen asks the server.
        if (!MainActivity.endCalculation) {
            getResults();
        } else {
            avi.hide();
            textViewLoading.setVisibility(View.GONE);
        }

        // The setting defaults to false, so the custom typeface is used unless simple font has
        // been switched on.
        if (!PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            Typeface tf = utils.getTypeface();
            textViewLoading.setTypeface(tf);
            textViewCommodity.setTypeface(tf);
        }
        return rootView;
    }

    /** Opens the station of the tapped row. */
    void openStation(int position) {
        // endCalculation false makes the next onCreateView of a results screen ask the server
        // again.
        MainActivity.endCalculation = false;
        if (mListener != null) {
            MainActivity.backPressed = false;
            // Both names come from the subclass for the row at this position.
            mListener.onFragmentInteractionSubmit_StationInfo(systemOf(finalItemsToShow.get(position)), stationOf(finalItemsToShow.get(position)));
        }
    }

    /**
     * Asks the server for the stations and shows them once parsed; a failed call or a "-1"
     * answer shows its text in place of the list.
     */
    private void getResults() {
        finalItemsToShow.clear();
        // Notified right after clearing, so the RecyclerView no longer shows rows that have left
        // the list.
        crAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(View.GONE);
        avi.show();
        textViewLoading.setVisibility(View.VISIBLE);
        Activity activity = requireActivity();
        new HttpUtil(activity, getClass().getSimpleName()).get(url(), new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                ArrayList<T> items = new ArrayList<>();
                // noroutes is for an answer that parses but holds no rows; a "-1" answer or bad
                // JSON switches to norouteserror.
                int emptyText = R.string.noroutes;
                try {
                    if (result.equals("-1")) {
                        emptyText = R.string.norouteserror;
                    } else {
                        JSONObject export = new JSONObject(result).getJSONObject("export");
                        JSONArray systems = export.getJSONArray("system_name");
                        // The row count is the length of system_name. If row throws part way, the
                        // rows parsed so far are still shown, and the error text appears only when
                        // none were parsed.
                        for (int i = 0; i < systems.length(); i++) {
                            items.add(row(export, i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    emptyText = R.string.norouteserror;
                }
                // A lambda can only capture an effectively final local, hence this copy.
                int finalEmptyText = emptyText;
                activity.runOnUiThread(() -> showResults(items, finalEmptyText));
            }

            @Override
            public void onFailure() {
                // After a failed call, utils.isInternetWorking chooses between the general error
                // text and the no-internet text.
                int emptyText = utils.isInternetWorking() ? R.string.norouteserror : R.string.noroutesinternet;
                activity.runOnUiThread(() -> showResults(new ArrayList<>(), emptyText));
            }
        });
    }

    private void showResults(ArrayList<T> items, int emptyText) {
        // The answer may arrive after the fragment has left its activity; its views and resources
        // are not used then, and the result is dropped.
        if (!isAdded()) return;
        avi.hide();
        textViewLoading.setVisibility(View.GONE);
        swipeContainer.setRefreshing(false);
        // Adds to the list that getResults emptied before the call.
        finalItemsToShow.addAll(items);
        if (finalItemsToShow.isEmpty()) {
            mEmptyView.setText(getResources().getString(emptyText));
            mEmptyView.setVisibility(View.VISIBLE);
        }
        // Sorting with the stored order also notifies the adapter, which draws the new rows. A
        // reversal is not stored, so it is lost here.
        setSortBy(sortOrder);
        // Set after every answer, failed ones included.
        MainActivity.endCalculation = true;
    }

    void setSortBy(Comparator<T> order) {
        sortOrder = order;
        // List.sort is stable, so rows with equal keys keep their previous order.
        finalItemsToShow.sort(order);
        crAdapter.notifyDataSetChanged();
    }

    void setAscendingDescending() {
        // Flips the list in place and leaves sortOrder as it is.
        Collections.reverse(finalItemsToShow);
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
        // Gives null when detached; the host is expected to be an AppCompatActivity.
        return getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    private void setTitle(String title) {
        // Upper-casing with the English locale gives the same letters on every device, for example
        // "i" becomes "I" even under Turkish rules.
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first lets the sort items replace whatever the menu held, and the title is set
        // again on every rebuild of the menu.
        menu.clear();
        setTitle(title());
        addSortItems(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
