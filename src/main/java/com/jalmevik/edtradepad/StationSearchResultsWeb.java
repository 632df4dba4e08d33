/*
 * Shows station search results fetched from a web query as a swipeable, sortable list. newInstance
 * packs the search filters into arguments, onCreate copies them into fields, and onCreateView
 * builds the list and starts a BackgroundTaskGetStationSearchResults unless
 * MainActivity.endCalculation says a fetch already finished. Each task's constructor shows the
 * spinner on the main thread. Its worker runnable then downloads and parses the JSON on a
 * single-thread executor and posts runnableOnPostExecute to the main looper, which swaps the rows
 * into finalItemsToShow and shows a message or sorts. The adapter holds that same list instance,
 * so every change to it is followed by a notify call.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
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
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wang.avi.AVLoadingIndicatorView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the station search results fetched from the website
 */

public class StationSearchResultsWeb extends Fragment {

    /**
     * Reset to true at the start of each background run and cleared by any failure on the way. At
     * the end of the run it decides whether result becomes "Executed" or "Error".
     */
    private boolean success = true;
    /**
     * Built in onCreateView only when an activity is present. It supplies the typeface, the
     * preference keys, the internet check and the economy translation.
     */
    private Utils utils;
    private static final String LOG_TAG = "StationSearchResultsWeb_Log";
    public static final String TAG = "StationSearchResultsWeb";
    private AVLoadingIndicatorView avi;
    /**
     * This exact list object is handed to the adapter, so the reference must never change.
     * Contents are replaced in place and then announced with notifyDataSetChanged.
     */
    private final ArrayList<StationSearchItem> finalItemsToShow = new ArrayList<>();
    private StationSearchAdapterRecyclerView crAdapter;
    /**
     * Holds the task started most recently. runnableOnPostExecute compares itself against this
     * field, so results from a task that a newer refresh replaced are dropped.
     */
    private BackgroundTaskGetStationSearchResults backgroundTaskGetStationSearchResults = null;
    private TextView textViewLoading;
    private RecyclerView mListView;
    private TextView mEmptyView;
    private SharedPreferences prefs;
    private SwipeRefreshLayout swipeContainer;

    //For swiping
    private Drawable xMark;
    /**
     * Spacing in pixels between the row's right edge and the delete icon, read from the d10dp
     * dimension in init.
     */
    private int xMarkMargin;
    /**
     * Stays false until init runs on the first swipe draw, so the drawables are built lazily once.
     */
    private boolean initiated;
    private Drawable background;

    //Sort by
    private boolean sortbyAlpha = false;
    private boolean sortbyDistance = true;
    private boolean sortbyDate = false;

    /**
     * Set in onAttach and cleared in onDetach. A row click is forwarded only while it is non-null.
     */
    private Submit_StationInfo.OnFragmentInteractionListener mListener;

    /**
     * Bundle keys; newInstance and onCreate must use the same key for each value or the value
     * arrives as null or 0.
     */
    private static final String ARG_SYSTEMNAME = "systemName";
    private static final String ARG_STATIONNAME = "stationName";
    private static final String ARG_MAXDISTANCE = "maxJumpDistance";
    private static final String ARG_MLPS = "Mlps";
    private static final String ARG_MAXDFS = "MaxDfs";
    private static final String ARG_STATIONSERVICES = "stationServices";
    private static final String ARG_STATIONTYPE = "stationType";
    private static final String ARG_ECONOMIES = "economies";
    private static final String ARG_GOVERNMENTS = "governments";
    private static final String ARG_ALLEGIANCES = "allegiances";
    private static final String ARG_STATES = "states";
    private static final String ARG_ISPLANETARY = "isPlanetary";
    private static final String ARG_NOPERMITSYSTEMS = "noPermitSystems";
    private static final String ARG_INCLUDEFLEETCARRIERS = "includeFleetCarriers";
    private static final String ARG_INCLUDEODYSSEYSETTLEMENTS = "includeodysseysettlements";


