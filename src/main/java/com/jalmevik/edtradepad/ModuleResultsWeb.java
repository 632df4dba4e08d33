/*
 * Shows the stations that sell a chosen module, fetched from a remote query and listed in a
 * sortable, swipe-to-remove RecyclerView. newInstance packs the search inputs into arguments,
 * onCreate reads them back, and onCreateView builds the list and starts a
 * BackgroundTaskGetModuleResults unless MainActivity.endCalculation is already set. That task runs
 * the HTTP request and JSON parsing on its own executor thread, then posts a main-thread step that
 * appends rows, shows a status message or sorts, and retries on timeouts. finalItemsToShow is the
 * one list shared by the adapter, the sort menu, the swipe handler and every load.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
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

public class ModuleResultsWeb extends Fragment {

    public static final String TAG = "ModuleResultsWeb";
    private static final String LOG_TAG = "ModuleResultsWeb_Log";
    private static final String ARG_SYSTEMNAME = "systemName";
    private static final String ARG_STATIONNAME = "stationName";
    private static final String ARG_MODULENAME = "moduleName";
    private static final String ARG_MAXDISTANCE = "maxJumpDistance";
    private static final String ARG_MLPS = "Mlps";
    private static final String ARG_MAXDFS = "MaxDfs";
    private static final String ARG_INCLUDEFLEETCARRIERS = "includeFleetCarriers";
    private static final String ARG_NOPERMITSYSTEMS = "noPermitSystems";
    /**
     * Reset at the start of each background run and cleared on any failure; the background thread
     * reads it at the end to choose between the "Executed" and "Error" results.
     */
    private boolean success = true;
    public String TAG_ARRAYBUYPRICE = "arrayBuyPrice";
    public String TAG_ARRAYSELLPRICE = "arraySellPrice";
    public String TAG_ARRAYDEMAND = "arrayDemand";
    public String TAG_ARRAYSUPPLY = "arraySupply";
    private BackgroundTaskGetModuleResults backgroundTaskGetModuleResults = null;
    /**
     * Counts how many times a timed-out load has started a new task; once it reaches 5, the next
     * timeout shows the timeout message instead of retrying.
     */
    private int connectionTries = 0;
    private String systemName;
    private String stationName;
    private String moduleName;
    private int maxDistance;
    private String Mlps;
    private int noPermitSystems;
    private int includeFleetCarriers;
    private int maxDfs;
    /**
     * The same list instance is handed to the adapter, so every sort, reverse, clear and append
     * here changes what is displayed once the adapter is notified.
     */
    private final ArrayList<ModuleItemWeb> finalItemsToShow = new ArrayList<>();
    /**
     * At most one of these three flags is true after a menu choice; distance is the starting
     * order, and setSortBy checks them in the order alpha, date, distance.
     */
    private boolean sortbyAlpha = false;
    private boolean sortbyDistance = true;
    private boolean sortbyDate = false;
    private TextView mEmptyView;
    private SharedPreferences prefs;
    private Submit_StationInfo.OnFragmentInteractionListener mListener;
    private AVLoadingIndicatorView avi;
    private TextView textViewLoading;
    private ModuleItemAdapterRecyclerView crAdapter;
    private SwipeRefreshLayout swipeContainer;
    private RecyclerView mListView;
    private Utils utils;
    /**
     * Stays false until the first swipe draw calls init, so the swipe drawables are loaded only
     * when they are first needed.
     */
    private boolean initiated;
    private Drawable background;
    private Drawable xMark;
    private int xMarkMargin;

    /**
     * Each search input goes into the arguments bundle under its ARG_ key, and onCreate reads it
     * back under the same key, so the values survive when the fragment is recreated.
     */
    public static ModuleResultsWeb newInstance(String systemName, String stationName, String moduleName,
                                               int maxJumpDistance, String mlps, int maxDfs, int noPermitSystems, int includeFleetCarriers) {
        ModuleResultsWeb fragment = new ModuleResultsWeb();
        Bundle args = new Bundle();
        args.putString(ARG_SYSTEMNAME, systemName);
        args.putString(ARG_STATIONNAME, stationName);
        args.putString(ARG_MODULENAME, moduleName);
        args.putInt(ARG_MAXDISTANCE, maxJumpDistance);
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

        // Without this call onCreateOptionsMenu is not invoked, and the four sort entries would
        // never appear.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            systemName = getArguments().getString(ARG_SYSTEMNAME);
            stationName = getArguments().getString(ARG_STATIONNAME);
            moduleName = getArguments().getString(ARG_MODULENAME);
            maxDistance = getArguments().getInt(ARG_MAXDISTANCE);
            Mlps = getArguments().getString(ARG_MLPS);
            maxDfs = getArguments().getInt(ARG_MAXDFS);
            noPermitSystems = getArguments().getInt(ARG_NOPERMITSYSTEMS);
            includeFleetCarriers = getArguments().getInt(ARG_INCLUDEFLEETCARRIERS);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_commodity, container, false);

        // utils is created only when an activity is attached, and the next line relies on it to
        // translate the module name.
        if (getActivity() != null)
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());

        // The English module group name is mapped to its translated display form before it becomes
        // the action bar title.
        setTitle(utils.getTranslatedSingleText(moduleName, R.array.modulegroupnamesEnglish, R.array.modulegroupnames));

        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        avi = rootView.findViewById(R.id.aviProgressIndicator);
        textViewLoading = rootView.findViewById(R.id.textViewLoading);
        TextView textViewCommodity = rootView.findViewById(R.id.textViewCommodity);

        textViewCommodity.setSingleLine(true);
        textViewCommodity.setEllipsize(TextUtils.TruncateAt.END);

        String processedModuleName = utils.getTranslatedSingleText(moduleName, R.array.modulegroupnamesEnglish, R.array.modulegroupnames);
        textViewCommodity.setText(getResources().getString(R.string.commodityentriesfor) + processedModuleName);

        if (getContext() != null)
            background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.list_bg_gray));

        // The adapter is built over finalItemsToShow itself rather than a copy, so item positions
        // from clicks and swipes index straight into that list.
        crAdapter = new ModuleItemAdapterRecyclerView(getActivity(), finalItemsToShow);
        mListView = rootView.findViewById(android.R.id.list);
        mListView.setAdapter(crAdapter);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Durations are in milliseconds: adds and removes animate in 200, moves and changes in
        // 1000.
        RecyclerView.ItemAnimator theItemAnimator = new DefaultItemAnimator();
        theItemAnimator.setAddDuration(200);
        theItemAnimator.setRemoveDuration(200);
        theItemAnimator.setMoveDuration(1000);
        theItemAnimator.setChangeDuration(1000);
        mListView.setItemAnimator(theItemAnimator);

        // notifyDataSetChanged, which every sort and load calls, triggers onChanged, so the
        // empty-text view follows the adapter's item count.
        crAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                checkAdapterIsEmpty();
            }
        });
        crAdapter.setOnItemClickListener(new ModuleItemAdapterRecyclerView.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The clicked position is used directly as an index into finalItemsToShow, which
                // is the list the adapter shows.
                ModuleItemWeb itemObject = finalItemsToShow.get(position);
                String system = itemObject.getSystem();
                String station = itemObject.getStation();
                // onCreateView starts a new load only while this flag is false, and the load sets
                // it back to true when it finishes.
                MainActivity.endCalculation = false;
                if (null != mListener) {
                    MainActivity.backPressed = false;
                    mListener.onFragmentInteractionSubmit_StationInfo(system, station);
                }
            }

            @Override
            public void onItemLongClick(int position, View v) {
                Log.d(LOG_TAG, "onItemLongClick pos = " + position);
            }
        });

        // Zero drag directions and LEFT as the only swipe direction: rows cannot be reordered and
        // can be dismissed only by swiping them to the left.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Returning false rejects every move, so drags never change the list order.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // The adapter shares finalItemsToShow, so its remove takes the swiped row out of
                // the list.
                int position = viewHolder.getBindingAdapterPosition();

                Log.d(LOG_TAG, "removing from final list" + position);

                crAdapter.remove(finalItemsToShow.get(position));
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // A position of -1 means the row is no longer bound to the adapter, for example
                // during its removal animation, so nothing is drawn for it.
                if (viewHolder.getBindingAdapterPosition() == -1)
                    return;

                if (!initiated)
                    init();

                // dX is negative while a row is swiped left, so the gray area runs from the row's
                // shifted right edge to its original one; with right=1080 and dX=-120 it covers x
                // 960 to 1080.
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(),
                        itemView.getBottom());
                background.draw(c);

                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicHeight = xMark.getIntrinsicWidth();

                // The clear icon sits xMarkMargin in from the row's right edge so that it shows up
                // in the gap the swipe opens.
                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                // This centers the icon vertically: a 200-pixel row with a 48-pixel icon puts its
                // top 76 pixels below the row's top.
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                xMark.draw(c);

                // The base call shifts the row by dX, so the background and icon drawn above stay
                // in place while the row slides across them.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState,
                        isCurrentlyActive);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mListView);

        mEmptyView = rootView.findViewById(android.R.id.empty);
        // The empty text stays hidden until a load finishes or the adapter observer finds no
        // items.
        mEmptyView.setVisibility(View.GONE);
        mEmptyView.setText(getResources().getString(R.string.noroutestodisplay));

        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(() -> {
            finalItemsToShow.clear();
            crAdapter.notifyDataSetChanged();
            backgroundTaskGetModuleResults = new BackgroundTaskGetModuleResults();
            backgroundTaskGetModuleResults.execute();
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // When the flag is already true, the rows kept in finalItemsToShow are shown again with no
        // new request.
        if (!MainActivity.endCalculation) {
            finalItemsToShow.clear();
            crAdapter.notifyDataSetChanged();
            backgroundTaskGetModuleResults = new BackgroundTaskGetModuleResults();
            backgroundTaskGetModuleResults.execute();
        }

        // The custom typeface is applied unless the user has turned on the simple-font setting,
        // which defaults to off.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            Typeface tf = utils.getTypeface();
            textViewLoading.setTypeface(tf);
            textViewCommodity.setTypeface(tf);
        }

        return rootView;
    }

    /**
     * Called from the adapter observer, so it runs after every notifyDataSetChanged and shows the
     * empty text only when the adapter holds no rows.
     */
    private void checkAdapterIsEmpty() {
        Log.d(LOG_TAG, "checkAdapterisEmpty " + crAdapter.getItemCount());
        if (crAdapter.getItemCount() == 0)
            mEmptyView.setVisibility(View.VISIBLE);
        else
            mEmptyView.setVisibility(View.GONE);
    }

    /**
     * Prepares the swipe background, the clear icon tinted white with SRC_ATOP, and the icon
     * margin, then sets initiated so onChildDraw runs this only once per fragment instance.
     */
    private void init() {
        if (getContext() != null) {
            background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.list_bg_gray));
        }
        if (getActivity() != null) {
            xMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear_white_48dp);
        }
        if (xMark != null) {
            xMark.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat
                    (Color.WHITE, BlendModeCompat.SRC_ATOP));
        }
        // requireActivity throws if the fragment is detached, which the null checks above do not
        // cover.
        xMarkMargin = (int) requireActivity().getResources().getDimension(R.dimen.d10dp);
        initiated = true;
    }

    /**
     * The existing adapter is bound again over the same finalItemsToShow, so the rows survive the
     * configuration change, keep their click listener and data observer, and are re-inflated for
     * the new configuration.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration config) {
        super.onConfigurationChanged(config);

        mListView.setAdapter(crAdapter);
    }

    /**
     * Returns null when there is no activity or the activity has no support action bar, so every
     * caller checks the result before using it.
     */
    private ActionBar getActionBar() {
        ActionBar actionBar = null;
        if (getActivity() != null)
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        return actionBar;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host activity has to implement the station-info listener; any other host makes
            // attach fail with a ClassCastException naming that requirement.
            mListener = (Submit_StationInfo.OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes item clicks after detach do nothing, since the click handler
        // checks it for null.
        mListener = null;
    }

    /**
     * Makes the empty view visible if it was hidden, then puts emptyText into it; the load task
     * uses this for every status message it shows.
     */
    public void setEmptyText(CharSequence emptyText) {
        if (mEmptyView.getVisibility() == View.INVISIBLE || mEmptyView.getVisibility() == View.GONE)
            mEmptyView.setVisibility(View.VISIBLE);

        if (mEmptyView != null) {
            mEmptyView.setText(emptyText);
        }
    }

    /**
     * Each sort rebuilds the whole order: station names A to Z ignoring case, dates newest first
     * (o2 is compared against o1), or distance smallest first. A sort therefore also discards any
     * reversal made earlier by the ascending/descending entry.
     */
    private void setSortBy() {
        if (sortbyAlpha) {
            finalItemsToShow.sort((o1, o2) -> o1.getStation().compareToIgnoreCase(o2.getStation()));
        } else if (sortbyDate) {
            finalItemsToShow.sort((o1, o2) -> Long.compare(o2.getDateModified(), o1.getDateModified()));
        } else if (sortbyDistance) {
            finalItemsToShow.sort((o1, o2) -> {
                double o1Distance = o1.getDistance();
                double o2Distance = o2.getDistance();
                return Double.compare(o1Distance, o2Distance);
            });
        }
        crAdapter.notifyDataSetChanged();
    }

    /**
     * Reverses whatever order the list has now, so choosing this entry twice brings back the
     * previous order.
     */
    private void setAscendingDescending() {
        Collections.reverse(finalItemsToShow);
        crAdapter.notifyDataSetChanged();
    }

    /**
     * The title is upper-cased with the English locale, so the result does not depend on the
     * device language, and a typeface span covers its full length.
     */
    private void setTitle(String title) {
        SpannableString ss = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        ss.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getActionBar() != null)
            getActionBar().setTitle(ss);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Any items already in the menu are dropped before the four sort entries are added.
        menu.clear();

        setTitle(utils.getTranslatedSingleText(moduleName, R.array.modulegroupnamesEnglish, R.array.modulegroupnames));

        // Item ids 1 to 4 are the cases onOptionsItemSelected switches on; changing one here means
        // changing it there too.
        menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.sortbydistance));
        menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.sortbyaz));
        menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.sortbylastupdated));
        menu.add(Menu.NONE, 4, Menu.NONE, getResources().getString(R.string.switchascdesc));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case 1:
                sortbyDistance = true;
                sortbyAlpha = false;
                sortbyDate = false;
                setSortBy();
                return true;

            case 2:
                sortbyAlpha = true;
                sortbyDistance = false;
                sortbyDate = false;
                setSortBy();
                return true;

            case 3:
                sortbyAlpha = false;
                sortbyDistance = false;
                sortbyDate = true;
                setSortBy();
                return true;

            case 4:
                setAscendingDescending();
                return true;

            // Returning false for an unknown id leaves that item for other handlers to process.
            default:
                return false;
        }
    }

    /**
     * Runs one load in three steps: the constructor runs on the calling main thread and shows the
     * spinner, execute hands the download-and-parse runnable to a single-thread executor, and that
     * runnable posts the result step to the main looper. The runnables pass their outcome through
     * result, which ends as "Executed", "Error", "ErrorTimeOut", "ErrorInternet" or "NoData".
     */
    private class BackgroundTaskGetModuleResults {
        /**
         * "Error" is the default, so a failed request that never sets a more specific code shows
         * the general error message.
         */
        String result = "Error";
        /**
         * Filled only on the executor thread and read by the main-thread step, which runs after
         * the background runnable posts it.
         */
        private final ArrayList<ModuleItemWeb> loadedItems = new ArrayList<>();
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Posting to the main looper lets runnableOnPostExecute touch the views safely once the
         * background work ends.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable runnableDoInBackground;
        private final Runnable runnableOnPostExecute;

        private void cancel() {
            handler.removeCallbacks(runnableDoInBackground);
        }

        private void execute() {
            executor.execute(runnableDoInBackground);
        }

        public BackgroundTaskGetModuleResults() {
            Log.d(LOG_TAG, "showing avi");

            setEmptyText("");
            avi.setVisibility(View.VISIBLE);
            textViewLoading.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            avi.setClickable(true);
            avi.setOnClickListener(v -> cancel());
            avi.show();

            runnableOnPostExecute = () -> {
                // New rows are added to finalItemsToShow rather than replacing it; both refresh
                // and onCreateView clear the list before they start a task.
                if (!loadedItems.isEmpty()) {
                    finalItemsToShow.addAll(loadedItems);
                    crAdapter.notifyDataSetChanged();
                }
                avi.hide();
                textViewLoading.setVisibility(View.GONE);

                swipeContainer.setRefreshing(false);

                // The first timeout starts retry 1; a timeout while connectionTries is 4 starts
                // retry 5 and raises it to 5, so a sixth timeout, after six requests in all, shows
                // the timeout message.
                if (result.equals("ErrorTimeOut")) {
                    if (connectionTries < 5) {
                        try {
                            connectionTries++;
                            backgroundTaskGetModuleResults = new BackgroundTaskGetModuleResults();
                            backgroundTaskGetModuleResults.execute();
                            // getResources needs an attached fragment, so each status message is
                            // set only while isAdded is true.
                            if (isAdded())
                                textViewLoading.setText(getResources().getString(R.string.loadingpopretry));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (isAdded())
                            setEmptyText(getResources().getString(R.string.noroutestimeout));
                    }
                } else if (result.equals("Error")) {
                    if (isAdded())
                        setEmptyText(getResources().getString(R.string.norouteserror));
                } else if (result.equals("ErrorInternet")) {
                    if (isAdded())
                        setEmptyText(getResources().getString(R.string.noroutesinternet));
                } else if (result.equals("NoData")) {
                    if (isAdded())
                        setEmptyText(getResources().getString(R.string.noroutes));
                } else {
                    // A successful load with no rows shows the no-routes message; otherwise the
                    // rows are sorted by the current sort choice.
                    if (finalItemsToShow.size() == 0) {
                        if (isAdded())
                            setEmptyText(getResources().getString(R.string.noroutes));
                    } else {
                        setSortBy();
                    }
                }
                // Marks the load as finished so that a recreated view reuses finalItemsToShow
                // instead of fetching again.
                MainActivity.endCalculation = true;
            };

            runnableDoInBackground = () -> {
                success = true;
                OkHttpClient client;

                try {
                    // The cache-backed client is used only while attached to an activity;
                    // otherwise, or if building it throws, a client with the same timeouts and no
                    // cache is used.
                    if (isAdded() && getActivity() != null) {
                        Cache cache = HttpUtil.cache(getActivity());
                        client =
                                new OkHttpClient.Builder().cache(cache)
                                        .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)//connect timeout
                                        .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)//write timeout
                                        .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS) // read timeout
                                        .build();
                    } else {
                        client =
                                new OkHttpClient.Builder()
                                        .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)//connect timeout
                                        .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)//write timeout
                                        .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS) // read timeout
                                        .build();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    client =
                            new OkHttpClient.Builder().connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)//connect timeout
                                    .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)//write timeout
                                    .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS) // read timeout
                                    .build();
                }
                CacheControl cacheControl;

                // With the cache setting on, cached responses up to two hours stale may be served;
                // with it off, noCache makes the cache check with the server before using a stored
                // response.
                if (prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSECACHE(), false)) {
                    cacheControl =
                            new CacheControl.Builder()
                                    .maxStale(2, TimeUnit.HOURS)
                                    .build();
                } else {
                    cacheControl =
                            new CacheControl.Builder()
                                    .noCache()
                                    .maxStale(2, TimeUnit.HOURS)
                                    .build();
                }

                // String inputs are URI-encoded before they go into the query string; the integer
                // filters are appended as they are.
                String getAllUrl = HttpUtil.serverUrl("https://tradequery.example/queries/find-modules-all.php?systemname=")
                        + Uri.encode(systemName) + "&stationname=" + Uri.encode(stationName) + "&modulename=" + Uri.encode(moduleName) +
                        "&maxdistance=" + maxDistance + "&distancefromstar=" + maxDfs + "&mlps=" + Uri.encode(Mlps) + "&nopermitsystems=" + noPermitSystems
                        + "&includefleetcarriers=" + includeFleetCarriers;

                Request request = new Request.Builder()
                        .url(getAllUrl)
                        .cacheControl(cacheControl)
                        .build();

                Response response;
                String responseBody;

                try {
                    // The call is synchronous, which works because this runnable runs on the
                    // executor thread and not the main thread.
                    response = client.newCall(request).execute();
                    // A non-success status counts as an internet error only when the connectivity
                    // check fails; otherwise the body is still read but the run will end as
                    // "Error".
                    if (!response.isSuccessful()) {
                        Log.d(LOG_TAG, "errored");
                        if (!utils.isInternetWorking()) {
                            result = "ErrorInternet";
                            handler.post(runnableOnPostExecute);
                            return;
                        } else {
                            success = false;
                        }
                    }

                    if (response.body() != null)
                        responseBody = Objects.requireNonNull(response.body()).string();
                    else
                        responseBody = "";
                    Log.d(LOG_TAG, responseBody);
                } catch (SocketTimeoutException f) {
                    f.printStackTrace();
                    Log.d(LOG_TAG, "Oops");
                    success = false;
                    result = "ErrorTimeOut";
                    handler.post(runnableOnPostExecute);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!utils.isInternetWorking()) result = "ErrorInternet";
                    success = false;
                    handler.post(runnableOnPostExecute);
                    return;
                }

                // A body of exactly "-1" is treated as a server-side failure and ends as "Error"
                // without being parsed.
                if (responseBody.equals("-1")) {
                    success = false;
                } else {
                    try {
                        // The response holds an "export" object whose keys map to parallel arrays,
                        // one entry per result row at the same index in each array.
                        JSONObject jsonObject = new JSONObject(responseBody);
                        JSONObject jsonObjectReturned = jsonObject.getJSONObject("export");

                        JSONArray jsonArraySystemNames = jsonObjectReturned.optJSONArray("system_name");
                        JSONArray jsonArrayStationNames = jsonObjectReturned.optJSONArray("station_name");
                        JSONArray jsonArrayEconomies = jsonObjectReturned.optJSONArray("economies");
                        JSONArray jsonArrayDistances = jsonObjectReturned.optJSONArray("distance");
                        JSONArray jsonArrayDates = jsonObjectReturned.optJSONArray("collected_at");
                        JSONArray jsonArrayModules = jsonObjectReturned.optJSONArray("module_name");
                        JSONArray jsonArrayDigits = jsonObjectReturned.optJSONArray("digits");

                        // system_name sets the number of rows, so when it is missing or empty the
                        // run ends as "NoData" and no rows are built.
                        if (jsonArraySystemNames == null || jsonArraySystemNames.length() == 0) {
                            result = "NoData";
                            handler.post(runnableOnPostExecute);
                            return;
                        }

                        // A missing optional array yields null or 0 for its field. If an array is
                        // shorter than system_name, getString throws partway through; the rows
                        // built so far stay in loadedItems and are shown, but the run ends as
                        // "Error".
                        for (int position = 0; position < jsonArraySystemNames.length(); position++) {
                            String station = jsonArrayStationNames != null ? jsonArrayStationNames.getString(position) : null;
                            String system = jsonArraySystemNames.getString(position);
                            // Square brackets are stripped from the economy text before it is
                            // translated for display.
                            String economy = jsonArrayEconomies != null ? jsonArrayEconomies.getString(position).replace("[", "").replace("]", "") : null;
                            double distance = jsonArrayDistances != null ? jsonArrayDistances.getDouble(position) : 0;
                            long dateModified = jsonArrayDates != null ? jsonArrayDates.getLong(position) : 0l;
                            String moduleGroup = jsonArrayModules != null ? jsonArrayModules.getString(position) : null;
                            String digits = jsonArrayDigits != null ? jsonArrayDigits.getString(position) : null;
                            String economyTranslated = economy != null ? utils.getTranslatedEconomy(economy) : economy;

                            // moduleGroup is the name the server reports for that row, while
                            // moduleName is the module this fragment was asked to search for.
                            loadedItems.add(new ModuleItemWeb(station, system, economyTranslated, distance, moduleGroup, moduleName, digits, dateModified));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        success = false;
                    }
                }
                // Every path that reaches this point ends as either "Executed" or "Error"; the
                // other codes are set only on the early returns above.
                if (success)
                    result = "Executed";
                else
                    result = "Error";

                // Every path through this runnable ends by posting runnableOnPostExecute, so the
                // spinner is always hidden and MainActivity.endCalculation is always set.
                handler.post(runnableOnPostExecute);
            };
        }
    }
}
