/*
 * Shows, as a swipeable and sortable list, the bodies a server query returns for one system name
 * and one element name passed in as fragment arguments. onCreateView builds the list, its
 * swipe-to-dismiss helper and pull-to-refresh, then starts a BackgroundTaskGetElementResults
 * unless the static MainActivity.endCalculation flag is set. That task fetches JSON on a
 * single-thread executor, parses parallel arrays into ElementItemWeb rows, and posts back to the
 * main thread, where the rows join finalItemsToShow, the list is sorted and the empty text is
 * picked from a result code. finalItemsToShow is the one list shared by the fragment, the adapter,
 * the sort code and the task, and three sortby flags pick its order.
 */
package com.jalmevik.edtradepad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * finalItemsToShow lives on the fragment instance, not on its view, so when the view is rebuilt on
 * return from the back stack a new adapter wraps the same rows that were loaded before.
 */
@SuppressWarnings("WeakerAccess")
public class ElementResultsWeb extends Fragment {

    private static final String LOG_TAG = "ElementResultsWeb_Log";
    /**
     * Public so other classes can label or look up this fragment; LOG_TAG is used only for Log.d
     * output here.
     */
    public static final String TAG = "ElementResultsWeb";

    /**
     * Written on the executor thread by the fetch runnable. It becomes false after a
     * non-successful HTTP status, a timeout, any other exception, a body of "-1" or a JSON error,
     * and at the end it decides between result "Executed" and "Error".
     */
    private boolean success = true;

    /**
     * Replaced with a new task on every load, whether it is the first load or a pull-to-refresh.
     */
    private BackgroundTaskGetElementResults backgroundTaskGetElementResults = null;

    private SwipeRefreshLayout swipeContainer;
    private RecyclerView mListView;
    private TextView mEmptyView;

    /**
     * Bundle keys used by newInstance to store the two query values and by onCreate to read them
     * back.
     */
    private static final String ARG_SYSTEMNAME = "systemName";
    private static final String ARG_ELEMENTNAME = "elementName";

    /**
     * Single backing list. The adapter is given this instance, swipes remove from it through the
     * adapter, sorts reorder it in place and the post-execute step appends to it, all on the main
     * thread.
     */
    private final ArrayList<ElementItemWeb> finalItemsToShow = new ArrayList<>();
    /**
     * After any sort menu choice exactly one flag is true; distance is the starting order.
     * setSortBy tests them in the order alpha, date, distance.
     */
    private boolean sortbyAlpha = false;
    private boolean sortbyDistance = true;
    private boolean sortbyDate = false;

    /**
     * Set in onAttach and cleared in onDetach; the click handler only checks it for null.
     */
    private Submit_StationInfo.OnFragmentInteractionListener mListener;
    private AVLoadingIndicatorView avi; //Using progressbar to show progress
    private TextView textViewLoading;

    private String systemName;
    private String elementName;
    private ElementItemAdapterRecyclerView crAdapter;
    /**
     * False until the first swipe frame calls init, so the x mark drawable and margin are loaded
     * lazily.
     */
    private boolean initiated;
    private Drawable background;
    private Drawable xMark;
    private int xMarkMargin;

    private SharedPreferences prefs;
    private Utils utils;