    /**
     * String filters copied from the arguments in onCreate and URL-encoded into the query.
     */
    private String economies;
    private String governments;
    private String allegiances;
    private String states;
    /**
     * Integer filters sent as their decimal text in the query.
     */
    private int isPlanetary;
    private int noPermitSystems;
    private int includeFleetCarriers;
    private int includeOdysseySettlements;


    private String systemName;
    private String stationName;
    private int maxDistance;
    private String Mlps;
    private int maxDfs;
    private String stationServices;
    private String stationType;

    /**
     * The framework re-creates fragments through this constructor and restores only the arguments
     * Bundle, which is why the filters travel through newInstance.
     */
    public StationSearchResultsWeb() {
        // Required empty public constructor
    }

    /**
     * Note the parameter order: includeOdysseySettlements comes before noPermitSystems here,
     * unlike the key order, so callers must match this signature. Each value is stored under its
     * own key.
     */
    public static StationSearchResultsWeb newInstance(String systemName, String stationName, int maxDistance, String Mlps,
                                                      int MaxDfs, String stationServices, String stationType, String economies, String governments, String allegiances, String states,
                                                      int isPlanetary, int includeOdysseySettlements, int noPermitSystems, int includeFleetCarriers) {
        StationSearchResultsWeb fragment = new StationSearchResultsWeb();
        Bundle args = new Bundle();
        args.putString(ARG_SYSTEMNAME, systemName);
        args.putString(ARG_STATIONNAME, stationName);
        args.putInt(ARG_MAXDISTANCE, maxDistance);
        args.putString(ARG_MLPS, Mlps);
        args.putInt(ARG_MAXDFS, MaxDfs);
        args.putString(ARG_STATIONSERVICES, stationServices);
        args.putString(ARG_STATIONTYPE, stationType);
        args.putString(ARG_ECONOMIES, economies);
        args.putString(ARG_GOVERNMENTS, governments);
        args.putString(ARG_ALLEGIANCES, allegiances);
        args.putString(ARG_STATES, states);
        args.putInt(ARG_ISPLANETARY, isPlanetary);
        args.putInt(ARG_NOPERMITSYSTEMS, noPermitSystems);
        args.putInt(ARG_INCLUDEFLEETCARRIERS, includeFleetCarriers);
        args.putInt(ARG_INCLUDEODYSSEYSETTLEMENTS, includeOdysseySettlements);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the String filters stay null and the int filters stay 0.
        if (getArguments() != null) {
            systemName = getArguments().getString(ARG_SYSTEMNAME);
            stationName = getArguments().getString(ARG_STATIONNAME);
            maxDistance = getArguments().getInt(ARG_MAXDISTANCE);
            Mlps = getArguments().getString(ARG_MLPS);
            maxDfs = getArguments().getInt(ARG_MAXDFS);
            stationServices = getArguments().getString(ARG_STATIONSERVICES);
            stationType = getArguments().getString(ARG_STATIONTYPE);
            economies = getArguments().getString(ARG_ECONOMIES);
            governments = getArguments().getString(ARG_GOVERNMENTS);
            allegiances = getArguments().getString(ARG_ALLEGIANCES);
            states = getArguments().getString(ARG_STATES);
            isPlanetary = getArguments().getInt(ARG_ISPLANETARY);
            noPermitSystems= getArguments().getInt(ARG_NOPERMITSYSTEMS);
            includeFleetCarriers = getArguments().getInt(ARG_INCLUDEFLEETCARRIERS);
            includeOdysseySettlements= getArguments().getInt(ARG_INCLUDEODYSSEYSETTLEMENTS);
        }
    }

