/*
 * Shows loop trade routes around an origin system, fetched from a web query built from the search
 * parameters that newInstance packs into the arguments bundle. onCreate copies those parameters
 * into fields, and onCreateView builds the list and usually starts a BackgroundTaskGetLoopRoutes.
 * That task sends the request on a worker thread, turns the column-shaped JSON reply into
 * CalculateLoopRoutesAreaItem rows, and posts the rows and a result code back to the main thread.
 * The finalItemsToShow list is shared with the adapter, so sorting, reversing, clearing or swiping
 * it changes the screen once the adapter is notified. The backgroundTask field marks the current
 * fetch, so rows from a task that a refresh or retry has replaced are dropped.
 */
package com.jalmevik.edtradepad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wang.avi.AVLoadingIndicatorView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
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

public class CalculateLoopRoutesAreaWeb extends Fragment implements View.OnClickListener {
    /**
     * Public and not final, so other code can read this tag or reassign it.
     */
    public static String TAG = "CalculateLoopRoutesAreaWeb";
    /**
     * Outcome flag written by the worker runnable and read at its end to pick "Executed" or an
     * error code; it is a fragment field, so each task starts from whatever value the previous one
     * left.
     */
    private boolean success = true;
    private static final String LOG_TAG = "CalculateLoopRoutesAreaWeb_Log";
    /**
     * Bundle keys under which newInstance stores each search parameter and onCreate reads it back;
     * the key strings must stay the same on both sides.
     */
    private static final String ARG_ORIGINSYSTEM = "originSystem";
    private static final String ARG_DISTANCEFROMORIGIN = "distanceFromOrigin";
    private static final String ARG_MAXDISTANCE = "maxJumpDistance";
    private static final String ARG_MLPS = "Mlps";
    private static final String ARG_MAXDFS = "MaxDfs";
    private static final String ARG_ISPLANETARY = "isPlanetary";
    private static final String ARG_LOOPROUTE = "loopRoute";
    private static final String ARG_MULTIHOPROUTE = "multihopRoute";
    private static final String ARG_COMMODITYNAME = "commodityName";
    private static final String ARG_EXCLUDEDCOMMODITIES = "excludedCommodities";
    private static final String ARG_GOVERNMENTS = "governments";
    private static final String ARG_ALLEGIANCES = "allegiances";
    private static final String ARG_STATES = "states";
    private static final String ARG_NOPERMITSYSTEMS = "nopermitsystems";
    private static final String ARG_INCLUDEFLEETCARRIERS = "includefleetcarriers";
    private static final String ARG_INCLUDEODYSSEYSETTLEMENTS = "includeodysseysettlements";
    private static final String ARG_MAXPRICEAGE = "maxpriceage";
    private static final String ARG_MINSUPPLY = "minSupply";
    private static final String ARG_MINDEMAND = "minDemand";
    private static final String ARG_MINPROFIT = "minProfit";
    public String TAG_ARRAYBUYPRICE = "arrayBuyPrice";
    public String TAG_ARRAYSELLPRICE = "arraySellPrice";
    public String TAG_ARRAYDEMAND = "arrayDemand";
    public String TAG_ARRAYSUPPLY = "arraySupply";
    /**
     * Search parameters copied from the arguments in onCreate; the worker runnable reads them to
     * build the query string.
     */
    private String originSystem;
    /**
     * Sent as distancefromorigin; each timeout retry lowers it by 10, so the value can drift from
     * what the caller passed in.
     */
    private int distanceFromOrigin;
    private int maxDistance;
    private String Mlps;
    private int maxDfs;
    /**
     * Like the other int flags, this is sent to the server as a plain decimal number with no
     * conversion.
     */
    private int isPlanetary;
    private String commodityName;
    private String excludedCommodities;
    private String governments;
    private String allegiances;
    private String states;
    private int noPermitSystems;
    private int includeFleetCarriers;
    private int includeOdysseySettlements;
    private int maxPriceAge;
    private int minSupply;
    private int minDemand;
    private int minProfit;
    private Utils utils;
    private TextView textViewLoading;
    private SharedPreferences prefs;
    /**
     * Counts timeout retries; it lives on the fragment and is not reset here, so the cap of three
     * applies to every timeout since the fragment was created.
     */
    private int connectionTries = 0;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Taken from preferences during parsing; setSortBy tests it for zero, and both branches there
     * sort the same way.
     */
    private int cargoCapacity;
    private AVLoadingIndicatorView avi;
    private RecyclerView mListView;
    private TextView mEmptyView;
    private CalculateLoopRoutesAreaAdapterRecyclerView crAdapter;
    /**
     * The adapter holds this same list object, so every change here shows once the adapter is
     * notified; only main-thread code changes it, because the worker posts its rows through the
     * handler.
     */
    private final ArrayList<CalculateLoopRoutesAreaItem> finalItemsToShow = new ArrayList<>();
    /**
     * Sort choice: profit when this is true, distance when sortbyDistance is true, and price age
     * when both are false.
     */
    private boolean sortbyEstProfit = true;
    private boolean sortbyDistance = false;
    private String header = "";
    /**
     * The task whose results are wanted; a newer task replaces it, and the older task's rows are
     * then ignored.
     */
    private BackgroundTaskGetLoopRoutes backgroundTask;
    /**
     * False until init has built the swipe drawables on the first swipe draw.
     */
    private boolean initiated;
    private Drawable background;
    private Drawable xMark;
    private int xMarkMargin;
    /**
     * Result code passed from the worker to the post-execute runnable: "ErrorTimeOut", "Error",
     * "ErrorInternet", "NoData" or "Executed"; refresh paths reset it to an empty string first.
     */
    private String backgroundTaskResult;