    public ElementResultsWeb() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param systemName    Parameter 1.
     * @param elementName Paramenter 2.
     *
     * @return A new instance of fragment ElementResultsWeb.
     */
    public static ElementResultsWeb newInstance(String systemName, String elementName) {
        // Values go into the arguments Bundle rather than fields, so they survive the fragment
        // being recreated by the framework.
        ElementResultsWeb fragment = new ElementResultsWeb();
        Bundle args = new Bundle();
        args.putString(ARG_SYSTEMNAME, systemName);
        args.putString(ARG_ELEMENTNAME, elementName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the four sort entries are added.
        setHasOptionsMenu(true);

        // Without arguments both names stay null and are passed that way to the translation and
        // the query.
        if (getArguments() != null) {
            systemName = getArguments().getString(ARG_SYSTEMNAME);
            elementName = getArguments().getString(ARG_ELEMENTNAME);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_commodity, container, false);

        if (getActivity() != null) {
            // Utils supplies translations, preference keys, the connectivity check and the
            // typeface used throughout this class.
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        }

        // The element name is translated by position between the English and localized name
        // arrays, then uppercased by setTitle.
        setTitle(utils.getTranslatedSingleText(elementName, R.array.elementnamesEnglish, R.array.elementnames));
        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        // Read here for the simple-font setting and later, on the executor thread, for the cache
        // setting.
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        //Loading icon actions below
        avi = view.findViewById(R.id.aviProgressIndicator);
        textViewLoading = view.findViewById(R.id.textViewLoading);
        TextView textViewCommodity = view.findViewById(R.id.textViewCommodity);
        textViewCommodity.setSingleLine(true);
        textViewCommodity.setEllipsize(TextUtils.TruncateAt.END);
        String translatedElement = utils.getTranslatedSingleText(elementName, R.array.elementnamesEnglish, R.array.elementnames);
        textViewCommodity.setText(getResources().getString(R.string.commodityentriesfor) + translatedElement);

        if (getContext() != null) {
            // Grey fill drawn behind a row as it is swiped left; init builds it again on the first
            // swipe.
            background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.list_bg_gray));
        }

        // The adapter receives the same list instance, so any change to finalItemsToShow only
        // needs a notify call to show.
        crAdapter = new ElementItemAdapterRecyclerView(getActivity(), finalItemsToShow);

        mListView = view.findViewById(android.R.id.list);
        mListView.setAdapter(crAdapter);

        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

        // Adds and removes animate in 200 ms, moves and changes in 1000 ms, so a re-sort slides
        // rows slowly into place.
        itemAnimator.setAddDuration(200L);
        itemAnimator.setRemoveDuration(200L);
        itemAnimator.setMoveDuration(1000L);
        itemAnimator.setChangeDuration(1000L);

        mListView.setItemAnimator(itemAnimator);