    /**
     * Reuses the commodity layout and retitles it. It also wires the click, swipe and refresh
     * handlers and decides whether to start a fetch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_commodity, container, false);

        if (getActivity() != null) {
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        }

        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        // Read for the simple-font setting here and for the cache setting in the background run.
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        avi = view.findViewById(R.id.aviProgressIndicator);
        textViewLoading = view.findViewById(R.id.textViewLoading);
        TextView textViewCommodity = view.findViewById(R.id.textViewCommodity);

        textViewCommodity.setText(getResources().getString(R.string.stationsearchresults));

        // Gives the swipe background an initial value; init builds it again on the first swipe
        // draw.
        if (getContext() != null) {
            background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.list_bg_gray));
        }

        // The adapter receives finalItemsToShow itself, so positions reported by the adapter index
        // straight into that list.
        crAdapter = new StationSearchAdapterRecyclerView(getActivity(), finalItemsToShow);
        mListView = view.findViewById(android.R.id.list);

        mListView.setAdapter(crAdapter);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

        // Adds and removes animate over 200 ms, while moves and changes take 1000 ms, so
        // re-sorting animates slowly.
        itemAnimator.setAddDuration(200);
        itemAnimator.setRemoveDuration(200);
        itemAnimator.setMoveDuration(1000);
        itemAnimator.setChangeDuration(1000);

        mListView.setItemAnimator(itemAnimator);


        // notifyDataSetChanged reaches this observer, which toggles the empty view after each
        // wholesale refresh or sort.
        crAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                Log.d(LOG_TAG, "adapter changed");
                checkAdapterIsEmpty();
            }
        });

        crAdapter.setOnItemClickListener(new StationSearchAdapterRecyclerView.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {

                // The position indexes finalItemsToShow directly because the adapter shares that
                // list.
                StationSearchItem selectedItem = finalItemsToShow.get(position);
                String selectedSys = selectedItem.getSystem();
                String selectedStation = selectedItem.getStation();

                // onCreateView starts a new fetch only while this shared flag is false;
                // runnableOnPostExecute sets it back to true.
                MainActivity.endCalculation = false;

                if (mListener != null) {

                    // Resets the shared MainActivity.backPressed flag before forwarding the chosen
                    // system and station to the host.
                    MainActivity.backPressed = false;

                    mListener.onFragmentInteractionSubmit_StationInfo(selectedSys, selectedStation);
                }
            }

            @Override
            public void onItemLongClick(int position, View v) {
                Log.d(LOG_TAG, "onItemLongClick pos = " + position);
            }

        });

        // Zero drag directions and LEFT as the only swipe direction: rows cannot be dragged, only
        // swiped left.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                        // Returning false refuses every move, so the list order changes only
                        // through the sort menu.
                        return false;
                    }

                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

                        // The adapter shares finalItemsToShow, so its remove takes the swiped
                        // row out of the list too.
                        int position = viewHolder.getBindingAdapterPosition();

                        Log.d(LOG_TAG, "removing from final list" + position);

                        crAdapter.remove(finalItemsToShow.get(position));
                    }

                    @Override
                    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        // Paints a gray strip and a white cross behind a row as it is swiped left,
                        // then lets the base class slide the row.
                        View itemView = viewHolder.itemView;
                        int itemHeight = itemView.getBottom() - itemView.getTop();

                        // skip view holders that are no longer bound
                        if (viewHolder.getBindingAdapterPosition() == -1) {
                            return;
                        }

                        // Built on first use because the drawables need an attached context.
                        if (!initiated) {
                            init();
                        }

                        // draw background
                        background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        background.draw(c);

                        // draw x mark
                        int xMarkLeft = itemView.getRight() - xMarkMargin - xMark.getIntrinsicWidth();
                        int xMarkRight = itemView.getRight() - xMarkMargin;
                        int xMarkTop = itemView.getTop() + (itemHeight - xMark.getIntrinsicWidth()) / 2;
                        int xMarkBottom = xMarkTop + xMark.getIntrinsicWidth();
                        xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                        xMark.draw(c);

                        // The base implementation applies dX to the row itself, sliding it left
                        // over what was drawn here to uncover the strip.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }

                };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mListView);

        mEmptyView = view.findViewById(android.R.id.empty);
        // Hidden until the adapter observer or a post-execute message decides to show it.
        mEmptyView.setVisibility(View.GONE);

        mEmptyView.setText(getResources().getString(R.string.noroutestodisplay));


        swipeContainer = view.findViewById(R.id.swipeContainer);
        // A pull clears the visible rows and starts a fresh task. Replacing the field makes any
        // older task's late result be ignored.
        swipeContainer.setOnRefreshListener(() -> {
            finalItemsToShow.clear();
            crAdapter.notifyDataSetChanged();

            backgroundTaskGetStationSearchResults = new BackgroundTaskGetStationSearchResults();
            backgroundTaskGetStationSearchResults.execute();
        });
        // Sets the colours of the refresh spinner.
        swipeContainer.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        // After a completed fetch the flag is true. When the view is rebuilt, the retained
        // finalItemsToShow is shown again without a new request.
        if (!MainActivity.endCalculation) {
            finalItemsToShow.clear();
            crAdapter.notifyDataSetChanged();

            backgroundTaskGetStationSearchResults = new BackgroundTaskGetStationSearchResults();
            backgroundTaskGetStationSearchResults.execute();
        }

        // The custom typeface is applied unless the simple-font preference is on; the preference
        // defaults to off.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            Typeface tf = utils.getTypeface();
            textViewLoading.setTypeface(tf);
            textViewCommodity.setTypeface(tf);
        }

        return view;
    }

    /**
     * Shows the empty view exactly when the adapter has no rows.
     */
    private void checkAdapterIsEmpty() {
        if (crAdapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Prepares the swipe drawables and margin. requireActivity throws IllegalStateException if the
     * fragment is not attached.
     */
    private void init() {

        if (getContext() != null) {
            background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.list_bg_gray));
        }

        if (getActivity() != null) {
            xMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear_white_48dp);
        }
        if (xMark != null) {
            // SRC_ATOP with white recolours every opaque pixel of the icon white while keeping its
            // shape.
            xMark.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_ATOP));
        }
        xMarkMargin = (int) requireActivity().getResources().getDimension(R.dimen.d10dp);

        initiated = true;
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // The same adapter is bound again, so rows are rebuilt for the new configuration and its
        // empty-state observer stays.
        mListView.setAdapter(crAdapter);

    }

    /**
     * Reaches the support action bar through the hosting AppCompatActivity; returns null when
     * detached.
     */
    private ActionBar getActionBar() {

        if (getActivity() != null) {
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        } else {
            return null;
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Enables the options menu so onCreateOptionsMenu is called for this fragment.
        super.onAttach(context);
        setHasOptionsMenu(true);
        // The host must implement Submit_StationInfo.OnFragmentInteractionListener. Otherwise
        // attaching fails at once with a ClassCastException naming the context.
        try {
            mListener = (Submit_StationInfo.OnFragmentInteractionListener) context;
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
     * Makes the empty view visible and sets its text. The task constructor calls this with "" to
     * clear an old message, then hides the view again.
     */
    public void setEmptyText(CharSequence text) {
        if (mEmptyView.getVisibility() == View.INVISIBLE || mEmptyView.getVisibility() == View.GONE) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        if (mEmptyView != null) {
            mEmptyView.setText(text);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Re-sorts from scratch using the active flag: station name A–Z ignoring case, newest
     * dateModified first, or smallest distance first. Example: distances 12.5 and 3.0 put the 3.0
     * row on top. A previous reversal is lost.
     */
    private void setSortBy() {

        if (sortbyAlpha) {
            finalItemsToShow.sort((item1, item2) -> item1.getStation().compareToIgnoreCase(item2.getStation()));
        } else if (sortbyDate) {
            finalItemsToShow.sort((item1, item2) -> Long.compare(item2.getDateModified(), item1.getDateModified()));
        } else if (sortbyDistance) {
            finalItemsToShow.sort((item1, item2) -> Double.compare(item1.getDistance(), item2.getDistance()));
        }

        crAdapter.notifyDataSetChanged();
    }

    /**
     * Reverses whatever order is showing, so applying it twice restores the original order.
     */
    private void setAscendingDescending() {
        Collections.reverse(finalItemsToShow);
        crAdapter.notifyDataSetChanged();
    }

    private void setTitle(String title) {
        SpannableString spannableTitle = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        spannableTitle.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (getActionBar() != null) {
            getActionBar().setTitle(spannableTitle);
        }
    }

    /**
     * Each instance owns its result, its fetched rows and a single-thread executor. The handler on
     * the main looper carries the outcome back to the UI thread.
     */
    private class BackgroundTaskGetStationSearchResults {

        /**
         * Starts as "Error". The run can set "ErrorTimeOut", "ErrorInternet", "NoData", "Executed"
         * or "Error", and runnableOnPostExecute picks the message from it.
         */
        private String result = "Error";
        /**
         * Filled only on the executor thread and read on the main thread after the handler post.
         */
        private final ArrayList<StationSearchItem> fetchedItems = new ArrayList<>();
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Bound to the main looper so that runnableOnPostExecute touches views on the UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        private void cancel(){
            handler.removeCallbacks(runnableDoInBackground);
        }

        /**
         * Hands the worker runnable to this task's executor, which runs it on its single thread.
         */
        private void execute() {
            executor.execute(runnableDoInBackground);
        }

        /**
         * Does nothing unless this task is still the current one. Otherwise it copies fetchedItems
         * into the shared list even for error results, hides the spinner and stops the
         * pull-to-refresh indicator.
         */
        final Runnable runnableOnPostExecute = () -> {
            if (backgroundTaskGetStationSearchResults != BackgroundTaskGetStationSearchResults.this) return;
            finalItemsToShow.clear();
            finalItemsToShow.addAll(fetchedItems);
            crAdapter.notifyDataSetChanged();
            checkAdapterIsEmpty();

            avi.hide();

            textViewLoading.setVisibility(View.GONE);
            swipeContainer.setRefreshing(false);

            // Each failure code maps to its own empty-list message. isAdded guards getResources,
            // which needs an attached fragment.
            if (result.equals("ErrorTimeOut")) {
                if (isAdded()) setEmptyText(getResources().getString(R.string.noroutestimeout));
            } else if (result.equals("Error")) {
                if (isAdded()) setEmptyText(getResources().getString(R.string.norouteserror));
            } else if (result.equals("ErrorInternet")) {
                if (isAdded()) setEmptyText(getResources().getString(R.string.noroutesinternet));
            } else if (result.equals("NoData")) {
                if (isAdded()) setEmptyText(getResources().getString(R.string.noroutesstations));
            } else {
                // A successful run that produced no rows still shows the no-stations message;
                // otherwise the current sort is applied.
                if (finalItemsToShow.size() == 0) {
                    if (isAdded()) setEmptyText(getResources().getString(R.string.noroutesstations));
                } else {
                    //Set sort order
                    setSortBy();
                }

            }
            // Marks the fetch as finished so a later view rebuild reuses the rows instead of
            // querying again.
            MainActivity.endCalculation = true;
        };

        /**
         * Runs on the executor thread. It clears and fills fetchedItems, which
         * runnableOnPostExecute copies into finalItemsToShow on the main thread, and every exit
         * path posts runnableOnPostExecute so the spinner is always hidden.
         */
        final Runnable runnableDoInBackground = () -> {

            // Clears rows left from an earlier run of this task before parsing new ones.
            fetchedItems.clear();
            success = true;

            OkHttpClient okHttpClient;

            // When attached, the client gets the disk cache from HttpUtil. Detached or failing
            // setups fall back to a client with no cache. Every variant uses
            // MainActivity.serverCallTimeout seconds for connect, write and read.
            try {
                if (isAdded() && getActivity() != null) {
                    Cache cache = HttpUtil.cache(getActivity());

                    okHttpClient = new OkHttpClient.Builder()
                            .cache(cache)
                            .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                            .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                            .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                            .build();
                } else {
                    okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                            .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                            .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                            .build();
                }
            } catch (Exception e) {
                e.printStackTrace();

                okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                        .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                        .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                        .build();
            }

            CacheControl cacheControl;

            // With the cache setting on, a cached response up to two hours past expiry is
            // accepted. With it off, noCache forces revalidation with the server before a cached
            // copy is used.
            if (prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSECACHE(), false)) {
                cacheControl = new CacheControl.Builder()
                        .maxStale(2, TimeUnit.HOURS).build();
            } else {
                cacheControl = new CacheControl.Builder()
                        .noCache()
                        .maxStale(2, TimeUnit.HOURS).build();
            }


            // Every string filter value is URL-encoded before it is concatenated into the query.
            // Int filters arrive as their decimal text, e.g. maxdistance=50.
            String get = HttpUtil.serverUrl("https://stationdata.example/queries/get-station-search-info.php?systemname=") + Uri.encode(systemName) + "&stationname=" + Uri.encode(stationName) + "&maxdistance=" + maxDistance + "&stationservices=" +
                    Uri.encode(stationServices) + "&stationtype=" + Uri.encode(stationType) + "&governments=" + Uri.encode(governments) + "&allegiances=" + Uri.encode(allegiances) + "&states=" + Uri.encode(states) + "&economies=" + Uri.encode(economies) +
                    "&distancefromstar=" + maxDfs + "&mlps=" + Uri.encode(Mlps) + "&isplanetary=" + isPlanetary + "&nopermitsystems=" + noPermitSystems + "&includefleetcarriers=" + includeFleetCarriers +
                    "&includeodysseysettlements=" + includeOdysseySettlements;

            Request request = new Request.Builder().url(get)
                    .cacheControl(cacheControl)
                    .build();

            Response response;
            String body;

            // A non-success status first checks connectivity. With no internet the run ends as
            // "ErrorInternet"; otherwise it is marked failed but the body is still read.
            try {
                response = okHttpClient.newCall(request).execute();

                if (response.isSuccessful()) {

                } else {
                    //  Request not successful
                    Log.d(LOG_TAG, "error");

                    if (!utils.isInternetWorking()) {
                        result = "ErrorInternet";
                        handler.post(runnableOnPostExecute);
                        return;
                    }

                    success = false;
                }

                // A missing body becomes "", which then fails JSON parsing and leaves success
                // false.
                if (response.body() != null) {
                    body = response.body().string();
                } else {
                    body = "";
                }

            } catch (SocketTimeoutException e) {
                Log.d(LOG_TAG, "Oops");
                success = false;
                result = "ErrorTimeOut";
                handler.post(runnableOnPostExecute);
                return;
            } catch (Exception e) {
                e.printStackTrace();

                // Any other failure stays "Error" unless the connectivity check fails, which turns
                // it into "ErrorInternet".
                if (!utils.isInternetWorking()) result = "ErrorInternet";

                success = false;
                handler.post(runnableOnPostExecute);
                return;
            }

            // A body of exactly "-1" is treated as a failure without parsing.
            if (body.equals("-1")) {
                success = false;
            } else {

                try {

                    JSONObject jsonObj = new JSONObject(body);

                    // The response must be an object whose "export" member holds parallel arrays,
                    // one entry per row. A missing "export" throws JSONException and the run ends
                    // as "Error".
                    JSONObject jObj = jsonObj.getJSONObject("export");

                    JSONArray jaSystemName = jObj.optJSONArray("system_name");
                    JSONArray jaStationName = jObj.optJSONArray("station_name");
                    JSONArray jaStationType = jObj.optJSONArray("station_type");
                    JSONArray jaEconomy = jObj.optJSONArray("economies");
                    JSONArray jaGovernment = jObj.optJSONArray("government");
                    JSONArray jaAllegiance = jObj.optJSONArray("allegiance");
                    JSONArray jaState = jObj.optJSONArray("state");
                    JSONArray jaDistance = jObj.optJSONArray("distance");
                    JSONArray jaUpdatedAt = jObj.optJSONArray("updated_at");


                    // system_name sets the row count; an absent or empty array ends the run as
                    // "NoData" with no rows.
                    if ((jaSystemName == null) || (jaSystemName.length() == 0)) {
                        result = "NoData";
                        handler.post(runnableOnPostExecute);
                        return;
                    }

                    // Builds one item per index. An absent optional array leaves its default
                    // (null, 0 distance, 0 time). An optional array shorter than system_name makes
                    // getString or getDouble throw, ending the run as "Error" with the rows built
                    // so far.
                    for (int i = 0; i < jaSystemName.length(); i++) {

                        String station = null;
                        String system;
                        String stationType = null;
                        String economy = null;
                        String government = null;
                        String allegiance = null;
                        String state = null;
                        double distance = 0;
                        long dateTime = 0;

                        if (jaStationName != null) {
                            station = jaStationName.getString(i);
                        }
                        system = jaSystemName.getString(i);
                        if (jaStationType != null) {
                            // Square brackets are stripped from station type and economy, e.g.
                            // "[A,B]" becomes "A,B".
                            stationType = jaStationType.getString(i).replace("[", "").replace("]", "");
                        }
                        if (jaEconomy != null) {
                            economy = jaEconomy.getString(i).replace("[", "").replace("]", "");
                        }
                        if (jaGovernment != null) {
                            government = jaGovernment.getString(i);
                        }
                        if (jaAllegiance != null) {
                            allegiance = jaAllegiance.getString(i);
                        }
                        if (jaState != null) {
                            state = jaState.getString(i);
                        }
                        if (jaDistance != null) {
                            distance = jaDistance.getDouble(i);
                        }
                        if (jaUpdatedAt != null) {
                            dateTime = jaUpdatedAt.getLong(i);
                        }
                        Log.d(LOG_TAG,"collected_at: " + dateTime);

                        // Only a present economy is passed through translation.
                        if (economy != null) {
                            economy = utils.getTranslatedEconomy(economy);
                        }
                        StationSearchItem item = new StationSearchItem(station, system, stationType, economy, government, allegiance, state, distance, dateTime);

                        fetchedItems.add(item);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                }

            }

            // One final post covers every path that did not return early.
            if (success) {
                result = "Executed";
            } else {
                result = "Error";
            }

            handler.post(runnableOnPostExecute);
        };

        /**
         * Runs on the caller's thread, the main thread here, before execute. It clears the old
         * message, hides the empty view and shows the loading text and spinner.
         */
        public BackgroundTaskGetStationSearchResults() {
            Log.d(LOG_TAG, "showing avi");

            setEmptyText("");

            avi.setVisibility(View.VISIBLE);

            textViewLoading.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);

            avi.setClickable(true);
            // Tapping the spinner calls cancel on this task.
            avi.setOnClickListener(v -> cancel());

            avi.show();
        }

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        menu.clear();
        menu.add(0, 1, 0, getResources().getString(R.string.sortbydistance));
        menu.add(0, 2, 0, getResources().getString(R.string.sortbyaz));
        menu.add(0, 3, 0, getResources().getString(R.string.sortbylastupdated));
        menu.add(0, 4, 0, getResources().getString(R.string.switchascdesc));
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Each sort choice sets its flag and clears the other two before re-sorting. Id 4 only
        // reverses the current order. Unknown ids return false so other handlers can process them.
        switch (item.getItemId()) {
            case 1:
                //Sort by distance, ASC
                sortbyDistance = true;
                sortbyAlpha = false;
                sortbyDate = false;

                setSortBy();
                return true;
            case 2:
                //Sort by station alphabetically
                sortbyAlpha = true;
                sortbyDistance = false;
                sortbyDate = false;

                setSortBy();
                return true;
            case 3:
                //Sort by last updated
                sortbyDate = true;
                sortbyDistance = false;
                sortbyAlpha = false;

                setSortBy();
                return true;
            case 4:
                //Sort by asc/desc
                setAscendingDescending();
                return true;
            default:
                return false;
        }

    }
}
