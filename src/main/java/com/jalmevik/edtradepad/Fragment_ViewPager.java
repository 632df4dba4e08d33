/*
 * Shows one station's details as a swipeable set of child pages and fills them from two server
 * queries run one after the other. onCreateView reads the system, station and title arguments,
 * builds the pager and starts a station-info request on a background thread. That result is posted
 * back to the main thread and handed to the pages at positions 0 and 1. Only on success does it
 * start a module request, whose result goes to the page at position 2. Both requests write shared
 * fields (economies, timestamps, the two export objects, success) on the worker thread, and the
 * main thread reads them after the post.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.ToxicBakery.viewpager.transforms.ScaleInOutTransformer;
import com.wang.avi.AVLoadingIndicatorView;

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

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_ViewPager extends Fragment {

    /**
     * Bundle keys for the newInstance arguments; onCreateView reads them back with the same keys.
     */
    private static final String ARG_SYSTEMNAME = "systemName";
    private static final String ARG_STATIONNAME = "stationName";
    private static final String ARG_PAGETITLE = "pageTitle";
    /**
     * economies starts as "-", so the pages receive that placeholder if the station response never
     * sets the field.
     */
    private String systemName, stationName, economies = "-", pageTitle;
    /**
     * -1 marks a timestamp not yet received; it stays -1 after an error response or a parse
     * failure before that field is read.
     */
    private long market_updated_at = -1, outfitting_updated_at = -1;
    private AVLoadingIndicatorView avi;
    private TextView textViewLoading;
    private ViewPager mViewPager;
    private static final String LOG_TAG= "Fragment_ViewPager_Log";
    private MyPagerAdapter mFragmentPagerAdapter;
    private BackgroundTaskGetModuleData backgroundTaskGetModuleData = null;
    public static final String TAG = "Fragment_ViewPager";
    /**
     * Shared by both background tasks: each run resets it to true and clears it on a non-2xx
     * response, an exception or a body of "-1".
     */
    private boolean success = true;
    private Utils utils;
    /**
     * Each is replaced on the worker thread with the "export" object of its response and stays an
     * empty object until a response parses.
     */
    private JSONObject jsonExportStation = new JSONObject();
    private JSONObject jsonExportModules = new JSONObject();
    private SharedPreferences prefs;

    public Fragment_ViewPager() {
    }

    /**
     * The three strings are stored as arguments so they survive the system recreating the fragment
     * and are read again in onCreateView.
     */
    public static Fragment_ViewPager newInstance(String systemName, String stationName, String pageTitle) {
        Fragment_ViewPager myFragment = new Fragment_ViewPager();
        Bundle args = new Bundle();
        args.putString(ARG_SYSTEMNAME, systemName);
        args.putString(ARG_STATIONNAME, stationName);
        args.putString(ARG_PAGETITLE, pageTitle);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onAttach(@NonNull  Context mContext) {
        super.onAttach(mContext);
        // Without this call onCreateOptionsMenu below is not invoked, so neither the title nor the
        // edit-prices item would appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_viewpager, container, false);
        if (getArguments() != null) {
            systemName = getArguments().getString(ARG_SYSTEMNAME);
            stationName = getArguments().getString(ARG_STATIONNAME);
            pageTitle = getArguments().getString(ARG_PAGETITLE);
        }

        if (getActivity() != null) {
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        avi = rootView.findViewById(R.id.aviProgressIndicator);
        textViewLoading = rootView.findViewById(R.id.textViewLoading);

        // The preference defaults to false, so the custom typeface from utils is applied to the
        // loading text unless the user chose the simple font.
        boolean useSimpleFont = prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false);
        if (!useSimpleFont) {
            Typeface typeface = utils.getTypeface();
            textViewLoading.setTypeface(typeface);
        }

        // The child fragment manager makes the pages belong to this fragment, so they go away with
        // it.
        mFragmentPagerAdapter = new MyPagerAdapter(getChildFragmentManager());
        mViewPager = rootView.findViewById(R.id.fragment_viewpager);
        mViewPager.setAdapter(mFragmentPagerAdapter);

        // Pages up to three positions either side of the current one stay created, so swiping does
        // not destroy the pages at positions 0 to 2 that the results are later delivered to.
        mViewPager.setOffscreenPageLimit(3);

        mViewPager.setPageTransformer(true, new ScaleInOutTransformer());

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The adapter gets the names before the pages are built; notifyDataSetChanged makes the
        // pager rebuild its pages with them.
        mFragmentPagerAdapter.setNames(systemName, stationName, getContext());
        mFragmentPagerAdapter.notifyDataSetChanged();
        // Only the station request starts here; the module request is chained from its completion.
        new BackgroundTaskGetStationData().execute();

        return rootView;
    }

    private ActionBar getActionBar() {

        if (getActivity() != null) {
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        } else {
            return null;
        }

    }

    /**
     * Gives callers a page by position through the adapter.
     */
    public Fragment getItem(int position) {
        return mFragmentPagerAdapter.getItem(position);
    }

    /**
     * Runs the station-info query. The constructor runs on the main thread, shows the indicator
     * and builds two runnables. execute() runs the network part on a private single-thread
     * executor. Each normal exit of the network part posts runnableOnPostExecute to the
     * main-thread handler, where result decides what happens next.
     */
    private class BackgroundTaskGetStationData {

        /**
         * Starts as "Error" and is overwritten on the worker thread; a new task instance is made
         * per request, so no value carries over between runs.
         */
        String result = "Error";
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final Runnable runnableOnPostExecute;
        private final Runnable runnableDoInBackground;

        private void cancel() {
            handler.removeCallbacks(runnableDoInBackground);
        }

        private void execute() {
            executor.execute(runnableDoInBackground);
        }


        BackgroundTaskGetStationData() {

            Log.d("Fragment_ViewPager_Log", "showing avi");
            avi.setClickable(true);
            // Tapping the spinning indicator calls cancel().
            avi.setOnClickListener(v -> cancel());
            avi.show();

            // Runs on the main thread. "Executed", and any value other than the two error strings,
            // delivers the station data to the pages and then chains the module request. The two
            // error values show a dialog only while the fragment is attached, since getResources()
            // needs an attached fragment.
            runnableOnPostExecute = () -> {

                MainActivity.endCalculation = true;
                Log.d("Fragment_ViewPager_Log", "finishing");
                avi.hide();
                textViewLoading.setVisibility(View.GONE);
                switch (result) {
                    case "Executed":
                        passCommodityArraysToNextFragment();
                        backgroundTaskGetModuleData = new BackgroundTaskGetModuleData();
                        backgroundTaskGetModuleData.execute();
                        break;
                    case "ErrorInternet":
                        if (isAdded()) {
                            DialogBuilderError dialogBuilderError = new DialogBuilderError(getContext());
                            dialogBuilderError.doDialogBuilderError(getResources().getString(R.string.cannotconnecttitle), getResources().getString(R.string.cannotconnectmessage), true);
                        }
                        break;
                    case "Error":
                        if (isAdded()) {
                            DialogBuilderError dialogBuilderError = new DialogBuilderError(getContext());
                            dialogBuilderError.doDialogBuilderError(getResources().getString(R.string.errortitle), getResources().getString(R.string.errormessage), true);
                            Log.d("Fragment_ViewPager_Log", "ERROR");
                        }
                        break;
                    default:
                        passCommodityArraysToNextFragment();
                        backgroundTaskGetModuleData = new BackgroundTaskGetModuleData();
                        backgroundTaskGetModuleData.execute();
                        break;
                }

            };

            runnableDoInBackground = () -> {
                // Reset for this run; the module task shares this field and resets it again when
                // it starts.
                success = true;


                OkHttpClient okHttpClient;

                // Start the query
                try {

                    // With the fragment attached, the client gets the disk cache from HttpUtil.
                    // When it is detached, or building the cached client throws, a client with the
                    // same timeouts and no cache is used.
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

                // With caching on, a stored response may be served up to two hours past its
                // expiry; with it off, noCache makes every request validate with the server first.
                boolean useCache = prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSECACHE(), false);

                CacheControl cacheControl;
                if (useCache) {
                    cacheControl = new CacheControl.Builder()
                            .maxStale(2, TimeUnit.HOURS)
                            .build();
                } else {
                    cacheControl = new CacheControl.Builder()
                            .noCache()
                            .maxStale(2, TimeUnit.HOURS)
                            .build();
                }

                // addQueryParameter percent-encodes the values, so spaces or symbols in system and
                // station names reach the server intact.
                HttpUrl searchURL = HttpUrl.get(HttpUtil.serverUrl("https://tradeserver.example/queries/get-station-info.php")).newBuilder()
                        .addQueryParameter("systemname", systemName)
                        .addQueryParameter("stationname", stationName)
                        .build();

                Request request = new Request.Builder()
                        .url(searchURL)
                        .cacheControl(cacheControl)
                        .build();

                Response response;
                String response_str;
                try {
                    // Blocking call; it runs on the executor thread, since Android rejects network
                    // calls made on the main thread.
                    response = okHttpClient.newCall(request).execute();
                    // After a non-2xx status, the task ends with the no-connection dialog only
                    // when the connectivity check fails. Otherwise success is cleared, the body is
                    // still read and logged, and result becomes "Error" at the end.
                    if (!response.isSuccessful()) {
                        if (!utils.isInternetWorking()) {
                            result = "ErrorInternet";
                            handler.post(runnableOnPostExecute);
                            return;
                        }
                        success = false;
                    }
                    // A null body makes requireNonNull throw, which lands in the catch below like
                    // any network failure.
                    response_str = Objects.requireNonNull(response.body()).string();
                    Log.d(LOG_TAG, "response from server: " + response_str);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!utils.isInternetWorking()) {
                        result = "ErrorInternet";
                    }
                    success = false;
                    handler.post(runnableOnPostExecute);
                    return;
                }

                // The literal body "-1" counts as failure and is not parsed.
                if (response_str.equals("-1")) {
                    success = false;
                } else {
                    try {

                        JSONObject jsonObject = new JSONObject(response_str);
                        jsonExportStation = jsonObject.getJSONObject("export");

                        // Strips the brackets and adds a space after each comma, e.g.
                        // "[Industrial,Refinery]" becomes "Industrial, Refinery".
                        economies = jsonExportStation.getString("economies").replace("[", "").replace("]", "").replace(",", ", ");
                        market_updated_at = jsonExportStation.getLong("market_updated_at");
                        outfitting_updated_at = jsonExportStation.getLong("outfitting_updated_at");

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }

                }

                // success is false after a non-2xx status with a working connection or a "-1"
                // body, giving "Error"; every other path reaching here gives "Executed".
                if (success) {
                    result = "Executed";
                }
                else {
                    result = "Error";
                }
                handler.post(runnableOnPostExecute);
            };
        }

    }

    /**
     * Hands the parsed station data to the pages at positions 0 and 1, cast to their page types. A
     * null page is skipped, and any exception, such as a page of another type, is logged rather
     * than thrown.
     */
    private void passCommodityArraysToNextFragment() {

        try {

            StationInfoWeb fragmentStationDetails = (StationInfoWeb) mFragmentPagerAdapter.getRegisteredFragment(0);
            StationInfoWeb_Commodities fragmentStationDetailsCommodities = (StationInfoWeb_Commodities) mFragmentPagerAdapter.getRegisteredFragment(1);

            if (fragmentStationDetails != null) {
                fragmentStationDetails.receiveJSONExportObject(stationName, systemName, economies, market_updated_at, jsonExportStation);
            }

            if (fragmentStationDetailsCommodities != null) {
                fragmentStationDetailsCommodities.receiveJSONExportObject(stationName, systemName, economies, market_updated_at, jsonExportStation);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same structure as the station task but for module data; it starts only after the station
     * task succeeds and leaves the indicator alone, since the station task already hid it.
     */
    private class BackgroundTaskGetModuleData {

        String result = "Error";
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final Runnable runnableOnPostExecute;
        private final Runnable runnableDoInBackground;

        private void cancel() {
            handler.removeCallbacks(runnableDoInBackground);
        }

        private void execute() {
            executor.execute(runnableDoInBackground);
        }

        BackgroundTaskGetModuleData() {
            // Only "Executed" and the two error strings are handled; errors here are shown through
            // utils instead of DialogBuilderError.
            runnableOnPostExecute = () -> {

                MainActivity.endCalculation = true;

                switch (result) {
                    case "Executed":
                        passCommodityArraysToModules();
                        break;
                    case "ErrorInternet":
                        if (isAdded()) {
                            utils.doDialogBuilderError(getResources().getString(R.string.cannotconnecttitle), getResources().getString(R.string.cannotconnectmessage), true, null);
                        }
                        break;
                    case "Error":
                        if (isAdded()) {
                            utils.doDialogBuilderError(getResources().getString(R.string.errortitle), getResources().getString(R.string.errormessage), true, null);
                        }
                        break;
                }


            };

            // Built like the station request, with the same shared success flag, cache rules and
            // error handling; only the query URL, the log text and the field written differ.
            runnableDoInBackground = () -> {
                success = true;


                OkHttpClient okHttpClient;

                // Start the query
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

                boolean useCache = prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSECACHE(), false);

                CacheControl cacheControl;
                if (useCache) {
                    cacheControl = new CacheControl.Builder()
                            .maxStale(2, TimeUnit.HOURS)
                            .build();
                } else {
                    cacheControl = new CacheControl.Builder()
                            .noCache()
                            .maxStale(2, TimeUnit.HOURS)
                            .build();
                }

                HttpUrl searchURL = HttpUrl.get(HttpUtil.serverUrl("https://tradeserver.example/queries/get-module-info.php")).newBuilder()
                        .addQueryParameter("systemname", systemName)
                        .addQueryParameter("stationname", stationName)
                        .build();

                Request request = new Request.Builder()
                        .url(searchURL)
                        .cacheControl(cacheControl)
                        .build();

                Response response;
                String response_str;
                try {
                    response = okHttpClient.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        if (!utils.isInternetWorking()) {
                            result = "ErrorInternet";
                            handler.post(runnableOnPostExecute);
                            return;
                        }
                        success = false;
                    }
                    response_str = Objects.requireNonNull(response.body()).string();
                    Log.d(LOG_TAG, "Module response is: " + response_str);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!utils.isInternetWorking()) {
                        result = "ErrorInternet";
                    }
                    success = false;
                    handler.post(runnableOnPostExecute);
                    return;
                }

                // "-1" means failure here too; a body that fails to parse is logged, leaves
                // jsonExportModules unchanged and still ends as "Executed".
                if (response_str.equals("-1")) {
                    success = false;
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(response_str);
                        jsonExportModules = jsonObject.getJSONObject("export");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                if (success) {
                    result = "Executed";
                }
                else {
                    result = "Error";
                }
                handler.post(runnableOnPostExecute);
            };
        }

    }

    /**
     * Delivers module data to the page at position 2, passing outfitting_updated_at where the
     * station pages get the market timestamp. A null page is skipped and exceptions are logged.
     */
    @SuppressWarnings("ConstantConditions")
    private void passCommodityArraysToModules() {

        try {

            Log.d(LOG_TAG, "" + (mViewPager.getCurrentItem() + 2));
            StationInfoWeb_Modules fragmentStationDetailsModules = (StationInfoWeb_Modules) mFragmentPagerAdapter.getRegisteredFragment(2);

            if (fragmentStationDetailsModules != null) {
                fragmentStationDetailsModules.receiveJSONExportObject(stationName, systemName, economies, outfitting_updated_at, jsonExportModules);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Upper-casing with an English locale keeps the case mapping independent of the device
     * language. A typeface span covering the whole string is applied before it is set on the
     * action bar, if there is one.
     */
    private void setTitle(String title) {
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(this.getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    /**
     * Runs each time the menu is built. Clearing first drops items added earlier by the activity
     * or other fragments; then the title is reset from the pageTitle argument and the edit-prices
     * menu is inflated.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        Log.d(LOG_TAG, "calling oncreateoptionsmenu, fragmentviewpager");
        menu.clear();
        setTitle(pageTitle);
        inflater.inflate(R.menu.menu_editprices, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Opens the price editor for this station in the activity's container, added to the back
        // stack so Back returns to this pager. The menu item id itself is passed as the editor's
        // first argument.
        if (id == R.id.edit_prices) {

            utils.hideKeyboard(getView());
            if (getActivity() != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                AddEditItemWeb fragment = AddEditItemWeb.newInstance(id, systemName, stationName, true);
                fragmentManager.beginTransaction().addToBackStack("AddEditItem_Edit").replace(R.id.container, fragment, "AddEditItem_Edit").commit();
            }
            return true;
        }

        // Returning false lets other items be handled by the activity or other fragments.
        return false;
    }

}