    /**
     * Packs every search parameter into a Bundle under the ARG_ keys; isLoopOrMulti and isHyper
     * are stored as booleans under ARG_LOOPROUTE and ARG_MULTIHOPROUTE.
     */
    public static CalculateLoopRoutesAreaWeb newInstance(String originSystem, int distanceFromOrigin, int maxDistance, String Mlps, int maxDfs,
                                                         int isPlanetary, boolean isLoopOrMulti, boolean isHyper,
                                                         String commodityName, String excludedCommodities, String governments, String allegiances, String states,
                                                         int nopermitsystems, int includefleetcarriers, int includeodysseysettlements,
                                                         int maxpriceage, int minsupply, int mindemand, int minprofit) {
        CalculateLoopRoutesAreaWeb fragment = new CalculateLoopRoutesAreaWeb();
        Bundle args = new Bundle();
        args.putString(ARG_ORIGINSYSTEM, originSystem);
        args.putInt(ARG_DISTANCEFROMORIGIN, distanceFromOrigin);
        args.putInt(ARG_MAXDISTANCE, maxDistance);
        args.putString(ARG_MLPS, Mlps);
        args.putInt(ARG_MAXDFS, maxDfs);
        args.putInt(ARG_ISPLANETARY, isPlanetary);
        args.putBoolean(ARG_LOOPROUTE, isLoopOrMulti);
        args.putBoolean(ARG_MULTIHOPROUTE, isHyper);
        args.putString(ARG_COMMODITYNAME, commodityName);
        args.putString(ARG_EXCLUDEDCOMMODITIES, excludedCommodities);
        args.putString(ARG_GOVERNMENTS, governments);
        args.putString(ARG_ALLEGIANCES, allegiances);
        args.putString(ARG_STATES, states);
        args.putInt(ARG_NOPERMITSYSTEMS, nopermitsystems);
        args.putInt(ARG_INCLUDEFLEETCARRIERS, includefleetcarriers);
        args.putInt(ARG_INCLUDEODYSSEYSETTLEMENTS, includeodysseysettlements);
        args.putInt(ARG_MAXPRICEAGE, maxpriceage);
        args.putInt(ARG_MINSUPPLY, minsupply);
        args.putInt(ARG_MINDEMAND, mindemand);
        args.putInt(ARG_MINPROFIT, minprofit);
        // Arguments set this way are kept by the fragment manager, so onCreate can read them again
        // when the fragment is recreated.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework calls to recreate the fragment;
     * parameters come only from the arguments bundle.
     */
    public CalculateLoopRoutesAreaWeb() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its Java default: null for the strings and zero for
        // the ints.
        if (getArguments() != null) {
            originSystem = getArguments().getString(ARG_ORIGINSYSTEM);
            distanceFromOrigin = getArguments().getInt(ARG_DISTANCEFROMORIGIN);
            maxDistance = getArguments().getInt(ARG_MAXDISTANCE);
            Mlps = getArguments().getString(ARG_MLPS);
            maxDfs = getArguments().getInt(ARG_MAXDFS);
            isPlanetary = getArguments().getInt(ARG_ISPLANETARY);
            commodityName = getArguments().getString(ARG_COMMODITYNAME);
            excludedCommodities = getArguments().getString(ARG_EXCLUDEDCOMMODITIES);
            governments = getArguments().getString(ARG_GOVERNMENTS);
            allegiances = getArguments().getString(ARG_ALLEGIANCES);
            states = getArguments().getString(ARG_STATES);
            noPermitSystems = getArguments().getInt(ARG_NOPERMITSYSTEMS);
            includeFleetCarriers = getArguments().getInt(ARG_INCLUDEFLEETCARRIERS);
            includeOdysseySettlements = getArguments().getInt(ARG_INCLUDEODYSSEYSETTLEMENTS);
            maxPriceAge = getArguments().getInt(ARG_MAXPRICEAGE);
            minSupply = getArguments().getInt(ARG_MINSUPPLY);
            minDemand = getArguments().getInt(ARG_MINDEMAND);
            minProfit = getArguments().getInt(ARG_MINPROFIT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the shared calculate-routes layout; the views below are looked up in it by id.
        View view = inflater.inflate(R.layout.fragment_calculateroutes, container, false);
        // Resources are read only while attached; otherwise the title stays the empty header.
        if (isAdded()) header = getResources().getString(R.string.navlooproutearea);
        setTitle(header);
        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        if (getActivity() != null) {
            // Utils receives the activity, the context and the support fragment manager; the code
            // below uses it for the typeface, preference keys, translations, the snackbar and
            // internet checks.
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        }
        Typeface typeface = utils.getTypeface();

        avi = view.findViewById(R.id.aviProgressIndicator);
        textViewLoading = view.findViewById(R.id.textViewLoading);
        // Default shared preferences; requireContext throws if the fragment has no context.
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        TextView textViewCalculateRoutes = view.findViewById(R.id.textViewCalculateRoutes);
        TextView textViewDistanceFromTarget = view.findViewById(R.id.textViewDistanceFromTarget);
        textViewCalculateRoutes.setText(getResources().getString(R.string.clickonrouteformore));
        TextView textViewCRCreditLimit = view.findViewById(R.id.textViewCRCreditLimit);
        // The credit limit line of the shared layout is hidden on this screen.
        textViewCRCreditLimit.setVisibility(View.GONE);

        if (getContext() != null) {
            // Swipe background colour; init builds it again together with the x mark.
            background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.list_bg_gray));
        }

        // The adapter wraps finalItemsToShow itself, not a copy, so the fragment and adapter
        // always see the same rows.
        crAdapter = new CalculateLoopRoutesAreaAdapterRecyclerView(getActivity(), finalItemsToShow); // connect the array list to the adapter

        mListView = view.findViewById(android.R.id.list);
        // Vertical, not reversed layout, using the project's own WrapContentLinearLayoutManager.
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        mListView.setLayoutManager(layoutManager);
        mListView.setAdapter(crAdapter);
        // Adds and removes animate for 200 ms, while moves and changes take 1000 ms, which makes a
        // re-sort visibly slide rows into place.
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(200);
        itemAnimator.setRemoveDuration(200);
        itemAnimator.setMoveDuration(1000);
        itemAnimator.setChangeDuration(1000);
        mListView.setItemAnimator(itemAnimator);

        // onChanged fires on notifyDataSetChanged, which every refresh, sort and reverse calls, so
        // the empty view follows the item count.
        crAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                checkAdapterIsEmpty();
            }
        });

        // A tap opens the details for that row; a long press is only logged.
        crAdapter.setOnItemClickListener(new CalculateLoopRoutesAreaAdapterRecyclerView.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                Log.d(LOG_TAG, "onItemClick position: " + position);
                // Logs the fourth-leg station name twice, once through the getter and once through
                // the field.
                Log.d(LOG_TAG, finalItemsToShow.get(position).getLeg4station_name());
                Log.d(LOG_TAG, finalItemsToShow.get(position).leg4station_name);
                onListItemClick(position);
            }

            @Override
            public void onItemLongClick(int position, View v) {
                Log.d(LOG_TAG, "onItemLongClick pos = " + position);
            }
        });

        // Drag directions are zero and swipe is left only, so rows can be swiped away but not
        // reordered.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Returning false rejects every move, since no drag direction is enabled.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // The adapter shares finalItemsToShow, so its remove takes the swiped row out of
                // the list.
                int position = viewHolder.getBindingAdapterPosition();
                Log.d(LOG_TAG, "removing from final list" + position);
                // Passes the item object rather than its index, so the adapter finds and removes
                // that row.
                crAdapter.remove(finalItemsToShow.get(position));
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Draws a gray strip and a white x mark behind the row as it slides left.
                View itemView = viewHolder.itemView;
                // view holders that were already swiped away have no position
                if (viewHolder.getBindingAdapterPosition() == -1) {
                    // not interested in those
                    return;
                }
                // Drawables are built lazily on the first draw, when the activity is known to be
                // available.
                if (!initiated) {
                    init();
                }
                // draw background
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);
                // draw x mark
                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicHeight = xMark.getIntrinsicWidth();
                // The mark sits xMarkMargin inside the right edge: with right 1080, margin 30 and
                // width 144 it spans x 906 to 1050.
                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                // Centres the mark vertically: for a 200 px row and a 144 px mark the top is 28 px
                // below the row top.
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
                xMark.draw(c);
                // The parent call moves the row by dX after the background is painted, so the row
                // is drawn over the strip.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback); // attaching callback
        itemTouchHelper.attachToRecyclerView(mListView); // attaching recyclerview

        // Starts hidden; setEmptyText and checkAdapterIsEmpty show it later.
        mEmptyView = view.findViewById(android.R.id.empty);
        mEmptyView.setVisibility(View.GONE);
        mEmptyView.setText(getResources().getString(R.string.noroutestodisplay));
        mListView.setAdapter(crAdapter);

        swipeContainer = view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(() -> {
            finalItemsToShow.clear();
            backgroundTaskResult = "";
            crAdapter.notifyDataSetChanged();
            backgroundTask = new BackgroundTaskGetLoopRoutes();
            backgroundTask.execute();
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Fetches only while the static flag is false. Every finished task sets it true, and
        // onListItemClick sets it false before opening the details.
        if (!MainActivity.endCalculation) {
            finalItemsToShow.clear();
            backgroundTaskResult = "";
            crAdapter.notifyDataSetChanged();
            backgroundTask = new BackgroundTaskGetLoopRoutes();
            backgroundTask.execute();
        }

        // The custom typeface is applied unless the simple-font preference is on; it defaults to
        // off.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            textViewLoading.setTypeface(typeface);
            textViewCalculateRoutes.setTypeface(typeface);
            textViewDistanceFromTarget.setTypeface(typeface);
            textViewCRCreditLimit.setTypeface(typeface);
        }

        return view;
    }

    /**
     * Shows the empty view when the adapter has no rows and hides it otherwise; the data observer
     * calls it.
     */
    private void checkAdapterIsEmpty() {
        if (crAdapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the swipe background, the x mark tinted white and the margin, then sets initiated so
     * later draws skip this.
     */
    private void init() {
        if (getContext() != null) {
            background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.list_bg_gray));
        }
        if (getActivity() != null) {
            xMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear_white_48dp);
        }
        if (xMark != null) {
            // SRC_ATOP keeps the icon's shape and replaces its colour with white.
            xMark.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_ATOP));
        }
        // requireActivity throws if the fragment is detached, so init must run only while
        // attached.
        FragmentActivity activity = requireActivity();
        // getDimension returns pixels, and the cast to int truncates them.
        xMarkMargin = (int) activity.getResources().getDimension(R.dimen.d10dp);
        initiated = true;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The adapter is bound again on a configuration change, so the items and its empty-view
        // observer stay while the views are inflated again.
        mListView.setAdapter(crAdapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == android.R.id.list && getActivity() != null) {
            MenuInflater menuInflater = getActivity().getMenuInflater();
            menuInflater.inflate(R.menu.menu_longclick, menu);
            menu.setHeaderTitle(getResources().getString(R.string.lcpinheader));
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Without menu info, or when detached, the event is treated as handled and nothing
        // happens.
        if (info == null || !isAdded()) return true;
        switch (item.getItemId()) {
            case R.id.lcpin1: {
                Log.d(LOG_TAG, "pinRoutes" + info.position + " selected");
                return true;
            }
            case R.id.lcpin2: {
                return true;
            }
            case R.id.lcpin3: {
                return true;
            }
            case R.id.lcpin4: {
                return true;
            }
            case R.id.lcpin5: {
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Casts the host to AppCompatActivity and returns its support action bar, or null when
     * detached; a host of another type would throw ClassCastException.
     */
    private ActionBar getActionBar() {
        if (getActivity() != null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            return activity.getSupportActionBar();
        } else {
            return null;

        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * One fetch: the constructor resets the screen, execute runs the request on its own thread,
     * and results return through the main-thread handler. It touches views, so it must be built on
     * the main thread.
     */
    private class BackgroundTaskGetLoopRoutes {

        /**
         * Each task has its own single-thread executor, so two tasks can overlap; the
         * backgroundTask check on delivery keeps only the current one's rows.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Posts to the main looper, where views and finalItemsToShow may be changed.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        private final Runnable runnableOnPostExecute;
        private final Runnable runnableDoInBackground;

        /**
         * Called from a click on the progress indicator; it removes the work runnable from the
         * main handler's queue.
         */
        private void cancel() {
            handler.removeCallbacks(runnableDoInBackground);
        }

        /**
         * Runs the request on the executor thread, never on the main thread.
         */
        private void execute() {
            executor.execute(runnableDoInBackground);
        }

        public BackgroundTaskGetLoopRoutes() {
            super();

            // Clears the shared list and hides the empty text so a new load starts from a blank
            // screen; the adapter is not notified here.
            finalItemsToShow.clear();
            setEmptyText("");
            mEmptyView.setVisibility(View.GONE);
            avi.setVisibility(View.VISIBLE);
            textViewLoading.setVisibility(View.VISIBLE);
            avi.setClickable(true);
            // Tapping the spinner calls cancel.
            avi.setOnClickListener(view -> cancel());
            avi.show();

            // Runs on the main thread after the worker finishes: it stops the indicators, then
            // turns backgroundTaskResult into a retry, a message or a sort.
            runnableOnPostExecute = () -> {
                avi.hide();
                textViewLoading.setVisibility(View.GONE);
                swipeContainer.setRefreshing(false);
                // Hides the keyboard, using the fragment's root view.
                utils.hideKeyboard(getView());
                if (backgroundTaskResult.equals("ErrorTimeOut")) {
                    // Up to three retries, each 10 lower in distance from origin: 50 becomes 40,
                    // 30 and then 20, and a fourth timeout shows the timeout message.
                    if (connectionTries < 3) {
                        try {
                            connectionTries = connectionTries + 1;
                            distanceFromOrigin = distanceFromOrigin - 10;
                            // Replacing backgroundTask means any late rows from the timed-out task
                            // fail the identity check and are dropped.
                            backgroundTask = new BackgroundTaskGetLoopRoutes();
                            backgroundTask.execute();
                            if (isAdded())
                                textViewLoading.setText(getResources().getString(R.string.loadingpopretry));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (isAdded())
                            setEmptyText(getResources().getString(R.string.noroutestimeout));
                    }
                } else if (backgroundTaskResult.equals("Error")) {
                    if (isAdded())
                        setEmptyText(getResources().getString(R.string.norouteserror));
                } else if (backgroundTaskResult.equals("ErrorInternet")) {
                    if (isAdded())
                        setEmptyText(getResources().getString(R.string.noroutesinternet));
                } else if (backgroundTaskResult.equals("NoData")) {
                    if (isAdded()) {
                        Log.d(LOG_TAG, "setting empty text");
                        setEmptyText(getResources().getString(R.string.noroutes));
                    }
                } else {
                    // The handler runs posts in order, so the rows posted by the worker are
                    // already added when this size check runs; no rows gives the no-routes text,
                    // otherwise the list is sorted.
                    if (finalItemsToShow.size() == 0) {
                        if (isAdded()) setEmptyText(getResources().getString(R.string.noroutes));
                    } else {
                        setSortBy();
                    }
                }
                // Marks the calculation as done, so recreating the view does not fetch again until
                // onListItemClick clears the flag.
                MainActivity.endCalculation = true;
            };

            runnableDoInBackground = () -> {
                // Uses the shared HTTP cache when attached; otherwise, or if building the cache
                // throws, the client has no cache. Every client uses the same app-wide timeout in
                // seconds.
                OkHttpClient client = null;
                try {
                    if (isAdded() && getActivity() != null) {
                        Cache cache = HttpUtil.cache(getActivity());
                        client = new OkHttpClient.Builder()
                                .cache(cache)
                                .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .build();
                    } else {
                        client = new OkHttpClient.Builder()
                                .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .build();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    client = new OkHttpClient.Builder()
                            .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                            .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                            .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                            .build();
                }

                CacheControl cacheControl = null;
                // With the cache preference on, cached replies up to two hours stale may be used;
                // with it off, noCache makes the server confirm the reply first.
                if (prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSECACHE(), false)) {
                    cacheControl = new CacheControl.Builder()
                            .maxStale(2, TimeUnit.HOURS)
                            .build();
                } else {
                    cacheControl = new CacheControl.Builder()
                            .noCache()
                            .maxStale(2, TimeUnit.HOURS)
                            .build();
                }

                // Optional filters are added only when not empty, and Uri.encode escapes spaces,
                // commas and similar characters; the string fields must not be null here.
                String commodityStr =  "";
                if (!commodityName.isEmpty()) commodityStr = "&commodityname=" + Uri.encode(commodityName);

                String excludedStr =  "";
                if (!excludedCommodities.isEmpty()) {
                    excludedStr = "&excludedcommodities=" + Uri.encode(excludedCommodities);
                }

                String governmentsStr =  "";
                if (!governments.isEmpty()) {
                    governmentsStr = "&governments=" + Uri.encode(governments);
                }

                String allegiancesStr =  "";
                if (!allegiances.isEmpty()) {
                    allegiancesStr = "&allegiances=" + Uri.encode(allegiances);
                }

                String statesStr = "";
                if (!states.isEmpty()) {
                    statesStr = "&states=" + Uri.encode(states);
                }

                // Builds the GET query. Numbers are appended as decimal text and names are
                // escaped, so a name with spaces such as "Sol Two" is sent as Sol%20Two.
                String url = HttpUtil.serverUrl("https://tradedata.example/queries/calculate-routes-loop-route-area.php") +
                        "?systemname=" + Uri.encode(originSystem) +
                        "&distancefromorigin=" + distanceFromOrigin +
                        "&maxdistance=" + maxDistance +
                        "&distancefromstar=" + maxDfs +
                        "&mlps=" + Uri.encode(Mlps) +
                        "&isplanetary=" + isPlanetary +
                        commodityStr +
                        excludedStr +
                        governmentsStr +
                        allegiancesStr +
                        statesStr +
                        "&nopermitsystems=" + noPermitSystems +
                        "&maxpriceage=" + maxPriceAge +
                        "&minsupply=" + minSupply +
                        "&mindemand=" + minDemand +
                        "&minprofit=" + minProfit +
                        "&includefleetcarriers=" + includeFleetCarriers +
                        "&includeodysseysettlements=" + includeOdysseySettlements;

                Request request = new Request.Builder()
                        .url(url)
                        .cacheControl(cacheControl)
                        .build();

                String myResponseAsString = null;
                try {
                    // Blocking call, which is acceptable because this runs on the executor thread.
                    Response response = client.newCall(request).execute();
                    // For a non-success status with no internet the task ends at once with
                    // ErrorInternet; otherwise success is cleared but the body is still read.
                    if (!response.isSuccessful()) {
                        Log.d(LOG_TAG, "error");
                        if (!utils.isInternetWorking()) {
                            backgroundTaskResult = "ErrorInternet";
                            handler.post(runnableOnPostExecute);
                            return;
                        } else {
                            success = false;
                        }
                    }
                    if (response.body() != null) {
                        // string reads the whole body into memory and closes it.
                        myResponseAsString = Objects.requireNonNull(response.body()).string();
                    }
                } catch (SocketTimeoutException e) {
                    Log.d(LOG_TAG, "Oops");
                    success = false;
                    backgroundTaskResult = "ErrorTimeOut";
                    handler.post(runnableOnPostExecute);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other failure reports ErrorInternet when the connection check fails.
                    if (!utils.isInternetWorking()) backgroundTaskResult = "ErrorInternet";
                    success = false;
                    handler.post(runnableOnPostExecute);
                    return;
                }

                // A missing body and the literal reply "-1" are both treated as failures.
                if (myResponseAsString == null) {
                    success = false;
                } else if (myResponseAsString.equals("-1")) {
                    success = false;
                } else {
                    JSONObject jObject = null;
                    try {
                        jObject = new JSONObject(myResponseAsString);
                        // The reply holds an "export" object of parallel arrays, one per column;
                        // index i in every array describes the same route, so route 2 is
                        // leg1system_name[2], leg2sell_price[2] and so on.
                        JSONObject routes = jObject.getJSONObject("export");
                        // optJSONArray gives null for a missing key, while getJSONObject above
                        // throws JSONException when "export" is missing.
                        JSONArray leg1system_idArray = routes.optJSONArray("leg1system_id");
                        JSONArray leg1system_nameArray = routes.optJSONArray("leg1system_name");
                        JSONArray leg1station_idArray = routes.optJSONArray("leg1station_id");
                        JSONArray leg1station_nameArray = routes.optJSONArray("leg1station_name");
                        JSONArray leg1dtsArray = routes.optJSONArray("leg1dts");
                        JSONArray leg1mlpsArray = routes.optJSONArray("leg1mlps");
                        JSONArray leg1economiesArray = routes.optJSONArray("leg1economies");
                        JSONArray leg1supplyArray = routes.optJSONArray("leg1supply");
                        JSONArray leg1commodity_idArray = routes.optJSONArray("leg1commodity_id");
                        JSONArray leg1commodity_nameArray = routes.optJSONArray("leg1commodity_name");
                        JSONArray leg1buy_priceArray = routes.optJSONArray("leg1buy_price");
                        JSONArray leg1price_ageArray = routes.optJSONArray("leg1price_age");
                        JSONArray leg2price_ageArray = routes.optJSONArray("leg2price_age");
                        JSONArray leg12distanceArray = routes.optJSONArray("leg12distance");
                        JSONArray leg1distancefromoriginArray = routes.optJSONArray("leg1distancefromorigin");
                        JSONArray leg2system_idArray = routes.optJSONArray("leg2system_id");
                        JSONArray leg2system_nameArray = routes.optJSONArray("leg2system_name");
                        JSONArray leg2station_idArray = routes.optJSONArray("leg2station_id");
                        JSONArray leg2station_nameArray = routes.optJSONArray("leg2station_name");
                        JSONArray leg2sell_priceArray = routes.optJSONArray("leg2sell_price");
                        JSONArray leg2dtsArray = routes.optJSONArray("leg2dts");
                        JSONArray leg2mlpsArray = routes.optJSONArray("leg2mlps");
                        JSONArray leg2economiesArray = routes.optJSONArray("leg2economies");
                        JSONArray leg2demandArray = routes.optJSONArray("leg2demand");
                        JSONArray leg12completeprofitArray = routes.optJSONArray("leg12completeprofit");
                        JSONArray leg3system_idArray = routes.optJSONArray("leg3system_id");
                        JSONArray leg3system_nameArray = routes.optJSONArray("leg3system_name");
                        JSONArray leg3station_idArray = routes.optJSONArray("leg3station_id");
                        JSONArray leg3station_nameArray = routes.optJSONArray("leg3station_name");
                        JSONArray leg3dtsArray = routes.optJSONArray("leg3dts");
                        JSONArray leg3mlpsArray = routes.optJSONArray("leg3mlps");
                        JSONArray leg3economiesArray = routes.optJSONArray("leg3economies");
                        JSONArray leg3supplyArray = routes.optJSONArray("leg3supply");
                        JSONArray leg3commodity_idArray = routes.optJSONArray("leg3commodity_id");
                        JSONArray leg3commodity_nameArray = routes.optJSONArray("leg3commodity_name");
                        JSONArray leg3buy_priceArray = routes.optJSONArray("leg3buy_price");
                        JSONArray leg3price_ageArray = routes.optJSONArray("leg3price_age");
                        // Reads the same "leg3price_age" key as the line above, so both values
                        // come from one column.
                        JSONArray leg3price_age2Array = routes.optJSONArray("leg3price_age");
                        JSONArray leg34distanceArray = routes.optJSONArray("leg34distance");
                        JSONArray leg4system_idArray = routes.optJSONArray("leg4system_id");
                        JSONArray leg4system_nameArray = routes.optJSONArray("leg4system_name");
                        JSONArray leg4station_idArray = routes.optJSONArray("leg4station_id");
                        JSONArray leg4station_nameArray = routes.optJSONArray("leg4station_name");
                        JSONArray leg4sell_priceArray = routes.optJSONArray("leg4sell_price");
                        JSONArray leg4dtsArray = routes.optJSONArray("leg4dts");
                        JSONArray leg4mlpsArray = routes.optJSONArray("leg4mlps");
                        JSONArray leg4economiesArray = routes.optJSONArray("leg4economies");
                        JSONArray leg4demandArray = routes.optJSONArray("leg4demand");
                        JSONArray leg34completeprofitArray = routes.optJSONArray("leg34completeprofit");
                        JSONArray total_profitArray = routes.optJSONArray("total_profit");

                        // A missing or empty first column means the server found no routes.
                        if (leg1system_idArray == null || leg1system_idArray.length() == 0) {
                            Log.d(LOG_TAG, "No Data!");
                            backgroundTaskResult = "NoData";
                            handler.post(runnableOnPostExecute);
                            return;
                        } else {
                            ArrayList<CalculateLoopRoutesAreaItem> loadedItems = new ArrayList<>();
                            // The first column's length sets the row count; a shorter column would
                            // throw JSONException, which the catch below logs.
                            for (int i = 0; i < leg1system_idArray.length(); i++) {
                                int leg1system_id = leg1system_idArray.getInt(i);
                                String leg1system_name = null;
                                // Only the leg-one system name, station id and station name are
                                // optional; they become null or 0 when their column is absent.
                                if (leg1system_nameArray != null) leg1system_name = leg1system_nameArray.getString(i);
                                int leg1station_id = 0;
                                if (leg1station_idArray != null) leg1station_id = leg1station_idArray.getInt(i);
                                String leg1station_name = null;
                                if (leg1station_nameArray != null) leg1station_name = leg1station_nameArray.getString(i);
                                int leg1Dts = leg1dtsArray.getInt(i);
                                String leg1mlps = leg1mlpsArray.getString(i);
                                String leg1Economy = leg1economiesArray.getString(i);
                                // Economies come as bracketed list text, and removing the brackets
                                // turns "[A, B]" into "A, B".
                                leg1Economy = leg1Economy.replace("[", "").replace("]", "");
                                int leg1Supply = leg1supplyArray.getInt(i);
                                int leg1commodity_id = leg1commodity_idArray.getInt(i);
                                String leg1commodity_name = leg1commodity_nameArray.getString(i);
                                int leg1buy_price = leg1buy_priceArray.getInt(i);
                                long leg1price_age = leg1price_ageArray.getLong(i);
                                long leg2price_age = leg2price_ageArray.getLong(i);
                                double leg12distance = leg12distanceArray.getDouble(i);
                                double leg1distancefromorigin = leg1distancefromoriginArray.getDouble(i);
                                int leg2system_id = leg2system_idArray.getInt(i);
                                String leg2system_name = leg2system_nameArray.getString(i);
                                int leg2station_id = leg2station_idArray.getInt(i);
                                String leg2station_name = leg2station_nameArray.getString(i);
                                int leg2sell_price = leg2sell_priceArray.getInt(i);
                                int leg2Dts = leg2dtsArray.getInt(i);
                                String leg2mlps = leg2mlpsArray.getString(i);
                                String leg2Economy = leg2economiesArray.getString(i);
                                leg2Economy = leg2Economy.replace("[", "").replace("]", "");
                                int leg2Demand = leg2demandArray.getInt(i);
                                int leg12completeprofit = leg12completeprofitArray.getInt(i);
                                int leg3system_id = leg3system_idArray.getInt(i);
                                String leg3system_name = leg3system_nameArray.getString(i);
                                int leg3station_id = leg3station_idArray.getInt(i);
                                String leg3station_name = leg3station_nameArray.getString(i);
                                int leg3Dts = leg3dtsArray.getInt(i);
                                String leg3mlps = leg3mlpsArray.getString(i);
                                String leg3Economy = leg3economiesArray.getString(i);
                                leg3Economy = leg3Economy.replace("[", "").replace("]", "");
                                int leg3Supply = leg3supplyArray.getInt(i);
                                int leg3commodity_id = leg3commodity_idArray.getInt(i);
                                String leg3commodity_name = leg3commodity_nameArray.getString(i);
                                int leg3buy_price = leg3buy_priceArray.getInt(i);
                                long leg3price_age = leg3price_ageArray.getLong(i);
                                long leg3price_age2 = leg3price_age2Array.getLong(i);
                                double leg34distance = leg34distanceArray.getDouble(i);
                                int leg4system_id = leg4system_idArray.getInt(i);
                                String leg4system_name = leg4system_nameArray.getString(i);
                                int leg4station_id = leg4station_idArray.getInt(i);
                                String leg4station_name = leg4station_nameArray.getString(i);
                                int leg4sell_price = leg4sell_priceArray.getInt(i);
                                int leg4Dts = leg4dtsArray.getInt(i);
                                String leg4mlps = leg4mlpsArray.getString(i);
                                String leg4economy = leg4economiesArray.getString(i);
                                leg4economy = leg4economy.replace("[", "").replace("]", "");
                                int leg4Demand = leg4demandArray.getInt(i);
                                int leg34completeprofit = leg34completeprofitArray.getInt(i);
                                int total_profit = total_profitArray.getInt(i);
                                // Read on every row, so the value left for setSortBy is the one
                                // from the last row parsed.
                                cargoCapacity = prefs.getInt(utils.getTAG_PREFSSETTINGSCARGOCAPACITY(), 0);

                                // Economies and the two bought commodities are translated only for
                                // Russian or German device locales, and only when the use-English
                                // preference is off.
                                if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSEENGLISH(), false)) {
                                    if (Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("de")) {
                                        leg1Economy = utils.getTranslatedEconomy(leg1Economy);
                                        leg2Economy = utils.getTranslatedEconomy(leg2Economy);
                                        leg3Economy = utils.getTranslatedEconomy(leg3Economy);
                                        leg4economy = utils.getTranslatedEconomy(leg4economy);
                                        leg1commodity_name = utils.getTranslatedSingleText(leg1commodity_name, R.array.commoditiesListNewEnglish, R.array.commoditiesListNew);
                                        leg3commodity_name = utils.getTranslatedSingleText(leg3commodity_name, R.array.commoditiesListNewEnglish, R.array.commoditiesListNew);
                                    }
                                }

                                // Drops routes whose first hop exceeds the jump-range preference,
                                // which defaults to 40; 0 turns the filter off. With 40, a hop of
                                // 40.0 is kept and 41.5 is dropped.
                                boolean jumprangelegoneOk = prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), 40) == 0 ||
                                        !(leg12distance > prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), 40));
                                if (jumprangelegoneOk) {
                                    // Only rows at odd indexes are added: from rows 0 to 5, rows
                                    // 1, 3 and 5 are kept.
                                    boolean odd = i % 2 != 0;
                                    if (odd) {
                                        loadedItems.add(new CalculateLoopRoutesAreaItem(originSystem,
                                                leg1system_id, leg1system_name, leg1station_id, leg1station_name, leg1Dts, leg1mlps, leg1Economy, leg1Supply, leg1commodity_id, leg1commodity_name, leg1buy_price, leg1price_age, leg12distance, leg1distancefromorigin, leg12completeprofit, leg2price_age,
                                                leg2system_id, leg2system_name, leg2station_id, leg2station_name, leg2sell_price, leg2Dts, leg2mlps, leg2Economy, leg2Demand,
                                                leg3system_id, leg3system_name, leg3station_id, leg3station_name, leg3Dts, leg3mlps, leg3Economy, leg3Supply, leg3commodity_id, leg3commodity_name, leg3buy_price, leg3price_age, leg34distance, leg3price_age2,
                                                leg4system_id, leg4system_name, leg4station_id, leg4station_name, leg4sell_price, leg4Dts, leg4mlps, leg4economy, leg4Demand,
                                                leg34completeprofit,
                                                total_profit));
                                    }
                                }
                            }
                            // Rows go to the main thread; they are added only if this task is
                            // still the current one, so a refresh started meanwhile does not get
                            // stale rows.
                            handler.post(() -> {
                                if (backgroundTask == BackgroundTaskGetLoopRoutes.this) finalItemsToShow.addAll(loadedItems);
                            });
                            success = true;
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only logged; the result then depends on the success
                        // flag as it stands.
                        e.printStackTrace();
                    }
                }

                // Maps the flag to a result code; on failure the internet check picks between
                // ErrorInternet and Error.
                if (success) {
                    backgroundTaskResult = "Executed";
                } else {
                    if (!utils.isInternetWorking()) {
                        backgroundTaskResult = "ErrorInternet";
                    } else {
                        backgroundTaskResult = "Error";
                    }
                }

                // Posted after the rows, so post-execute sees the filled list.
                handler.post(runnableOnPostExecute);
            };

            }

    }

    /**
     * Any call, even with an empty string, makes the empty view visible before setting its text.
     */
    public void setEmptyText(CharSequence text) {
        if (mEmptyView != null) {
            if (mEmptyView.getVisibility() == View.INVISIBLE || mEmptyView.getVisibility() == View.GONE) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
            mEmptyView.setText(text);
        }
    }

    /**
     * Nothing is written to the state bundle; the search parameters come back from the arguments
     * bundle instead.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Opens the popup after 100 ms on the main thread rather than inside the click itself.
        new Handler(Looper.getMainLooper()).postDelayed(() -> showPopupMenu(view), 100);
    }

    @SuppressLint("NonConstantResourceId")
    private void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                // Saving only shows a confirmation snackbar, and only while the fragment is
                // attached.
                case R.id.saveroute: {
                    if (isAdded()) {
                        utils.showSnackBar(getResources().getString(R.string.itemsaved), getResources().getString(R.string.ok), getView());
                    }
                }
                return true;
                case R.id.editpricesorigin: return true;
                case R.id.editpricestarget: return true;
                case R.id.pin1: return true;
                case R.id.pin2: return true;
                case R.id.pin3: return true;
                case R.id.pin4: return true;
                case R.id.pin5: return true;
                // Unknown items return false, so they are left to other handlers.
                default: return false;
            }
        });
        popup.show();
    }

    private void onListItemClick(int position) {
        try {
            // Clearing the flag makes onCreateView fetch again when the user comes back from the
            // details.
            MainActivity.endCalculation = false;
            CalculateLoopRoutesAreaDetails fragment = null;
            try {
                // Passes the position and the item object; the details fragment replaces this one
                // in the container and is added to the back stack.
                fragment = CalculateLoopRoutesAreaDetails.newInstance(position, finalItemsToShow.get(position));
                if (isAdded()) {
                    getParentFragmentManager().beginTransaction().addToBackStack("CalculateLoopRoutesAreaDetails").replace(R.id.container, fragment, "CalculateLoopRoutesAreaDetails").commit();
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a position outside the list, is logged and shown as a short
            // toast.
            Toast.makeText(getContext(), "Oops cannot select item, please try to refresh the list", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Profit sorts from highest to lowest, since t2 is compared first: profits 500 and 900 put 900
     * on top. Distance sorts from nearest to farthest, and the fallback sorts by leg-one price age
     * from largest to smallest.
     */
    private void setSortBy() {
        if (sortbyEstProfit) {
            if (cargoCapacity == 0) {
                try {
                    finalItemsToShow.sort((t1, t2) -> Integer.compare(t2.getTotal_profit(), t1.getTotal_profit()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    finalItemsToShow.sort((t1, t2) -> Integer.compare(t2.getTotal_profit(), t1.getTotal_profit()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (sortbyDistance) {
            try {
                finalItemsToShow.sort((t1, t2) -> Double.compare(t1.getLeg1distancefromorigin(), t2.getLeg1distancefromorigin()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            finalItemsToShow.sort((t1, t2) -> Long.compare(t2.getLeg1price_age(), t1.getLeg1price_age()));
        }
        // Notifying the adapter also fires the observer, which updates the empty view.
        crAdapter.notifyDataSetChanged();
    }

    private void setAscendingDescending() {
        // Reverses the current order in place, so a profit list that was highest first becomes
        // lowest first until the next sort.
        Collections.reverse(finalItemsToShow);
        crAdapter.notifyDataSetChanged();
    }

    private void setTitle(String title) {
        // Uppercases with the English locale, so the title's casing does not change with the
        // device language, then applies the custom font across the whole text.
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Update the action bar's title
        if (getActionBar() != null) getActionBar().setTitle(s);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu and adds four items with the fixed ids 1 to 4, which
        // onOptionsItemSelected tests.
        menu.clear();
        setTitle(header);
        menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.sortbyprofit));
        menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.sortbydistance));
        menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.sortbylastupdated));
        menu.add(Menu.NONE, 4, Menu.NONE, getResources().getString(R.string.switchascdesc));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Same steps as pull-to-refresh, but the empty text is also cleared first.
        if (id == R.id.refresh_item) {
            setEmptyText("");
            finalItemsToShow.clear();
            backgroundTaskResult = "";
            crAdapter.notifyDataSetChanged();
            backgroundTask = new BackgroundTaskGetLoopRoutes();
            backgroundTask.execute();
            return true;
        } else if (id == R.id.save_go) {
            return true;
        } else if (id == 1) {
            sortbyEstProfit = true;
            sortbyDistance = false;
            setSortBy();
            return true;
        } else if (id == 2) {
            sortbyEstProfit = false;
            sortbyDistance = true;
            setSortBy();
            return true;
        } else if (id == 3) {
            sortbyEstProfit = false;
            sortbyDistance = false;
            setSortBy();
            return true;
        } else if (id == 4) {
            setAscendingDescending();
            return true;
        }
        // False lets the activity or other fragments handle the item.
        return false;
    }

}
