/*
 * Shows details of one star system, named by the fragment's argument, by fetching a JSON record
 * from a server and filling a screen of text views. onCreateView binds the views and then either
 * starts a BackgroundTaskGetSystemInfo or, when MainActivity.endCalculation is set, fills the
 * views from fields the fragment already holds. The task runs the HTTP call and the JSON parsing
 * on a single-thread executor and writes the results into the fragment's fields. It then posts a
 * runnable to the main thread that hides the loading indicator and either shows an error dialog or
 * calls setTextViews. Swipe-to-refresh repeats the whole fetch with a new task, so the fields are
 * the only state shared between the background thread and the UI.
 */
package com.jalmevik.edtradepad;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wang.avi.AVLoadingIndicatorView;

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

public class SystemInfoWeb extends Fragment {
    public static final String TAG = "SystemInfoWeb";
    private static final String LOG_TAG = "SystemInfoWeb_Log";
    /**
     * Bundle key written by newInstance and read back in onCreateView.
     */
    private static final String ARG_SYSTEMNAME = "systemName";

    private Utils utils;
    private SharedPreferences prefs;
    private String systemName = "";
    /**
     * Shared with the background run, which resets it to true at the start and clears it whenever
     * the response is unusable; at the end it decides whether result becomes "Executed" or
     * "Error".
     */
    private boolean success = true;

    /**
     * Each of these strings holds "-" until a fetch assigns it, so setTextViews shows a dash for
     * anything that was not loaded.
     */
    private String syseconomy = "-";
    private String distanceFromsol = "-";
    private String faction = "-";
    private String population = "-";
    /**
     * Numeric copy of the population, used only to decide whether the population is shown; zero or
     * below shows "-".
     */
    private long pop = 0L;
    private String govt = "-";
    private String allegiance = "-";
    private String state = "-";
    private String security = "-";
    private String power = "-";
    private String powerstate = "-";
    /**
     * setTextViews maps 0 to the "no" string and 1 to "yes"; because the default is 0, a view
     * filled without any fetch shows "no".
     */
    private int needspermit = 0;
    /**
     * Newline-separated, upper-cased names built from the response, or "None" when the array is
     * empty or missing.
     */
    private String listOfStations = "";
    private String listOfBodies = "";
    /**
     * Coordinates; if all three stay at 0.0, setTextViews treats them as no data unless the system
     * is SOL.
     */
    private double xx = 0.0D;
    private double yy = 0.0D;
    private double zz = 0.0D;

    private NestedScrollView rlSystemInfo;
    private AVLoadingIndicatorView avi;
    private TextView textViewLoading, textViewSystemName, textViewPrimaryEconomy, textViewDistanceFromSol, textViewFaction, textViewPopulation, textViewGovernment, textViewAllegiance, textViewState, textViewSecurity, textViewPower, textViewPowerState, textViewNeedsPermit, textViewStationsList, textViewBodiesList, tvX, tvY, tvZ;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Replaced by each refresh and by onCreateView; every task instance owns its own executor,
     * handler and result.
     */
    private BackgroundTaskGetSystemInfo backgroundTaskGetSystemInfo = null;

    public SystemInfoWeb() {
    }