        // Only onChanged is overridden, so only full notifyDataSetChanged calls re-check
        // emptiness; loads, sorts and refreshes all use that call, while item-range notifications
        // leave the empty view as it was.
        crAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                checkAdapterIsEmpty();
            }
        });

        crAdapter.setOnItemClickListener(new ElementItemAdapterRecyclerView.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {

                // The click position indexes finalItemsToShow directly, since the adapter draws
                // that list in order.
                String bodyname = finalItemsToShow.get(position).getBodyname();

                // Cleared before opening BodyInfoWeb; onCreateView reads the same static flag to
                // decide whether this list reloads when its view is rebuilt.
                MainActivity.endCalculation = false;

                // Instantiate the new Fragment
                final BodyInfoWeb newFragment = BodyInfoWeb.newInstance(bodyname);

                // Add the fragment to the activity, pushing this transaction
                // on to the back stack.
                if (isAdded()) {
                    // replace plus addToBackStack lets Back return here and rebuild this view; the
                    // isAdded check keeps the fragment manager from being used while detached.
                    getParentFragmentManager().beginTransaction()
                            .addToBackStack("BodyInfoWeb")
                            .replace(R.id.container, newFragment, "BodyInfoWeb")
                            .commit();
                }

                // The static back-press flag is reset only while a host listener is attached.
                if (mListener != null) {
                    // Reset the back-press flag
                    MainActivity.backPressed = false;
                }

            }

            @Override
            public void onItemLongClick(int position, View v) {
                Log.d(LOG_TAG, "onItemLongClick pos = " + position);
            }
        });

        // Zero drag directions and LEFT as the only swipe direction, so rows can be dismissed by
        // swiping left but never dragged.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT) {

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The adapter shares finalItemsToShow, so its remove takes the swiped row out of
                // the list.
                int pos = viewHolder.getBindingAdapterPosition();
                Log.d(LOG_TAG, "pos is" + pos);
                Log.d(LOG_TAG, "removing from final list" + pos);

                crAdapter.remove(finalItemsToShow.get(pos));

            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {


                View itemView = viewHolder.itemView;
                // NO_POSITION occurs while a row is being removed or rebound; returning here also
                // skips super.onChildDraw, so neither the background nor the row offset is drawn
                // for that frame.
                int pos = viewHolder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }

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

                // The mark is right-aligned inside the margin and centred vertically using
                // intrinsicHeight, which is read from the drawable's intrinsic width. With right
                // 1080, margin 30, size 144, top 400 and bottom 600 the bounds are 906, 428, 1050,
                // 572.
                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                xMark.draw(c);

                // Called after the background and mark are painted, so the translated row slides
                // over them.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false refuses every move, matching the zero drag directions above.
                return false;
            }

        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mListView);

        mEmptyView = view.findViewById(android.R.id.empty);
        // Hidden until a load finishes; setEmptyText later replaces this text with one chosen from
        // the task result.
        mEmptyView.setVisibility(View.GONE);
        mEmptyView.setText(getResources().getString(R.string.noroutestodisplay));

        swipeContainer = view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(() -> {
            // A refresh empties the visible list before the new task starts, and the task's
            // post-execute step calls setRefreshing(false) to stop the spinner.
            finalItemsToShow.clear();
            crAdapter.notifyDataSetChanged();
            backgroundTaskGetElementResults = new BackgroundTaskGetElementResults();
            backgroundTaskGetElementResults.execute();
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        //Execute loading if we are not returning from the BodyInfo frag
        if (!MainActivity.endCalculation) {
            // Same reset-and-load as a refresh; skipped when endCalculation is set, so the rows
            // already in finalItemsToShow are shown as they are.
            finalItemsToShow.clear();
            crAdapter.notifyDataSetChanged();
            backgroundTaskGetElementResults = new BackgroundTaskGetElementResults();
            backgroundTaskGetElementResults.execute();
        }

        // Defaults to false, so the custom typeface is applied unless the simple-font setting is
        // turned on.
        boolean usesimplefont = prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false);
        if(!usesimplefont) {
            Typeface fontAwesomeFont = utils.getTypeface();
            textViewLoading.setTypeface(fontAwesomeFont);
            textViewCommodity.setTypeface(fontAwesomeFont);
        }

        return view;
    }

    /**
     * Called from the adapter observer after every full data change.
     */
    private void checkAdapterIsEmpty () {
        if (crAdapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the swipe drawables from the current context. SRC_ATOP with white turns every opaque
     * pixel of the mark white, and the dimension resource is converted to pixels with the fraction
     * dropped; requireActivity throws if the fragment is detached.
     */
    private void init() {
        if (getContext() != null) {
            background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.list_bg_gray));
        }

        if (getActivity() != null) {
            xMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear_white_48dp);
        }
        if (xMark != null) {
            xMark.setColorFilter(BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_ATOP));
        }
        xMarkMargin = (int) requireActivity().getResources().getDimension(R.dimen.d10dp);
        initiated = true;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        // The existing adapter over the same backing list is set again, so rows, click listener
        // and empty-view observer carry over without a new query.
        super.onConfigurationChanged(newConfig);

        // The existing adapter over the same backing list is re-attached after a configuration
        // change, so the rows, click listener and empty-view observer are kept without refetching.

        mListView.setAdapter(crAdapter);

    }

    private ActionBar getActionBar() {
        // The cast relies on the host being an AppCompatActivity; null is returned while detached.
        return getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host must implement the listener interface; otherwise attaching fails with a
            // ClassCastException naming the host.
            mListener = (Submit_StationInfo.OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the click handler skips the back-press flag reset once detached.
        mListener = null;
    }

    public void setEmptyText(CharSequence text) {
        // Any call makes the empty view visible, which is why the task constructor hides it again
        // straight after calling this with an empty string.
        if(mEmptyView.getVisibility() == View.INVISIBLE || mEmptyView.getVisibility() == View.GONE) {
            mEmptyView.setVisibility(View.VISIBLE);
        }

        if (mEmptyView != null) {
            mEmptyView.setText(text);
        }
    }

    private void setSortBy() {

        // Alpha sorts by body name ignoring case, date puts the newest datecreated first by
        // comparing o2 to o1, and distance puts the smallest distance first; the adapter is
        // notified in every case.
        if(sortbyAlpha) {
            finalItemsToShow.sort((o1, o2) -> o1.getBodyname().compareToIgnoreCase(o2.getBodyname()));
        } else if(sortbyDate) {
            finalItemsToShow.sort((o1, o2) -> Long.compare(o2.getDatecreated(), o1.getDatecreated()));
        } else if(sortbyDistance) {
            finalItemsToShow.sort((o1, o2) -> Double.compare(o1.getDistance(), o2.getDistance()));
        }

        crAdapter.notifyDataSetChanged();
    }

    private void setAscendingDescending() {
        // Flips whatever order is current, for example distances 1, 5, 9 become 9, 5, 1; any later
        // sort choice restores that sort's base direction.
        Collections.reverse(finalItemsToShow);
        crAdapter.notifyDataSetChanged();
    }

    private void setTitle(String title) {
        // Locale.ENGLISH keeps uppercasing independent of the device language, and the span covers
        // the whole title.
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Update the action bar title with the TypefaceSpan instance

        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        // Clears entries already in the menu, then adds items with ids 1 to 4, which are the ids
        // onOptionsItemSelected switches on.
        menu.clear();
        setTitle(utils.getTranslatedSingleText(elementName, R.array.elementnamesEnglish, R.array.elementnames));
        menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.sortbydistance));
        menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.sortbyaz));
        menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.sortbylastupdated));
        menu.add(Menu.NONE, 4, Menu.NONE, getResources().getString(R.string.switchascdesc));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each sort case sets its own flag and clears the other two before re-sorting; case 4
            // only reverses; unknown ids return false so other handlers can process them.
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
            default:
                return false;
        }
    }

    /**
     * Inner class, so it reads and writes the fragment's views and fields directly. The
     * constructor touches views and must run on the main thread; execute hands
     * runnableDoInBackground to a new single-thread executor, and every return in that runnable is
     * preceded by posting runnableOnPostExecute to the main-thread handler.
     */
    @SuppressLint("StaticFieldLeak")
    private class BackgroundTaskGetElementResults {
        /**
         * Starts as "Error" and ends as one of "ErrorTimeOut", "ErrorInternet", "NoData", "Error"
         * or "Executed", which the post-execute step maps to an empty-view text.
         */
        private String result = "Error";
        /**
         * Filled on the executor thread and read only in runnableOnPostExecute, after the handler
         * post has moved control to the main thread.
         */
        private final ArrayList<ElementItemWeb> loadedItems = new ArrayList<>();
        private final ExecutorService executor;
        private final Handler handler;
        private final Runnable runnableOnPostExecute;
        private final Runnable runnableDoInBackground;

        private void cancel() {
            handler.removeCallbacks(runnableDoInBackground);
        }

        private void execute() {
            executor.execute(runnableDoInBackground);
        }

        public BackgroundTaskGetElementResults() {
            // A new executor per task; the handler on the main looper is how results get back to
            // the UI thread.
            executor = Executors.newSingleThreadExecutor();
            handler = new Handler(Looper.getMainLooper());

            Log.d(LOG_TAG,"showing avi");
            // Switches the screen into its loading state before any network work starts; tapping
            // the indicator calls cancel.
            setEmptyText("");
            avi.setVisibility(View.VISIBLE);
            textViewLoading.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            avi.setClickable(true);
            avi.setOnClickListener(view -> cancel());
            avi.show();

            runnableOnPostExecute = () -> {
                // Loaded rows are appended even on error results, so if the JSON loop failed part
                // way, the rows parsed before the failure appear beside the error text.
                finalItemsToShow.addAll(loadedItems);
                crAdapter.notifyDataSetChanged();
                avi.hide();
                textViewLoading.setVisibility(View.GONE);
                swipeContainer.setRefreshing(false);

                // isAdded guards getResources, which needs the fragment attached to an activity.
                if (result.equals("ErrorTimeOut")) {
                    if (isAdded()) {
                        setEmptyText(getResources().getString(R.string.noroutestimeout));
                    }
                } else if (result.equals("Error")) {
                    if (isAdded()) {
                        setEmptyText(getResources().getString(R.string.norouteserror));
                    }
                } else if (result.equals("ErrorInternet")) {
                    if (isAdded()) {
                        setEmptyText(getResources().getString(R.string.noroutesinternet));
                    }
                } else if (result.equals("NoData")) {
                    if (isAdded()) {
                        setEmptyText(getResources().getString(R.string.noroutes));
                    }
                } else {
                    // For any other result the list is sorted with the current flags, or the
                    // no-results text is shown when it holds no rows.
                    if (finalItemsToShow.size() == 0) {
                        if (isAdded()) {
                            setEmptyText(getResources().getString(R.string.noroutes));
                        }
                    } else {
                        setSortBy();
                    }
                }

                // Set once the results are in place; onCreateView reads it to avoid reloading.
                MainActivity.endCalculation = true;
            };

            runnableDoInBackground = () -> {

                // Reset at the start of each run so an earlier failure does not carry over.
                success = true;
                OkHttpClient mClient;
                try {
                    // The HttpUtil cache is only attached while the fragment is attached; a
                    // detached fragment or any exception while building falls back to an uncached
                    // client. All three timeouts use MainActivity.serverCallTimeout in seconds.
                    if (isAdded() && getActivity() != null) {
                        Cache cache = HttpUtil.cache(getActivity());
                        mClient = new OkHttpClient.Builder()
                                .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .cache(cache)
                                .build();
                    } else {
                        mClient = new OkHttpClient.Builder()
                                .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                                .build();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mClient = new OkHttpClient.Builder()
                            .connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                            .writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                            .readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS)
                            .build();
                }

                CacheControl cacheControl;

                // With caching on, maxStale of 2 hours lets OkHttp use a stored response up to 2
                // hours past its expiry without asking the server; with it off, noCache makes
                // OkHttp validate with the server before using any stored response.
                boolean cacheenabled = prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSECACHE(), false);
                if(cacheenabled) {
                    // How long to go back in time, in hours
                    int myCacheAge = 2;

                    // Specify the caching permitted (only if it is younger than the age 'myCacheAge' set above)
                    cacheControl = new CacheControl.Builder().maxStale(myCacheAge, TimeUnit.HOURS).build();
                } else {
                    cacheControl = new CacheControl.Builder().noCache().maxStale(2, TimeUnit.HOURS).build();
                }

                final String urlCommodityQuery = HttpUtil.serverUrl("https://api.example/queries/find-elements.php");

                // Query values are encoded so names with special characters stay intact
                HttpUrl fullURL = HttpUrl.get(urlCommodityQuery).newBuilder()
                        .addQueryParameter("systemname", systemName)
                        .addQueryParameter("materialname", elementName)
                        .build();
                // Then you need to add it to a Request object
                Request request = new Request.Builder()
                        .url(fullURL)
                        .cacheControl(cacheControl)
                        .build();

                Response response;
                String resultFromServer;

                try {
                    response = mClient.newCall(request).execute();

                    // A non-2xx status with no working internet ends the run as "ErrorInternet";
                    // with internet working it only marks failure and the body is still read and
                    // logged.
                    if (!response.isSuccessful()) {
                        Log.d(LOG_TAG, "errored");
                        if(!utils.isInternetWorking()) {
                            result = "ErrorInternet";
                            handler.post(runnableOnPostExecute);
                            return;
                        } else {
                            success = false;
                        }
                    }

                    // A null body becomes an empty string, which fails JSON parsing later and ends
                    // as "Error".
                    if(response.body() != null) {
                        resultFromServer = Objects.requireNonNull(response.body()).string();
                    } else {
                        resultFromServer = "";
                    }
                    Log.d(LOG_TAG, resultFromServer);

                } catch (SocketTimeoutException e) {
                    Log.d(LOG_TAG, "Oops");
                    success = false;
                    result = "ErrorTimeOut";
                    handler.post(runnableOnPostExecute);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    if(!utils.isInternetWorking()) {
                        result = "ErrorInternet";
                    }
                    success = false;
                    handler.post(runnableOnPostExecute);
                    return;
                }

                // A body of exactly "-1" is treated as a failure and is not parsed.
                if(resultFromServer.equals("-1")) {
                    success = false;
                } else {
                    String jsonTEXT;         //This contains the JSON string from the server.
                    JSONObject obj;

                    try {
                        jsonTEXT = resultFromServer;

                        // The expected shape is an object whose "export" object holds one array
                        // per field, all indexed by row. A missing "export" throws JSONException,
                        // while optJSONArray returns null for a missing array.
                        obj = new JSONObject(jsonTEXT);                                 //Create object
                        JSONObject exportJSON = obj.getJSONObject("export");    //Get the export object
                        JSONArray body_name = exportJSON.optJSONArray("body_name");
                        JSONArray origin_system = exportJSON.optJSONArray("origin_system");
                        JSONArray target_system = exportJSON.optJSONArray("target_system");
                        JSONArray group_name = exportJSON.optJSONArray("group_name");
                        JSONArray type_name = exportJSON.optJSONArray("type_name");
                        JSONArray surface_temperature = exportJSON.optJSONArray("surface_temperature");
                        JSONArray atmosphere_type_name = exportJSON.optJSONArray("atmosphere_type_name");
                        JSONArray created_at = exportJSON.optJSONArray("created_at");
                        JSONArray distance_to_arrival = exportJSON.optJSONArray("distance_to_arrival");
                        JSONArray distance = exportJSON.optJSONArray("distance");

                        // target_system alone decides whether there is data; missing or empty
                        // gives "NoData" even if other arrays hold values.
                        if (target_system == null || target_system.length() == 0) {
                            result = "NoData";
                            handler.post(runnableOnPostExecute);
                            return;
                        }

                        //noinspection ConstantConditions
                        for (int i = 0; i < target_system.length(); i++) {
                            String bodyname = body_name.getString(i);
                            String originsystem = origin_system.getString(i);
                            String targetsystem = target_system.getString(i);
                            String groupname = group_name.getString(i);
                            String typename = type_name.getString(i);
                            int surfacetemperature = surface_temperature.getInt(i);
                            String atmospheretypename = atmosphere_type_name.getString(i);
                            int distancetoarrival = distance_to_arrival.getInt(i);
                            double distancedouble = distance.getDouble(i);
                            long datecreated = created_at.getLong(i);

                            // Rows are collected on the executor thread and handed to
                            // finalItemsToShow in the post-execute runnable on the main thread,
                            // where sorting and adapter notification also happen.
                            loadedItems.add(new ElementItemWeb(bodyname, originsystem, targetsystem,
                                    groupname, typename, distancetoarrival, surfacetemperature,
                                    atmospheretypename, distancedouble, elementName, datecreated));

                        }

                    } catch (JSONException t) {
                        t.printStackTrace();
                        success = false;
                    }
                }

                // Turns the accumulated success flag into the result code the post-execute step
                // reads.
                if (success) {
                    result = "Executed";
                } else {
                    result = "Error";
                }

                // Normal completion also hands control to the main thread through the same
                // runnable as the early exits.
                handler.post(runnableOnPostExecute);
            };

        }
    }

}