    /**
     * Passing the name through the arguments Bundle rather than a field means the framework
     * restores it when it re-creates the fragment, and onCreateView reads it from there.
     */
    public static SystemInfoWeb newInstance(String systemName) {
        SystemInfoWeb fragment = new SystemInfoWeb();
        Bundle args = new Bundle();
        args.putString(ARG_SYSTEMNAME, systemName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_systeminfo, container, false);

        // Without arguments, systemName stays the empty string set at its declaration.
        if (getArguments() != null) {
            systemName = getArguments().getString(ARG_SYSTEMNAME);
        }

        // Add a custom font to the activity title.
        SpannableString s = new SpannableString(getResources().getString(R.string.systeminfo));
        // The span covers the whole title, and TypefaceSpan reuses an already loaded font for the
        // same asset path through its static cache.
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // getActionBar returns null when the fragment has no activity or the activity has no
        // support action bar; in that case the title is left unchanged.
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        // Utils needs the activity and its fragment manager, so it is only built while an activity
        // is available.
        if (getActivity() != null) utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        // Read here for the simple-font setting and later, from the background thread, for the
        // cache setting.
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        avi = rootView.findViewById(R.id.aviProgressIndicator);
        textViewLoading = rootView.findViewById(R.id.textViewLoading);
        rlSystemInfo = rootView.findViewById(R.id.scrollView2);
        textViewSystemName = rootView.findViewById(R.id.textViewSystemName);
        // Set straight away so the name is visible while the request is still running;
        // setTextViews sets it again afterwards.
        textViewSystemName.setText(systemName.toUpperCase(Locale.ENGLISH));
        textViewPrimaryEconomy = rootView.findViewById(R.id.textViewPrimaryEconomy);

        TextView tvSystemName = rootView.findViewById(R.id.tvSystemName);
        TextView tvPrimaryEconomy = rootView.findViewById(R.id.tvPrimaryEconomy);
        TextView tvDistanceFromSol = rootView.findViewById(R.id.tvDistanceFromSol);
        TextView tvFaction = rootView.findViewById(R.id.tvFaction);
        TextView tvPopulation = rootView.findViewById(R.id.tvPopulation);
        TextView tvGovernment = rootView.findViewById(R.id.tvGovernment);
        TextView tvAllegiance = rootView.findViewById(R.id.tvAllegiance);
        TextView tvState = rootView.findViewById(R.id.tvState);
        TextView tvSecurity = rootView.findViewById(R.id.tvSecurity);
        TextView tvPower = rootView.findViewById(R.id.tvPower);
        TextView tvPowerState = rootView.findViewById(R.id.tvPowerState);
        TextView tvNeedsPermit = rootView.findViewById(R.id.tvNeedsPermit);
        TextView textViewCoords = rootView.findViewById(R.id.textViewCoords);
        TextView textViewX = rootView.findViewById(R.id.textViewX);
        TextView textViewY = rootView.findViewById(R.id.textViewY);
        TextView textViewZ = rootView.findViewById(R.id.textViewZ);
        tvX = rootView.findViewById(R.id.tvX);
        tvY = rootView.findViewById(R.id.tvY);
        tvZ = rootView.findViewById(R.id.tvZ);
        textViewDistanceFromSol = rootView.findViewById(R.id.textViewDistanceFromSol);
        textViewFaction = rootView.findViewById(R.id.textViewFaction);
        textViewPopulation = rootView.findViewById(R.id.textViewPopulation);
        textViewGovernment = rootView.findViewById(R.id.textViewGovernment);
        textViewAllegiance = rootView.findViewById(R.id.textViewAllegiance);
        textViewState = rootView.findViewById(R.id.textViewState);
        textViewSecurity = rootView.findViewById(R.id.textViewSecurity);
        textViewPower = rootView.findViewById(R.id.textViewPower);
        textViewPowerState = rootView.findViewById(R.id.textViewPowerState);
        textViewNeedsPermit = rootView.findViewById(R.id.textViewNeedsPermit);
        textViewStationsList = rootView.findViewById(R.id.textViewStationsList);
        textViewBodiesList = rootView.findViewById(R.id.textViewBodiesList);
        TextView tvStationsList = rootView.findViewById(R.id.tvStationsList);
        TextView tvBodiesList = rootView.findViewById(R.id.tvBodiesList);

        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        // Each pull starts a fresh task, and that task's post-execute runnable stops the refresh
        // spinner.
        swipeContainer.setOnRefreshListener(() -> {
            backgroundTaskGetSystemInfo = new BackgroundTaskGetSystemInfo();
            backgroundTaskGetSystemInfo.execute();
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // The custom typeface is applied to every label and value unless the user enabled the
        // simple font setting, which defaults to false.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            Typeface typeface = utils.getTypeface();
            textViewLoading.setTypeface(typeface);
            textViewSystemName.setTypeface(typeface);
            textViewPrimaryEconomy.setTypeface(typeface);
            tvSystemName.setTypeface(typeface);
            tvPrimaryEconomy.setTypeface(typeface);
            tvDistanceFromSol.setTypeface(typeface);
            tvFaction.setTypeface(typeface);
            tvPopulation.setTypeface(typeface);
            tvGovernment.setTypeface(typeface);
            tvAllegiance.setTypeface(typeface);
            tvState.setTypeface(typeface);
            tvSecurity.setTypeface(typeface);
            tvPower.setTypeface(typeface);
            tvPowerState.setTypeface(typeface);
            tvNeedsPermit.setTypeface(typeface);
            textViewCoords.setTypeface(typeface);
            textViewX.setTypeface(typeface);
            textViewY.setTypeface(typeface);
            textViewZ.setTypeface(typeface);
            tvX.setTypeface(typeface);
            tvY.setTypeface(typeface);
            tvZ.setTypeface(typeface);
            textViewDistanceFromSol.setTypeface(typeface);
            textViewFaction.setTypeface(typeface);
            textViewPopulation.setTypeface(typeface);
            textViewGovernment.setTypeface(typeface);
            textViewAllegiance.setTypeface(typeface);
            textViewState.setTypeface(typeface);
            textViewSecurity.setTypeface(typeface);
            textViewPower.setTypeface(typeface);
            textViewPowerState.setTypeface(typeface);
            textViewNeedsPermit.setTypeface(typeface);
            textViewStationsList.setTypeface(typeface);
            textViewBodiesList.setTypeface(typeface);
            tvStationsList.setTypeface(typeface);
            tvBodiesList.setTypeface(typeface);
        }

        // When the static flag is set, no request is made and setTextViews shows whatever this
        // instance's fields hold, which are the dash and zero defaults if nothing was loaded
        // before.
        if (!MainActivity.endCalculation) {
            backgroundTaskGetSystemInfo = new BackgroundTaskGetSystemInfo();
            backgroundTaskGetSystemInfo.execute();
        } else {
            setTextViews();
        }

        return rootView;
    }

    /**
     * Runs one fetch on its own single-thread executor and hands the outcome back on the main
     * thread through result, whose value picks the branch in runnableOnPostExecute. The
     * constructor touches views to show the loading state, so it must be called on the main
     * thread.
     */
    private class BackgroundTaskGetSystemInfo {
        /**
         * Starts as "Error", so any path that returns without assigning it, such as a network
         * exception while the internet check passes, ends in the generic error dialog.
         */
        private String result = "Error";
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Bound to the main looper so that posted runnables can safely touch views.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable runnableOnPostExecute;
        private final Runnable runnableDoInBackground;

        public BackgroundTaskGetSystemInfo() {
            Log.d(LOG_TAG, "showing avi");
            // Dims the content and shows the indicator and the loading text while the request is
            // in flight; runnableOnPostExecute undoes each of these.
            rlSystemInfo.setAlpha((float) 0.3);
            avi.setVisibility(View.VISIBLE);
            textViewLoading.setVisibility(View.VISIBLE);
            avi.setClickable(true);
            avi.setOnClickListener(v -> cancel());
            avi.show();

            //This runs on the UI (main) thread after doInBackground has completed.
            runnableOnPostExecute = () -> {
                Log.d(LOG_TAG, "finishing");
                avi.hide();
                textViewLoading.setVisibility(View.GONE);
                rlSystemInfo.setAlpha((float) 1.0);
                // Also clears the pull-to-refresh spinner, whether the task came from a swipe or
                // from onCreateView.
                swipeContainer.setRefreshing(false);

                // "ErrorInternet" and "Error" show a dialog only while the fragment is still
                // attached, because getResources needs a context; any other value, which in
                // practice is "Executed", fills the views.
                switch (result) { //todo externalize to string.xml...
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
                    default:
                        //populate the views with the parsed system info.
                        setTextViews();
                        break;
                }
            };

            //This is run in a background thread.
            runnableDoInBackground = () -> {
                // success is a fragment field, so it is reset on every run before any failure can
                // clear it.
                success = true;
                OkHttpClient okHttpClient;
                try {
                    // The disk cache is only attached while an activity is available; otherwise,
                    // or if creating the cache throws, the client is built with the same timeouts
                    // and no cache.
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

                final CacheControl cacheControl;
                // With the cache setting on, a cached response up to two hours stale may be
                // served; otherwise noCache makes OkHttp validate with the server before it uses a
                // stored response.
                if (prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSECACHE(), false))
                    cacheControl = new CacheControl.Builder().maxStale(2, TimeUnit.HOURS).build();
                else
                    cacheControl = new CacheControl.Builder().noCache().maxStale(2, TimeUnit.HOURS).build();

                // The name is percent-encoded, so "Sol A" is sent as "Sol%20A".
                String urlString = HttpUtil.serverUrl("https://api.example/queries/get-system-info.php?systemname=") + Uri.encode(systemName);
                final Request request = new Request.Builder().url(urlString).cacheControl(cacheControl).build();
                String bodyAsString;
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    // A non-2xx reply ends the run early only when the internet check fails;
                    // otherwise success is cleared, but the body is still read and parsed, and the
                    // run finishes as "Error".
                    if (!response.isSuccessful()) {
                        if (!utils.isInternetWorking()) {
                            result = "ErrorInternet";
                            //This will call Runnable.run() in the UI thread.
                            handler.post(runnableOnPostExecute);
                            return;
                        }
                        success = false;
                    }
                    // requireNonNull turns a missing body into an exception, which the catch below
                    // handles like a network failure.
                    bodyAsString = Objects.requireNonNull(response.body()).string();
                } catch (Exception e) {
                    e.printStackTrace();
                    // result is set only when the internet check fails; otherwise it keeps its
                    // initial "Error".
                    if (!utils.isInternetWorking()) {
                        result = "ErrorInternet";
                    }
                    success = false;
                    //This will call Runnable.run() in the UI thread.
                    handler.post(runnableOnPostExecute);
                    return;
                }
                // A body of exactly "-1" skips parsing, and the run ends as "Error".
                if (bodyAsString.equals("-1")) { //todo externalize to string.xml...
                    success = false;
                } else {
                    //deserialize the json
                    JSONObject jObject;
                    try {
                        jObject = new JSONObject(bodyAsString);
                        // The record sits under "export" as parallel arrays, one per attribute,
                        // indexed the same way as "system_name"; optJSONArray yields null for a
                        // missing key, which leaves that field at its previous value.
                        JSONObject jsonObject = jObject.getJSONObject("export");
                        JSONArray arraySystemName = jsonObject.optJSONArray("system_name");
                        JSONArray arrayX = jsonObject.optJSONArray("x");
                        JSONArray arrayY = jsonObject.optJSONArray("y");
                        JSONArray arrayZ = jsonObject.optJSONArray("z");
                        JSONArray arrayDistanceFromSol = jsonObject.optJSONArray("distance_from_sol");
                        JSONArray arrayFaction = jsonObject.optJSONArray("faction");
                        JSONArray arrayPopulation = jsonObject.optJSONArray("population");
                        JSONArray arrayGovernment = jsonObject.optJSONArray("government");
                        JSONArray arrayAllegiance = jsonObject.optJSONArray("allegiance");
                        JSONArray arrayState = jsonObject.optJSONArray("state");
                        JSONArray arraySecurity = jsonObject.optJSONArray("security");
                        JSONArray arrayPrimaryEconomy = jsonObject.optJSONArray("primary_economy");
                        JSONArray arrayPower = jsonObject.optJSONArray("power");
                        JSONArray arrayPowerState = jsonObject.optJSONArray("power_state");
                        JSONArray arrayNeedsPermit = jsonObject.optJSONArray("needs_permit");
                        JSONArray arrayStationNames = jsonObject.optJSONArray("station_names");
                        JSONArray arrayBodyNames = jsonObject.optJSONArray("body_names");

                        // An absent or empty system_name array ends the run as "Error" without
                        // touching any field.
                        if (arraySystemName == null || arraySystemName.length() == 0) {
                            result = "Error";
                            //This will call Runnable.run() in the UI thread.
                            handler.post(runnableOnPostExecute);
                            return;
                        }

                        // Each pass overwrites the same fields, so with several entries the last
                        // index wins, and with one entry only index 0 is read. If another array is
                        // shorter than system_name, its get call throws and the catch below ends
                        // parsing early.
                        for (int i = 0; i < arraySystemName.length(); i++) {
                            if (arrayX != null) {
                                double tempX;
                                tempX = arrayX.getDouble(i);
                                xx = tempX;
                            }
                            if (arrayY != null) {
                                double tempY;
                                tempY = arrayY.getDouble(i);
                                yy = tempY;
                            }
                            if (arrayZ != null) {
                                double tempZ;
                                tempZ = arrayZ.getDouble(i);
                                zz = tempZ;
                            }
                            if (arrayDistanceFromSol != null) {
                                distanceFromsol = arrayDistanceFromSol.getString(i);
                            }
                            if (arrayFaction != null) {
                                faction = arrayFaction.getString(i);
                            }
                            if (arrayPopulation != null) {
                                population = arrayPopulation.getString(i);
                            }
                            // The same population value is read twice, as a string for display and
                            // as a long for the positive check; getLong also accepts numeric
                            // strings.
                            if (arrayPopulation != null) {
                                pop = arrayPopulation.getLong(i);
                            }
                            if (arrayGovernment != null) {
                                govt = arrayGovernment.getString(i);
                            }
                            if (arrayAllegiance != null) {
                                allegiance = arrayAllegiance.getString(i);
                            }
                            if (arrayState != null) {
                                state = arrayState.getString(i);
                            }
                            if (arraySecurity != null) {
                                security = arraySecurity.getString(i);
                            }
                            if (arrayPrimaryEconomy != null) {
                                syseconomy = arrayPrimaryEconomy.getString(i);
                            }
                            if (arrayPower != null) {
                                power = arrayPower.getString(i);
                            }
                            if (arrayPowerState != null) {
                                powerstate = arrayPowerState.getString(i);
                            }
                            if (arrayNeedsPermit != null) {
                                needspermit = arrayNeedsPermit.getInt(i);
                            }
                        }

                        // Names are upper-cased and joined with newlines, and the substring drops
                        // the final newline, so ["Abc", "Def"] becomes "ABC\nDEF". An empty array
                        // and a missing key both give "None".
                        StringBuilder stationNamesSB = new StringBuilder();
                        if (arrayStationNames != null) {
                            if (arrayStationNames.length() == 0) {
                                listOfStations = "None"; //todo externalize to string.xml...
                            } else {
                                for (int i = 0; i < arrayStationNames.length(); i++) {
                                    stationNamesSB.append(arrayStationNames.get(i).toString().toUpperCase(Locale.ENGLISH)).append("\n");
                                }
                                listOfStations = stationNamesSB.substring(0, stationNamesSB.length() - 1);
                            }
                        } else {
                            listOfStations = "None"; //todo externalize to string.xml...
                        }
                        StringBuilder bodyNamesSB = new StringBuilder();
                        if (arrayBodyNames != null) {
                            if (arrayBodyNames.length() == 0) {
                                listOfBodies = "None"; //todo externalize to string.xml...
                            } else {
                                for (int i = 0; i < arrayBodyNames.length(); i++) {
                                    bodyNamesSB.append(arrayBodyNames.get(i).toString().toUpperCase(Locale.ENGLISH)).append("\n");
                                }
                                listOfBodies = bodyNamesSB.substring(0, bodyNamesSB.length() - 1);
                            }
                        } else {
                            listOfBodies = "None"; //todo externalize to string.xml...
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Reached after the "-1" check and parsing; success was set back to true when
                // this run began.
                if (success)
                    result = "Executed";
                else
                    result = "Error";

                //This will call Runnable.run() in the UI thread.
                handler.post(runnableOnPostExecute);
            };
        }

        private void cancel() {
            handler.removeCallbacks(runnableDoInBackground);
        }

        /**
         * Submits the background runnable to this task's single-thread executor, and the calling
         * thread returns at once.
         */
        private void execute() {
            executor.execute(runnableDoInBackground);
        }

    }

    private void setTextViews() {
        // Skips filling views once the fragment is detached, since getResources needs the host.
        if (isAdded()) {
            textViewSystemName.setText(systemName.toUpperCase(Locale.ENGLISH));
            textViewPrimaryEconomy.setText(utils.getTranslatedEconomy(syseconomy));
            String distance = utils.nullOrNone(distanceFromsol.toUpperCase(Locale.ENGLISH)) + getResources().getString(R.string.ly);
            textViewDistanceFromSol.setText(distance);
            textViewFaction.setText(utils.nullOrNone(faction.toUpperCase(Locale.ENGLISH)));
            // pop decides whether a figure is shown, but the figure itself comes from re-parsing
            // the string, so 22780919531 prints as "22,780,919,531". A string that is not a whole
            // number leaves the view's previous text.
            if (pop <= 0L) {
                textViewPopulation.setText("-");
            } else {
                try {
                    long popLong = Long.parseLong(population);
                    textViewPopulation.setText(String.format(Locale.ENGLISH, "%,d", popLong));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            textViewGovernment.setText(utils.getTranslatedSingleText(govt, R.array.governmentsEnglish, R.array.governments));
            textViewAllegiance.setText(utils.getTranslatedSingleText(allegiance, R.array.allegiancesEnglish, R.array.allegiances));
            textViewState.setText(utils.nullOrNone(state.toUpperCase(Locale.ENGLISH)));
            textViewSecurity.setText(utils.getTranslatedSingleText(security, R.array.securitiesEnglish, R.array.securities));
            textViewPower.setText(utils.nullOrNone(power.toUpperCase(Locale.ENGLISH)));
            textViewPowerState.setText(utils.getTranslatedSingleText(powerstate, R.array.powerstatesEnglish, R.array.powerstates));
            String[] needspemitStrings = {getResources().getString(R.string.no), getResources().getString(R.string.yes)};
            // The values 0 and 1 index the no/yes array, while -1 and anything above 1 show "-".
            if (needspermit == -1 || needspermit > 1) {
                textViewNeedsPermit.setText("-");
            } else {
                textViewNeedsPermit.setText(needspemitStrings[needspermit]);
            }
            // All-zero coordinates are treated as unknown and shown as dashes, except for a system
            // named SOL in any letter case, which keeps 0.00. Values are rounded to two places, so
            // -12.3456 shows as "-12.35".
            if (xx == 0D && yy == 0D && zz == 0D && !systemName.equalsIgnoreCase("SOL")) {
                tvX.setText("-");
                tvY.setText("-");
                tvZ.setText("-");
            } else {
                tvX.setText(String.format(Locale.ENGLISH, "%.2f", xx));
                tvY.setText(String.format(Locale.ENGLISH, "%.2f", yy));
                tvZ.setText(String.format(Locale.ENGLISH, "%.2f", zz));
            }
            textViewStationsList.setText(listOfStations);
            textViewBodiesList.setText(listOfBodies);
        }
    }

    /**
     * The host must be an AppCompatActivity, or the cast throws; null is returned only when the
     * fragment has no activity.
     */
    private ActionBar getActionBar() {
        if (getActivity() != null) return ((AppCompatActivity) getActivity()).getSupportActionBar();
        return null;
    }
}
