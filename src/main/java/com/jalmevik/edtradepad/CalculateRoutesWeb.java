/*
 * Fetches trade routes from a web query and shows them as a swipeable list in three modes: a
 * single lookup, a two-leg loop and a chain of multihop legs. onCreateView builds the list and
 * starts a BackgroundTaskGetRoutes, which requests JSON on a worker thread and filters the rows
 * into its own list. It then hands them to the main thread, where they replace finalItemsToShow,
 * get sorted and fill the default pin preferences. In loop and multihop modes each tapped row is
 * saved to the notes database under one route group, and its destination becomes the next origin.
 * With a multihop target, BackgroundTaskGetDistance runs first, because the route filter reads the
 * target coordinates and distance it stores.
 */
package com.jalmevik.edtradepad;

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
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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

/**
 * The adapter receives this fragment in its constructor, and onClick treats the clicked view's tag
 * as a row position. The fragment instance outlives its view on the back stack, so its fields
 * (list, counters, current origin and target) carry over when onCreateView runs again.
 */
public class CalculateRoutesWeb extends Fragment implements View.OnClickListener {
    public static final String TAG = "CalculateRoutesWeb";
    private static final String LOG_TAG = "CalculateRoutesWeb_Log";
    static final String TAG_LOOPROUTE = "CalculateRoutesWeb_LoopRoute";
    static final String TAG_MULTIHOPROUTE = "CalculateRoutesWeb_MultihopRoute";
    /**
     * Bundle keys shared by newInstance and onCreate. If a key changes on only one side, onCreate
     * reads the default for it: null for strings and 0 for ints.
     */
    private static final String ARG_ORIGINSYSTEM = "originSystem";
    private static final String ARG_ORIGINSTATION = "originStation";
    private static final String ARG_TARGETSYSTEM = "targetSystem";
    private static final String ARG_TARGETSTATION = "targetStation";
    private static final String ARG_CREDITLIMIT = "creditLimit";
    private static final String ARG_MAXDISTANCE = "maxJumpDistance";
    private static final String ARG_MAXDFS = "MaxDfs";
    private static final String ARG_MLPS = "Mlps";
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
    /**
     * Mode flags read from the arguments; both false means a single lookup. Where both are tested,
     * the loop branch is checked first, while the menu choice, the adapter and the start-up fetch
     * look only at multihopRoute.
     */
    private boolean loopRoute = false;
    private boolean multihopRoute = false;
    private String originSystem;
    private String originStation;
    private String targetSystem;
    private String targetStation;
    /**
     * A value of 0 or below is shown as no limit. It is sent as the credits parameter, passed into
     * every CalculateRouteItem, and together with cargoCapacity it decides which profit setSortBy
     * compares.
     */
    private int creditLimit;
    private int maxDistance;
    private String Mlps;
    private int maxDfs;
    private int isPlanetary;
    private String commodityName;
    private int maxPriceAge;
    private int minSupply;
    private int minDemand;
    private String excludedCommodities;
    private String governments;
    private String allegiances;
    private String states;
    private int noPermitSystems;
    private int includeFleetCarriers;
    private int includeOdysseySettlements;
    /**
     * Target system coordinates and the current origin's distance to it. BackgroundTaskGetDistance
     * writes them and the multihop filter in the next routes fetch reads them. They stay 0 until a
     * distance call succeeds.
     */
    private double targetX;
    private double targetY;
    private double targetZ;
    /**
     * Holds the first origin, because originSystem is overwritten after every tapped leg. The
     * multihop filter compares the target against it to detect a trip back to the start.
     */
    private String originalOriginSystem;
    private double distanceToTarget;
    /**
     * Drawables for the swipe-to-remove effect, built lazily by init on the first onChildDraw;
     * initiated records that init has already run.
     */
    private Drawable background;
    private Drawable xMark;
    private int xMarkMargin;
    private boolean initiated;
    /**
     * Outcome flag shared by both background tasks and by every fetch. Each task sets it while
     * downloading and parsing, then turns it into its result string at the end.
     */
    private boolean success = true;
    private Utils utils;
    private RecyclerView mListView;
    private TextView mEmptyView;
    private TextView textViewLoading;
    private TextView textViewCalculateRoutes;
    private TextView textViewDistanceFromTarget;
    private CalculateRoutesAdapterRecyclerView crAdapter;
    private AVLoadingIndicatorView avi;
    private SwipeRefreshLayout swipeContainer;
    private SharedPreferences prefs;
    /**
     * Counts automatic retries after a timeout or a generic error. It is incremented but not reset
     * anywhere in this class, so the five-retry budget covers all fetches this fragment instance
     * makes.
     */
    private int connectionTries = 0;
    private BackgroundTaskGetRoutes backgroundTaskGetRoutes = null;
    /**
     * The list the adapter displays, passed to it by reference. Every fetch fills a separate list
     * on the worker thread and copies it in here on the main thread. Because it is a fragment
     * field, old rows survive a view rebuild when no new fetch is started.
     */
    private final ArrayList<CalculateRouteItem> finalItemsToShow = new ArrayList<>();
    /**
     * Read from settings while each row is parsed, so it stays 0 until a fetch returns rows. While
     * it and creditLimit are both 0, setSortBy compares estimated profit instead of final profit.
     */
    private int cargoCapacity;
    /**
     * Starts at 0 and becomes 1 when a multihop leg with a target comes back empty, which switches
     * the request URL to the targeted form. Nothing here sets it back, so later legs keep the
     * targeted form and the empty-result retry is not taken again.
     */
    private int isInRange = 0;
    /**
     * Set when a multihop tap reaches the target, so the same tap does not also start another
     * distance and routes fetch.
     */
    private boolean goneToRoutesSelectScreen = false;
    /**
     * The sort keys: profit when sortbyEstProfit is set, distance when sortbyDistance is set, and
     * last update time, newest first, when both are false.
     */
    private boolean sortbyEstProfit = true;
    private boolean sortbyDistance = false;
    /**
     * Leg index saved with each leg. Loop legs are 0 for the outbound trip and 1 for the return;
     * multihop legs count up from 0 and double as the number of legs already saved.
     */
    private int loopRouteInt = 0;
    private int multiHopRouteInt = 0;
    /**
     * Database group shared by every leg saved in one loop or multihop session. It stays 0 in
     * single mode, where saveToDb picks its own group.
     */
    private int routeGroupId = 0;
    /**
     * Row of the last long press, stored by the adapter callback. The RecyclerView context menu
     * carries no position of its own, so onContextItemSelected builds its menu info from this
     * value.
     */
    private int longClickPosition;
    /**
     * Action bar title chosen by mode in onCreateView and applied again in onCreateOptionsMenu,
     * since the menu callback runs after the title may have been changed elsewhere.
     */
    private String header = "";

    /**
     * Packs every search parameter into the arguments bundle, so a recreated fragment runs the
     * same query; onCreate copies them back into fields. The int flags (isPlanetary,
     * noPermitSystems and the include options) go into the URL unchanged.
     */
    public static CalculateRoutesWeb newInstance(String originSystem, String originStation, String targetSystem, String targetStation,
                                                 int creditLimit, int maxJumpDistance, String mlps, int maxDfs, int isPlanetary,
                                                 boolean loopRoute, boolean multihopRoute, String commodityName, String excludedCommodities, String governments, String allegiances, String states,
                                                 int noPermitSystems, int includeFleetCarriers, int includeOdysseySettlements, int maxPriceAge, int minSupply, int minDemand) {
        CalculateRoutesWeb fragment = new CalculateRoutesWeb();
        Bundle args = new Bundle();
        args.putString(ARG_ORIGINSYSTEM, originSystem);
        args.putString(ARG_ORIGINSTATION, originStation);
        args.putString(ARG_TARGETSYSTEM, targetSystem);
        args.putString(ARG_TARGETSTATION, targetStation);
        args.putInt(ARG_CREDITLIMIT, creditLimit);
        args.putInt(ARG_MAXDISTANCE, maxJumpDistance);
        args.putString(ARG_MLPS, mlps);
        args.putInt(ARG_MAXDFS, maxDfs);
        args.putInt(ARG_ISPLANETARY, isPlanetary);
        args.putBoolean(ARG_LOOPROUTE, loopRoute);
        args.putBoolean(ARG_MULTIHOPROUTE, multihopRoute);
        args.putString(ARG_COMMODITYNAME, commodityName);
        args.putString(ARG_EXCLUDEDCOMMODITIES, excludedCommodities);
        args.putString(ARG_GOVERNMENTS, governments);
        args.putString(ARG_ALLEGIANCES, allegiances);
        args.putString(ARG_STATES, states);
        args.putInt(ARG_NOPERMITSYSTEMS, noPermitSystems);
        args.putInt(ARG_INCLUDEFLEETCARRIERS, includeFleetCarriers);
        args.putInt(ARG_INCLUDEODYSSEYSETTLEMENTS, includeOdysseySettlements);
        args.putInt(ARG_MAXPRICEAGE, maxPriceAge);
        args.putInt(ARG_MINSUPPLY, minSupply);
        args.putInt(ARG_MINDEMAND, minDemand);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every parameter keeps its field default. Otherwise a key that is
        // absent reads as null for a string and 0 for an int.
        if (getArguments() != null) {
            originSystem = getArguments().getString(ARG_ORIGINSYSTEM);
            originStation = getArguments().getString(ARG_ORIGINSTATION);
            targetStation = getArguments().getString(ARG_TARGETSTATION);
            targetSystem = getArguments().getString(ARG_TARGETSYSTEM);
            creditLimit = getArguments().getInt(ARG_CREDITLIMIT);
            maxDistance = getArguments().getInt(ARG_MAXDISTANCE);
            Mlps = getArguments().getString(ARG_MLPS);
            maxDfs = getArguments().getInt(ARG_MAXDFS);
            isPlanetary = getArguments().getInt(ARG_ISPLANETARY);
            loopRoute = getArguments().getBoolean(ARG_LOOPROUTE);
            multihopRoute = getArguments().getBoolean(ARG_MULTIHOPROUTE);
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
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_calculateroutes, container, false);

        // The leg counter of the active mode is reset each time the view is built, and
        // routeGroupId is recomputed below, so a rebuilt view starts a fresh session group. The
        // headers are read only while attached.
        if (loopRoute) {
            loopRouteInt = 0;
            if (isAdded()) {
                header = getResources().getString(R.string.looproute);
            }
        } else if (multihopRoute) {
            multiHopRouteInt = 0;
            if (isAdded()) {
                header = getResources().getString(R.string.multihoproute);
            }
        } else {
            if (isAdded()) {
                header = getResources().getString(R.string.calculateroutes);
            }
        }

        setTitle(header);

        if (getActionBar() != null) {
            //noinspection RestrictedApi
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        if (getActivity() != null) {
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        }
        Typeface tf = utils.getTypeface();
        avi = rootView.findViewById(R.id.aviProgressIndicator);
        textViewLoading = rootView.findViewById(R.id.textViewLoading);

        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        textViewCalculateRoutes = rootView.findViewById(R.id.textViewCalculateRoutes);
        textViewDistanceFromTarget = rootView.findViewById(R.id.textViewDistanceFromTarget);


        // The distance-to-target line appears only for multihop with a target, and
        // BackgroundTaskGetDistance fills its text after each distance call.
        if (multihopRoute) {
            if (!TextUtils.isEmpty(targetSystem)) {
                textViewDistanceFromTarget.setVisibility(View.VISIBLE);
            }
        }

        // Taken before any leg is tapped, so it records the system the session started from.
        originalOriginSystem = originSystem;

        if (loopRoute) {
            if (getContext() != null) {
                textViewCalculateRoutes.setTextColor(ContextCompat.getColor(getContext(), R.color.color_green));
            }
            textViewCalculateRoutes.setText(getResources().getString(R.string.looproutetitleout));
        } else if (multihopRoute) {
            if (getContext() != null) {
                textViewCalculateRoutes.setTextColor(ContextCompat.getColor(getContext(), R.color.color_green));
            }
            textViewCalculateRoutes.setText(getResources().getString(R.string.multihoptitle1));
        }


        // The group id is the highest stored id plus one. For example, if group 7 is the highest
        // saved so far, every leg tapped in this session is stored under 8.
        if (loopRoute || multihopRoute) {
            MySQLiteHelperNotes mySQLiteHelperNotes = new MySQLiteHelperNotes(getContext());
            routeGroupId = mySQLiteHelperNotes.getMaxRouteGroupId() + 1;//get max and increment it, pass that to db to assign
        }

        TextView textViewCRCreditLimit = rootView.findViewById(R.id.textViewCRCreditLimit);
        // A limit of 0 or less shows the none text instead of a number, followed by the hint that
        // the label can be tapped.
        textViewCRCreditLimit.setText(creditLimit <= 0 ? getResources().getString(R.string.calculateroutescreditlimit) + getResources().getString(R.string.nonetext) + getResources().getString(R.string.clicktochange) : getResources().getString(R.string.calculateroutescreditlimit) + creditLimit + getResources().getString(R.string.clicktochange));
        final TextView finalTextViewCRCreditLimit = textViewCRCreditLimit;
        textViewCRCreditLimit.setOnClickListener(view -> {
            final EditText edittext = new EditText(getContext());
            // The dialog is filled from the saved setting, not from the creditLimit field, so it
            // can differ from the limit this search was started with.
            String currentCreditLimit = "" + prefs.getInt(utils.getTAG_PREFSSETTINGSCREDITLIMIT(), 0);

            // Eight digits keep the value at most 99,999,999. The number input type allows digits
            // only, so the Integer.parseInt below cannot overflow or meet a minus sign.
            edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            edittext.setText(currentCreditLimit);
            edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
            AlertDialog.Builder alert = new AlertDialog.Builder(requireContext());

            alert.setTitle(getResources().getString(R.string.changecreditlimit)).setMessage(getResources().getString(R.string.enternewcreditlimit)).setPositiveButton(getResources().getString(R.string.ok), (dialog, whichButton) -> {
                String newCreditLimit = edittext.getText().toString().trim();

                if (TextUtils.isEmpty(newCreditLimit)) {
                    edittext.setError(getResources().getString(R.string.emptyfield));
                } else {
                    // The new limit replaces the field and becomes the saved default. The label is
                    // updated, and the list is emptied before a fresh fetch uses the new credits
                    // value.
                    creditLimit = Integer.parseInt(newCreditLimit);
                    prefs.edit().putInt(utils.getTAG_PREFSSETTINGSCREDITLIMIT(), creditLimit).apply();
                    finalTextViewCRCreditLimit.setText(creditLimit <= 0 ? getResources().getString(R.string.calculateroutescreditlimit) + getResources().getString(R.string.nonetext) + getResources().getString(R.string.clicktochange) : getResources().getString(R.string.calculateroutescreditlimit) + creditLimit + getResources().getString(R.string.clicktochange));

                    try {
                        // If a fragment tagged Settings exists, its onResume is called so it can
                        // show the changed preference. Any failure there is only logged.
                        Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("Settings");
                        if (fragment != null)
                            fragment.onResume();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The list must be emptied before the new task starts, because the task shows
                    // the loading indicator and only replaces the rows when it finishes.
                    setEmptyText("");
                    finalItemsToShow.clear();
                    crAdapter.notifyDataSetChanged();

                    utils.hideKeyboard(getView());
                    backgroundTaskGetRoutes = new BackgroundTaskGetRoutes();
                    backgroundTaskGetRoutes.execute();
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), (dialog, whichButton) -> {
                utils.hideKeyboard(getView());
                dialog.cancel();
            });

            AlertDialog alertDialog = alert.create();
            alertDialog.setView(edittext, 50, 0, 50, 0);
            alertDialog.show();

            try {

                //apply the custom font to the dialog title and buttons
                TextView textView = Objects.requireNonNull(alertDialog.getWindow()).findViewById(R.id.alertTitle);
                Button btnPositive = alertDialog.getWindow().findViewById(android.R.id.button1);
                Button btnNegative = alertDialog.getWindow().findViewById(android.R.id.button2);
                if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                    textView.setTypeface(utils.getTypeface());
                    btnPositive.setTypeface(utils.getTypeface());
                    btnNegative.setTypeface(utils.getTypeface());
                }

            } catch (Exception E) {
                E.printStackTrace();
            }

        });


        if (getContext() != null) {
            background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.list_bg_gray));
        }
        // The adapter gets the shared list, this fragment, the mode and the target system, and
        // reads rows from finalItemsToShow directly.
        crAdapter = new CalculateRoutesAdapterRecyclerView(getActivity(), finalItemsToShow, CalculateRoutesWeb.this, multihopRoute, targetSystem);
        mListView = rootView.findViewById(android.R.id.list);
        mListView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mListView.setAdapter(crAdapter);

        final DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(200);
        itemAnimator.setRemoveDuration(200);
        itemAnimator.setMoveDuration(1000);
        itemAnimator.setChangeDuration(1000);
        mListView.setItemAnimator(itemAnimator);

        // Only onChanged is overridden, so the empty view follows notifyDataSetChanged calls and
        // not single-item notifications.
        crAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                checkAdapterIsEmpty();
            }
        });

        crAdapter.setOnItemClickListener(new CalculateRoutesAdapterRecyclerView.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                onListItemClick(position);
            }

            @Override
            public void onItemLongClick(int pos, View v) {
                Log.d(LOG_TAG, "onItemLongClick pos = " + pos);
                // The long press goes on to open the pin menu of the list, which pins this row.
                longClickPosition = pos;
            }
        });
        registerForContextMenu(mListView);

        // Only a left swipe is handled, and onMove returning false turns off drag-to-reorder.
        ItemTouchHelper.SimpleCallback touchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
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
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // -1 is RecyclerView.NO_POSITION, meaning the holder is no longer bound. Returning
                // here skips the background, the mark and the default translation.
                if (viewHolder.getBindingAdapterPosition() == -1) {
                    return;
                }

                // The drawables are created on the first swipe rather than in onCreateView, and
                // initiated keeps init from running on every frame.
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

                // The mark sits xMarkMargin in from the right edge and is centred vertically. For
                // example, a 200-pixel row and a 48-pixel icon give a top 76 pixels below the
                // row's top.
                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                xMark.draw(c);

                // The default drawing moves the row by dX after the strip and mark are painted, so
                // the row slides over them.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelperCallback);
        itemTouchHelper.attachToRecyclerView(mListView);

        mEmptyView = rootView.findViewById(android.R.id.empty);
        mEmptyView.setVisibility(View.GONE);
        mEmptyView.setText(getResources().getString(R.string.noroutestodisplay));

        mListView.setAdapter(crAdapter);

        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(() -> {
            finalItemsToShow.clear();
            crAdapter.notifyDataSetChanged();

            backgroundTaskGetRoutes = new BackgroundTaskGetRoutes();
            backgroundTaskGetRoutes.execute();
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_red_light);


        if (multihopRoute) {
            if (!TextUtils.isEmpty(targetSystem)) {
                if (!MainActivity.endCalculation) {
                    BackgroundTaskGetDistance backgroundTaskGetDistance = new BackgroundTaskGetDistance();
                    backgroundTaskGetDistance.execute();
                }
            } else {
                if (!MainActivity.endCalculation) {
                    finalItemsToShow.clear();
                    crAdapter.notifyDataSetChanged();

                    backgroundTaskGetRoutes = new BackgroundTaskGetRoutes();
                    backgroundTaskGetRoutes.execute();
                }
            }
        } else if (!MainActivity.endCalculation) {
            finalItemsToShow.clear();
            crAdapter.notifyDataSetChanged();

            backgroundTaskGetRoutes = new BackgroundTaskGetRoutes();
            backgroundTaskGetRoutes.execute();
        }

        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {

            textViewLoading.setTypeface(tf);
            textViewCalculateRoutes.setTypeface(tf);
            textViewDistanceFromTarget.setTypeface(tf);
            finalTextViewCRCreditLimit.setTypeface(tf);
        }

        return rootView;
    }

    /**
     * Shows the empty text only when the adapter has no rows; the observer on the adapter calls it
     * after each full data change.
     */
    private void checkAdapterIsEmpty() {
        if (crAdapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The SRC_ATOP blend with white recolours the icon's visible pixels while keeping its shape.
     * xMarkMargin is the 10dp dimension converted to pixels.
     */
    private void init() {
        if (getContext() != null) {
            background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.list_bg_gray));
        }
        if (getActivity() != null) {
            xMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear_white_48dp);
        }
        if (xMark != null) {
            xMark.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_ATOP));
        }
        xMarkMargin = (int) (requireActivity().getResources().getDimension(R.dimen.d10dp));
        initiated = true;
    }

    /**
     * The adapter is bound again, so rows are rebuilt for the new configuration without fetching
     * again, and its empty-view observer stays.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mListView.setAdapter(crAdapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { //long click menu
        super.onCreateContextMenu(menu, v, menuInfo);
        // The pin menu is built only for long presses on the route list, and the item chosen is
        // handled by onContextItemSelected.
        if (v.getId() == android.R.id.list) {
            if (getActivity() != null) {
                //noinspection RestrictedApi
                getActivity().getMenuInflater().inflate(R.menu.menu_longclick, menu);
                menu.setHeaderTitle(getResources().getString(R.string.lcpinheader));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info is built from longClickPosition because the RecyclerView supplies none. It
        // is never null here, so the else branch is reached only when the fragment is detached.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(mListView, longClickPosition, longClickPosition);

        if (info != null && isAdded()) {
            int id = item.getItemId();
            if (id == R.id.lcpin1) {
                pinRoutes(1, info.position);
                Log.d(LOG_TAG, "pinRoutes" + info.position + " selected");
                return true;
            } else if (id == R.id.lcpin2) {
                pinRoutes(2, info.position);
                return true;
            } else if (id == R.id.lcpin3) {
                pinRoutes(3, info.position);
                return true;
            } else if (id == R.id.lcpin4) {
                pinRoutes(4, info.position);
                return true;
            } else if (id == R.id.lcpin5) {
                pinRoutes(5, info.position);
                return true;
            }
            return super.onContextItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Writes one row into pin slot routeNo (1 to 5) as several keyed preference strings and sets
     * pinned. Once pinned is set, saveSharedPrefs no longer overwrites the slots after later
     * fetches. A position outside the list throws IndexOutOfBoundsException, which is not caught
     * here.
     */
    private void pinRoutes(int routeNo, int position) {
        // The route count grows only when a slot past it is filled, so it stops at 5.
        int numberOfRoutes = prefs.getInt("numberOfRoutes", 0);
        if (routeNo > numberOfRoutes) {
            prefs.edit().putInt("numberOfRoutes", routeNo).apply();
        }

        String systemSpaceBeforeText = getResources().getString(R.string.systemspacebefore);
        String in = getResources().getString(R.string.in);
        String ly = getResources().getString(R.string.ly);
        String from = getResources().getString(R.string.fromnocolon);

        prefs.edit().putBoolean("pinned", true).apply();

        //pin here
        prefs.edit().putString("route" + routeNo, finalItemsToShow.get(position).commodity.toUpperCase(Locale.ENGLISH) + " " + from + " " + finalItemsToShow.get(position).fromStation.toUpperCase(Locale.ENGLISH) + " to " + finalItemsToShow.get(position).toStation.toUpperCase(Locale.ENGLISH)).apply();
        prefs.edit().putString("commodity" + routeNo, finalItemsToShow.get(position).commodity.toUpperCase(Locale.ENGLISH)).apply();
        prefs.edit().putString("from" + routeNo, finalItemsToShow.get(position).fromStation.toUpperCase(Locale.ENGLISH) + " (" + in + " " + finalItemsToShow.get(position).fromSystem.toUpperCase(Locale.ENGLISH) + systemSpaceBeforeText + ")").apply();
        prefs.edit().putString("to" + routeNo, finalItemsToShow.get(position).toStation.toUpperCase(Locale.ENGLISH) + " (" + in + " " + finalItemsToShow.get(position).toSystem.toUpperCase(Locale.ENGLISH) + systemSpaceBeforeText + ")").apply();
        prefs.edit().putString("distance" + routeNo, String.valueOf(finalItemsToShow.get(position).distance).toUpperCase(Locale.ENGLISH) + " " + ly).apply();
        // The %,d format with Locale.ENGLISH groups thousands with commas, so 12345 is stored as
        // 12,345 followed by the credits-per-ton text. saveSharedPrefs writes the same field
        // without grouping.
        prefs.edit().putString("profit" + routeNo, String.format(Locale.ENGLISH, "%,d", finalItemsToShow.get(position).estProfit) + getResources().getString(R.string.creditsperton)).apply();
        if (isAdded()) {
            utils.showSnackBar(getResources().getString(R.string.routepinned), getResources().getString(R.string.ok), getView());
        }
    }

    /**
     * Returns null while detached. The cast assumes the host activity is an AppCompatActivity.
     */
    private ActionBar getActionBar() {
        ActionBar actionBar = null;
        if (getActivity() != null) {
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
        return actionBar;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        //Making this fragment handle menu events.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * What a tap does depends on the mode. In loop and multihop modes the row is saved as the next
     * leg and the chain continues from its destination; in single mode the destination's station
     * info opens. Any exception, such as an index that no longer exists after the list was
     * emptied, is caught and shown as a toast.
     */
    private void onListItemClick(int position) {
        try {
            if (loopRoute) {
                MySQLiteHelperNotes helperNotes = new MySQLiteHelperNotes(getContext());
                String commodity = finalItemsToShow.get(position).commodity;
                String fromSystem = finalItemsToShow.get(position).fromSystem;
                String fromStation = finalItemsToShow.get(position).fromStation;
                String toSystem = finalItemsToShow.get(position).toSystem;
                String toStation = finalItemsToShow.get(position).toStation;
                String fromEconomy = finalItemsToShow.get(position).fromEconomy;
                String toEconomy = finalItemsToShow.get(position).toEconomy;
                int buyPrice = finalItemsToShow.get(position).buyPrice;
                long fromSupply = finalItemsToShow.get(position).fromSupply;
                int sellPrice = finalItemsToShow.get(position).sellPrice;
                long toDemand = finalItemsToShow.get(position).toDemand;
                int fromDfs = finalItemsToShow.get(position).fromDistanceToStar;
                int toDfs = finalItemsToShow.get(position).toDistanceToStar;
                double distance = finalItemsToShow.get(position).distance;
                int estProfit = finalItemsToShow.get(position).estProfit;
                long collectedAt = finalItemsToShow.get(position).getDateModified();

                String i = "loop";
                // Each leg is saved with the tap time, the price timestamp, the mode label, the
                // session group and the leg index, so the results screen can rebuild the route in
                // order.
                helperNotes.addItemRoutes(new DBItemsRoutes(System.currentTimeMillis(), collectedAt, i, routeGroupId, loopRouteInt, commodity, fromSystem, fromStation, toSystem, toStation, fromEconomy, toEconomy, buyPrice, fromSupply, sellPrice, toDemand, fromDfs, toDfs, distance, estProfit));
                //add this item to database

                //after add this set origin to to then fromSystem as target to and from then get routes again

                originSystem = toSystem;
                originStation = toStation;
                targetSystem = fromSystem;
                targetStation = fromStation;

                // For example, the first tap saves leg 0 and fetches return routes. The second tap
                // finds loopRouteInt at 1, saves leg 1 and opens the results without another
                // fetch.
                if (loopRouteInt == 1) {
                    goToRoutesSelectScreen();
                } else {
                    loopRouteInt++;

                    finalItemsToShow.clear();
                    setEmptyText("");
                    crAdapter.notifyDataSetChanged();

                    textViewCalculateRoutes.setText(getResources().getString(R.string.looproutetitlein));

                    backgroundTaskGetRoutes = new BackgroundTaskGetRoutes();
                    backgroundTaskGetRoutes.execute();
                }

            } else if (multihopRoute) {

                // Reset on every tap, so only an arrival detected during this tap stops the next
                // fetch below.
                goneToRoutesSelectScreen = false;
                Log.d(LOG_TAG, "item clicked!");

                MySQLiteHelperNotes helperNotes = new MySQLiteHelperNotes(getContext());
                String commodity = finalItemsToShow.get(position).commodity;
                String fromSystem = finalItemsToShow.get(position).fromSystem;
                String fromStation = finalItemsToShow.get(position).fromStation;
                String toSystem = finalItemsToShow.get(position).toSystem;
                String toStation = finalItemsToShow.get(position).toStation;
                String fromEconomy = finalItemsToShow.get(position).fromEconomy;
                String toEconomy = finalItemsToShow.get(position).toEconomy;
                int buyPrice = finalItemsToShow.get(position).buyPrice;
                long fromSupply = finalItemsToShow.get(position).fromSupply;
                int sellPrice = finalItemsToShow.get(position).sellPrice;
                long toDemand = finalItemsToShow.get(position).toDemand;
                int fromDfs = finalItemsToShow.get(position).fromDistanceToStar;
                int toDfs = finalItemsToShow.get(position).toDistanceToStar;
                double distance = finalItemsToShow.get(position).distance;
                int estProfit = finalItemsToShow.get(position).estProfit;
                long collectedAt = finalItemsToShow.get(position).getDateModified();

                String i = "multihop";
                helperNotes.addItemRoutes(new DBItemsRoutes(System.currentTimeMillis(), collectedAt, i, routeGroupId, multiHopRouteInt, commodity, fromSystem, fromStation, toSystem, toStation, fromEconomy, toEconomy, buyPrice, fromSupply, sellPrice, toDemand, fromDfs, toDfs, distance, estProfit));
                // Incremented after saving, so it now equals the number of legs saved in this
                // session.
                multiHopRouteInt++;
                //add this item to database

                //the selected destination becomes the new origin

                originSystem = toSystem;
                originStation = toStation;

                finalItemsToShow.clear();
                setEmptyText("");
                if (isAdded()) {
                    textViewCalculateRoutes.setText(getResources().getString(R.string.multihoptitle2));
                }

                // With a target, arrival needs at least two saved legs. For example, a second
                // tapped leg ending in the target system makes the count 2 and opens the results.
                // When a target station was chosen, the station must match as well.
                if (!TextUtils.isEmpty(targetSystem)) {
                    //check first if origin is the end target system if not then run get distance and get routes again

                    if (TextUtils.isEmpty(targetStation)) {
                        if (multiHopRouteInt >= 2) {
                            if (originSystem.equalsIgnoreCase(targetSystem)) {
                                //take the user to the routes select screen
                                goneToRoutesSelectScreen = true;
                                goToRoutesSelectScreen();
                            }
                        }
                    } else {
                        //user selected a station in the target system so both system and station must match
                        if (multiHopRouteInt >= 2) {
                            if (originSystem.equalsIgnoreCase(targetSystem) && originStation.equalsIgnoreCase(targetStation)) {
                                //both system and station are the system and station of our target
                                goneToRoutesSelectScreen = true;
                                goToRoutesSelectScreen();
                            }
                        }
                    }
                    // Not arrived yet: the distance is fetched again from the new origin, and that
                    // task starts the routes fetch when it finishes, so the filter sees the new
                    // distance.
                    if (!goneToRoutesSelectScreen) {
                        crAdapter.notifyDataSetChanged();
                        Log.d(LOG_TAG, "notifying dataset change and re executing");
                        BackgroundTaskGetDistance backgroundTaskGetDistance = new BackgroundTaskGetDistance();
                        backgroundTaskGetDistance.execute();
                    }
                } else if (multiHopRouteInt < 10) {
                    crAdapter.notifyDataSetChanged();
                    BackgroundTaskGetDistance backgroundTaskGetDistance = new BackgroundTaskGetDistance();
                    backgroundTaskGetDistance.execute();
                } else {
                    goneToRoutesSelectScreen = true;
                    goToRoutesSelectScreen();
                }

            } else {
                // Clearing the flag makes onCreateView fetch again when the user comes back from
                // station info; otherwise the rows kept in finalItemsToShow are shown as they are.
                MainActivity.endCalculation = false;

                String userSystem = finalItemsToShow.get(position).toSystem;
                String userStation = finalItemsToShow.get(position).toStation;
                Fragment vpFragment;
                try {
                    vpFragment = Fragment_ViewPager.newInstance(userSystem, userStation, getResources().getString(R.string.stationinfo));
                    if (isAdded()) {
                        getParentFragmentManager().beginTransaction().addToBackStack("Fragment_ViewPager").replace(R.id.container, vpFragment, "Fragment_ViewPager").commit();
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Oops cannot select item, please try to refresh the list", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always makes the empty view visible, even with empty text. BackgroundTaskGetRoutes hides it
     * right after calling this, and the post-fetch step shows it with a message when needed.
     */
    public void setEmptyText(CharSequence text) {
        if (mEmptyView != null) {
            if (mEmptyView.getVisibility() == View.INVISIBLE || mEmptyView.getVisibility() == View.GONE) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
            mEmptyView.setText(text);
        }
    }

    @Override
    public void onClick(View v) {
        // The popup is shown 100 ms after the click, posted to the main thread's looper.
        new Handler(Looper.getMainLooper()).postDelayed(() -> showPopupMenu(v), 100);//This code gives a delay of 100ms before the method execution
    }

    private void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            if (id == R.id.saveroute) {

                // Only single-mode rows are saved from the popup, since loop and multihop rows are
                // saved by tapping them; in those modes a hint is shown instead.
                if (!loopRoute && !multihopRoute) {
                    saveToDb((int) v.getTag());//tag is set to be the item position in the adapter
                    if (isAdded()) {
                        utils.showSnackBar(getResources().getString(R.string.itemsaved), getResources().getString(R.string.ok), getView());
                    }
                } else {
                    if (isAdded()) {
                        utils.showSnackBar(getResources().getString(R.string.pleaseselect), getResources().getString(R.string.ok), getView());
                    }
                }
                return true;
            } else if (id == R.id.editpricesorigin) {
                try {

                    // The edit screen receives the route's origin system and station, with the
                    // menu id as its first argument. The target option below passes the
                    // destination instead.
                    Fragment fragment = AddEditItemWeb.newInstance(id, finalItemsToShow.get((int) v.getTag()).fromSystem, finalItemsToShow.get((int) v.getTag()).fromStation, true);

                    fragmentManager.beginTransaction().addToBackStack("AddEditItem_Edit").replace(R.id.container, fragment, "AddEditItem_Edit").commit();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else if (id == R.id.editpricestarget) {
                try {

                    Fragment fragment = AddEditItemWeb.newInstance(id, finalItemsToShow.get((int) v.getTag()).toSystem, finalItemsToShow.get((int) v.getTag()).toStation, true);
                    fragmentManager.beginTransaction().addToBackStack("AddEditItem_Edit").replace(R.id.container, fragment, "AddEditItem_Edit").commit();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else if (id == R.id.pin1) {
                pinRoutes(1, (int) v.getTag());
                return true;
            } else if (id == R.id.pin2) {
                pinRoutes(2, (int) v.getTag());
                return true;

            } else if (id == R.id.pin3) {
                pinRoutes(3, (int) v.getTag());
                return true;
            } else if (id == R.id.pin4) {
                pinRoutes(4, (int) v.getTag());
                return true;
            } else if (id == R.id.pin5) {
                pinRoutes(5, (int) v.getTag());
                return true;
            }
            return false;
        });

        //displaying the popup
        popup.show();
    }

    /**
     * Stores one row as its own group, as leg 0 labelled single. The group id is the highest
     * stored id plus one at save time, so each save gets a separate group.
     */
    private void saveToDb(int position) {
        MySQLiteHelperNotes helperNotes = new MySQLiteHelperNotes(getContext());
        int groupId = helperNotes.getMaxRouteGroupId() + 1;

        String commodity = finalItemsToShow.get(position).commodity;
        String fromSystem = finalItemsToShow.get(position).fromSystem;
        String fromStation = finalItemsToShow.get(position).fromStation;
        String toSystem = finalItemsToShow.get(position).toSystem;
        String toStation = finalItemsToShow.get(position).toStation;
        String fromEconomy = finalItemsToShow.get(position).fromEconomy;
        String toEconomy = finalItemsToShow.get(position).toEconomy;
        int buyPrice = finalItemsToShow.get(position).buyPrice;
        long fromSupply = finalItemsToShow.get(position).fromSupply;
        int sellPrice = finalItemsToShow.get(position).sellPrice;
        long toDemand = finalItemsToShow.get(position).toDemand;
        int fromDfs = finalItemsToShow.get(position).fromDistanceToStar;
        int toDfs = finalItemsToShow.get(position).toDistanceToStar;
        double distance = finalItemsToShow.get(position).distance;
        int estProfit = finalItemsToShow.get(position).estProfit;
        long collectedAt = finalItemsToShow.get(position).getDateModified();

        String i = "single";
        helperNotes.addItemRoutes(new DBItemsRoutes(System.currentTimeMillis(), collectedAt, i, groupId, 0, commodity, fromSystem, fromStation, toSystem, toStation, fromEconomy, toEconomy, buyPrice, fromSupply, sellPrice, toDemand, fromDfs, toDfs, distance, estProfit));
        Log.d(LOG_TAG, "saved journey");
    }

    /**
     * Fills the pin slots with the top rows of the freshly sorted list unless the user has pinned
     * a route. For example, with 3 rows slots 1 to 3 are written and numberOfRoutes becomes 3.
     * With 12 rows only slots 1 to 5 are written, and slots above the count keep their old values.
     */
    private void saveSharedPrefs() {
        if (!prefs.getBoolean("pinned", false)) {//if pinned is false then we fill the prefs
            int i = 0;
            int max = 0;

            if (finalItemsToShow.size() < 5) {
                max = finalItemsToShow.size();
            } else {
                max = 5;
            }
            try {

                String systemSpaceBeforeText = getResources().getString(R.string.systemspacebefore);
                String in = getResources().getString(R.string.in);
                String ly = getResources().getString(R.string.ly);
                String from = getResources().getString(R.string.fromnocolon);

                while (i < max) {
                    // The same value, max, is written on every pass, so repeating it inside the
                    // loop leaves the same result as writing it once.
                    prefs.edit().putInt("numberOfRoutes", max).apply();
                    //pin here
                    prefs.edit().putString("route" + (i + 1), finalItemsToShow.get(i).commodity.toUpperCase(Locale.ENGLISH) + " " + from + " " + finalItemsToShow.get(i).fromStation.toUpperCase(Locale.ENGLISH) + " to " + finalItemsToShow.get(i).toStation.toUpperCase(Locale.ENGLISH)).apply();
                    prefs.edit().putString("commodity" + (i + 1), finalItemsToShow.get(i).commodity.toUpperCase(Locale.ENGLISH)).apply();
                    prefs.edit().putString("from" + (i + 1), finalItemsToShow.get(i).fromStation.toUpperCase(Locale.ENGLISH) + " (" + in + " " + finalItemsToShow.get(i).fromSystem.toUpperCase(Locale.ENGLISH) + systemSpaceBeforeText + ")").apply();
                    prefs.edit().putString("to" + (i + 1), finalItemsToShow.get(i).toStation.toUpperCase(Locale.ENGLISH) + " (" + in + " " + finalItemsToShow.get(i).toSystem.toUpperCase(Locale.ENGLISH) + systemSpaceBeforeText + ")").apply();
                    prefs.edit().putString("distance" + (i + 1), String.valueOf(finalItemsToShow.get(i).distance).toUpperCase(Locale.ENGLISH) + " " + ly).apply();
                    prefs.edit().putString("profit" + (i + 1), String.valueOf(finalItemsToShow.get(i).estProfit).toUpperCase(Locale.ENGLISH) + getResources().getString(R.string.creditsperton)).apply();
                    i++;
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sorts finalItemsToShow in place by the chosen key, refreshes the list, then rewrites the
     * default pins so they follow the current order.
     */
    private void setSortBy() {

        if (sortbyEstProfit) {
            // The single & still yields true only when both are 0. Items are built with
            // creditLimit and cargoCapacity, and getFinalProfit is compared when either is
            // non-zero; otherwise the per-ton estimated profit is used, highest first.
            boolean notUsingFullFrameto = cargoCapacity == 0 & creditLimit == 0;
            if (notUsingFullFrameto) {
                try {

                    finalItemsToShow.sort((t0, t1) -> Integer.compare(t1.getEstProfit(), t0.getEstProfit()));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {

                    finalItemsToShow.sort((t0, t1) -> Integer.compare(t1.getFinalProfit(), t0.getFinalProfit()));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (sortbyDistance) {
            try {

                // Nearest routes first; t0 and t1 are compared in plain order, unlike the
                // descending profit and date sorts.
                finalItemsToShow.sort((t0, t1) -> Double.compare(t0.getDistance(), t1.getDistance()));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            finalItemsToShow.sort((t0, t1) -> Long.compare(t1.getDateModified(), t0.getDateModified()));

        }
        crAdapter.notifyDataSetChanged();

        saveSharedPrefs();
    }

    /**
     * Reverses whatever order is current. The direction is not remembered, so a later sort
     * restores the default direction, and the pins are not updated here.
     */
    private void setAscendingDescending() {
        Collections.reverse(finalItemsToShow);
        crAdapter.notifyDataSetChanged();
    }

    /**
     * Upper-casing uses the English locale so the result does not depend on the device language.
     * The span draws the whole title with the bundled font.
     */
    private void setTitle(String title) {
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears items added by the host, so only this screen's menu shows. Items 1 to 4 get plain
        // numeric ids that onOptionsItemSelected matches directly, so ids in the inflated menus
        // must not equal them.
        menu.clear();
        setTitle(header);
        // Multihop gets the menu holding save_go, which ends the chain by hand; the other modes
        // get the menu holding refresh_item.
        if (multihopRoute) {
            menuInflater.inflate(R.menu.menu_savego, menu);
        } else {
            menuInflater.inflate(R.menu.menu_calculateroutes, menu);
        }

        menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.sortbyprofit));
        menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.sortbydistance));
        menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.sortbylastupdated));
        menu.add(Menu.NONE, 4, Menu.NONE, getResources().getString(R.string.switchascdesc));

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh_item) {

            setEmptyText("");
            finalItemsToShow.clear();
            crAdapter.notifyDataSetChanged();

            backgroundTaskGetRoutes = new BackgroundTaskGetRoutes();
            backgroundTaskGetRoutes.execute();
            return true;
        } else if (id == R.id.save_go) {
            // With an empty list the results screen is not opened.
            if (finalItemsToShow.size() != 0) {
                goToRoutesSelectScreen();
            }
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
        return false;
    }

    private void goToRoutesSelectScreen() {
        // Opens the saved legs of routeGroupId; in single mode this is 0, since no session group
        // is made.
        Fragment routesFragment = RoutesResults.newInstance(routeGroupId, loopRoute, multihopRoute, true);
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().addToBackStack("RoutesResults").replace(R.id.container, routesFragment, "RoutesResults").commit();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }


    /**
     * One fetch per instance. The constructor runs on the caller's main thread and shows the
     * loading indicator. execute runs runnableDoInBackground on the instance's own executor, which
     * posts runnableOnPostExecute to the main thread with result set to Executed, NoData, Error,
     * ErrorTimeOut or ErrorInternet. Retries build new instances.
     */
    private class BackgroundTaskGetRoutes {


        /**
         * Stays Error unless the worker sets another value, so any failure path that does not set
         * it is treated as a retryable error.
         */
        private String result = "Error";
        /**
         * Filled only on the worker thread and copied into finalItemsToShow on the main thread
         * after the fetch ends, so the adapter never sees a half-built list.
         */
        private final ArrayList<CalculateRouteItem> fetchedItems = new ArrayList<>();

        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable runnableDoInBackground;
        private final Runnable runnableOnPostExecute;

        private void cancel() {
            handler.removeCallbacks(runnableDoInBackground);
        }

        private void execute() {
            // Each task owns a new single-thread executor, so two tasks started close together run
            // at the same time; nothing here waits for an earlier one.
            executor.execute(runnableDoInBackground);
        }

        /**
         * Must be constructed on the main thread, because it changes views immediately.
         */
        public BackgroundTaskGetRoutes() {
            setEmptyText("");
            mEmptyView.setVisibility(View.GONE);
            avi.setVisibility(View.VISIBLE);
            textViewLoading.setVisibility(View.VISIBLE);
            avi.setClickable(true);
            avi.setOnClickListener(view -> cancel());
            avi.show();

            runnableOnPostExecute = () -> {
                avi.hide();
                textViewLoading.setVisibility(View.GONE);
                swipeContainer.setRefreshing(false);
                utils.hideKeyboard(getView());

                // This arrival check runs before the result is examined. It can only match in
                // multihop mode, because the other modes leave multiHopRouteInt at 0.
                if (TextUtils.isEmpty(targetStation)) {
                    //check first if origin is the end target system
                    if (multiHopRouteInt >= 2) {

                        if (originSystem.equalsIgnoreCase(targetSystem)) {
                            //take the user to the routes select screen
                            goneToRoutesSelectScreen = true;
                            goToRoutesSelectScreen();
                        }
                    }
                } else {
                    //user selected a station in the target system so both system and station must match
                    if (multiHopRouteInt >= 2) {
                        if (originSystem.equalsIgnoreCase(targetSystem) && originStation.equalsIgnoreCase(targetStation)) {
                            //both system and station are the system and station of our target
                            goneToRoutesSelectScreen = true;
                            goToRoutesSelectScreen();
                        }
                    }
                }


                // Timeouts and generic errors are retried with a new task until connectionTries
                // reaches 5. For example, with no earlier retries, the sixth failure in a row
                // shows the timeout or error text instead.
                if (!TextUtils.isEmpty(result) && result.equals("ErrorTimeOut")) {
                    if (connectionTries < 5) {

                        try {

                            connectionTries++;
                            backgroundTaskGetRoutes = new BackgroundTaskGetRoutes();
                            backgroundTaskGetRoutes.execute();
                            if (isAdded()) {
                                textViewLoading.setText(getResources().getString(R.string.loadingpopretry));

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else {

                        if (isAdded()) {
                            setEmptyText(getResources().getString(R.string.noroutestimeout));
                        }
                    }
                } else if (result.equals("Error")) {

                    if (connectionTries < 5) {

                        try {
                            connectionTries++;
                            backgroundTaskGetRoutes = new BackgroundTaskGetRoutes();
                            backgroundTaskGetRoutes.execute();
                            if (isAdded()) {
                                textViewLoading.setText(getResources().getString(R.string.loadingpopretry));

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // In loop mode, once retries are used up, the legs already saved for this
                        // group are deleted so no half-finished loop is left in the database.
                        if (loopRoute) {
                            MySQLiteHelperNotes helperNotes = new MySQLiteHelperNotes(getContext());
                            helperNotes.deleteItemRoutesInRouteGroupId(routeGroupId);
                        }
                        if (isAdded()) {
                            setEmptyText(getResources().getString(R.string.norouteserror));
                        }
                    }


                } else if (result.equals("ErrorInternet")) {
                    // A missing connection is not retried; loop legs saved so far are removed, as
                    // on a final error.
                    if (loopRoute) {
                        MySQLiteHelperNotes helperNotes = new MySQLiteHelperNotes(getContext());
                        helperNotes.deleteItemRoutesInRouteGroupId(routeGroupId);
                    }
                    if (isAdded()) {
                        setEmptyText(getResources().getString(R.string.noroutesinternet));
                    }
                } else if (result.equals("NoData")) {

                    if (loopRoute) {
                        MySQLiteHelperNotes helperNotes = new MySQLiteHelperNotes(getContext());
                        helperNotes.deleteItemRoutesInRouteGroupId(routeGroupId);
                    }

                    if (isAdded()) {
                        Log.d(LOG_TAG, "setting empty text");
                        setEmptyText(getResources().getString(R.string.noroutes));
                    }


                    // In multihop an empty answer ends the chain, and the results screen opens
                    // with the legs saved so far.
                    if (multihopRoute) {
                        goToRoutesSelectScreen();
                        try {
                            utils.showSnackBar(getResources().getString(R.string.nomoreroutesavailable), getResources().getString(R.string.ok), getView());
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }


                } else {

                    // Rows are replaced only on success, so an error keeps the list as it was
                    // before the fetch started, which the callers have already emptied.
                    finalItemsToShow.clear();
                    finalItemsToShow.addAll(fetchedItems);
                    crAdapter.notifyDataSetChanged();
                    if (finalItemsToShow.size() == 0) {//no routes found

                        if (loopRoute) {
                            MySQLiteHelperNotes helperNotes = new MySQLiteHelperNotes(getContext());
                            helperNotes.deleteItemRoutesInRouteGroupId(routeGroupId);
                        }

                        if (isAdded()) {
                            setEmptyText(getResources().getString(R.string.noroutes));
                        }


                        // When a multihop leg with a target finds nothing, the target has not been
                        // reached and the targeted form has not been tried yet, isInRange is
                        // bumped and the query runs again. This switches it to the targeted form.
                        if (multihopRoute) {
                            if (isInRange == 0 && !TextUtils.isEmpty(targetSystem) && !originSystem.equalsIgnoreCase(targetSystem)) {
                                isInRange++;

                                //run the query again, now towards the target system
                                finalItemsToShow.clear();

                                backgroundTaskGetRoutes = new BackgroundTaskGetRoutes();
                                backgroundTaskGetRoutes.execute();
                            } else {
                                //we must go to the select route screen
                                goToRoutesSelectScreen();
                            }
                        }
                    } else {
                        // Sorting also refreshes the adapter and the default pins.
                        setSortBy();
                    }
                }
                // Marks the calculation as done for every outcome, so onCreateView does not fetch
                // again when the view is rebuilt from the back stack.
                MainActivity.endCalculation = true;
            };

            runnableDoInBackground = () -> {
                OkHttpClient client;

                try {
                    if (isAdded() && getActivity() != null) {
                        // The cache needs the activity, so it is used only while attached. When
                        // detached, or after an exception, the client has only the
                        // serverCallTimeout timeouts.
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

                CacheControl cacheControl;
                // With the cache setting on, a cached answer up to two hours stale may be used.
                // Otherwise noCache makes OkHttp check with the server before using any cached
                // answer.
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

                // Optional filters become query parameters only when not empty, and each is
                // URL-encoded.
                String commodityQuery = "";
                if (!commodityName.isEmpty()) {
                    commodityQuery = "&commodityname=" + Uri.encode(commodityName);
                }

                String excludedCommodityQuery = "";
                if (!excludedCommodities.isEmpty()) {
                    excludedCommodityQuery = "&excludedcommodities=" + Uri.encode(excludedCommodities);
                }

                String governmentsQuery = "";
                if (!governments.isEmpty()) {
                    governmentsQuery = "&governments=" + Uri.encode(governments);
                }

                String allegiancesQuery = "";
                if (!allegiances.isEmpty()) {
                    allegiancesQuery = "&allegiances=" + Uri.encode(allegiances);
                }

                String statesQuery = "";
                if (!states.isEmpty()) {
                    statesQuery = "&states=" + Uri.encode(states);
                }

                // Any search with a target that is not multihop, single or loop, always uses the
                // targeted form. The loop return leg relies on this, since its target is the
                // outbound leg's origin.
                String url;
                // Only the second attempt of a multihop leg (isInRange == 1) sends
                // systemnameto/stationnameto. Any other multihop attempt, and any request with no
                // target, asks for routes from the origin in every direction. For example, an
                // empty first result makes isInRange 1, so the retry is aimed at the target. If
                // that is also empty, the results screen is opened.
                if (targetSystem.isEmpty() || multihopRoute && isInRange != 1) {
                    url = HttpUtil.serverUrl("https://trade-api.example/queries/calculate-routes.php?systemname=") + Uri.encode(originSystem) + "&stationname=" + Uri.encode(originStation) + "&credits=" + creditLimit + "&maxdistance=" + maxDistance + "&distancefromstar=" + maxDfs + "&mlps=" + Uri.encode(Mlps) + "&isplanetary=" + isPlanetary + commodityQuery + excludedCommodityQuery + governmentsQuery + allegiancesQuery + statesQuery + "&nopermitsystems=" + noPermitSystems + "&maxpriceage=" + maxPriceAge + "&minsupply=" + minSupply + "&mindemand=" + minDemand + "&includefleetcarriers=" + includeFleetCarriers + "&includeodysseysettlements=" + includeOdysseySettlements;
                } else {
                    //routes from the origin towards the target system
                    url = HttpUtil.serverUrl("https://trade-api.example/queries/calculate-routes.php?systemname=") + Uri.encode(originSystem) + "&stationname=" + Uri.encode(originStation) + "&systemnameto=" + Uri.encode(targetSystem) + "&stationnameto=" + Uri.encode(targetStation) + "&credits=" + creditLimit + "&maxdistance=" + maxDistance + "&distancefromstar=" + maxDfs + "&mlps=" + Uri.encode(Mlps) + "&isplanetary=" + isPlanetary + commodityQuery + excludedCommodityQuery + governmentsQuery + allegiancesQuery + statesQuery + "&nopermitsystems=" + noPermitSystems + "&maxpriceage=" + maxPriceAge + "&minsupply=" + minSupply + "&mindemand=" + minDemand + "&includefleetcarriers=" + includeFleetCarriers + "&includeodysseysettlements=" + includeOdysseySettlements;
                }


                String jsonDataCR = null;

                Request request = new Request.Builder()
                        .url(url)
                        .cacheControl(cacheControl)
                        .build();

                try {
                    Response response = client.newCall(request).execute();

                    // An HTTP error with a working connection only marks failure, and the body is
                    // still read and parsed below. With no connection the task ends at once as
                    // ErrorInternet.
                    if (!response.isSuccessful()) {
                        Log.d(LOG_TAG, "error");
                        if (utils.isInternetWorking()) {

                            success = false;

                        } else {
                            result = "ErrorInternet";
                            handler.post(runnableOnPostExecute);
                            return;
                        }
                    }

                    if (response.body() != null) {
                        jsonDataCR = Objects.requireNonNull(response.body()).string();
                    }

                } catch (SocketTimeoutException e) {
                    Log.d(LOG_TAG, "Oops");
                    //Use Handler to execute UI changes on UI thread.
                    success = false;
                    // A timeout skips parsing and is reported as ErrorTimeOut, which the
                    // main-thread step retries.
                    result = "ErrorTimeOut";
                    handler.post(runnableOnPostExecute);
                    return;
                } catch (Exception e) {
                    // Any other exception ends the task without parsing. The result stays Error,
                    // which is retried, when the connection works, and becomes ErrorInternet when
                    // it does not.
                    e.printStackTrace();
                    if (utils.isInternetWorking()) {
                        success = false;

                    } else {
                        result = "ErrorInternet";
                    }

                    success = false;

                    handler.post(runnableOnPostExecute);
                    return;
                }

                if (jsonDataCR != null) {
                    // The server answers -1 for a failed query, which is counted as an error and
                    // retried.
                    if (jsonDataCR.equals("-1")) {
                        success = false;
                    } else {//All went well, so we continue
                        try {


                            // The answer is an object whose export member holds parallel arrays
                            // with one element per route, and row i takes element i of each. A
                            // missing array gives null or 0 for that field on every row.
                            JSONObject jsonObjectCR = new JSONObject(jsonDataCR);
                            JSONObject exportJsonObjectCR = jsonObjectCR.getJSONObject("export");

                            JSONArray systemX = exportJsonObjectCR.optJSONArray("system_x");
                            JSONArray systemY = exportJsonObjectCR.optJSONArray("system_y");
                            JSONArray systemZ = exportJsonObjectCR.optJSONArray("system_z");

                            JSONArray systemNameFrom = exportJsonObjectCR.optJSONArray("system_name_from");
                            JSONArray stationNameFrom = exportJsonObjectCR.optJSONArray("station_name_from");

                            JSONArray buyPriceOrigin = exportJsonObjectCR.optJSONArray("buy_price_origin");
                            JSONArray supplyOrigin = exportJsonObjectCR.optJSONArray("supply_origin");

                            JSONArray systemNameTo = exportJsonObjectCR.optJSONArray("system_name_to");
                            JSONArray stationNameTo = exportJsonObjectCR.optJSONArray("station_name_to");

                            JSONArray sellPriceTo = exportJsonObjectCR.optJSONArray("sell_price_to");
                            JSONArray demandTo = exportJsonObjectCR.optJSONArray("demand_to");

                            JSONArray economiesFrom = exportJsonObjectCR.optJSONArray("economies_from");
                            JSONArray economiesTo = exportJsonObjectCR.optJSONArray("economies_to");

                            JSONArray commodityNameArray = exportJsonObjectCR.optJSONArray("commodity_name");

                            JSONArray distanceFromStarFrom = exportJsonObjectCR.optJSONArray("distance_from_star_from");
                            JSONArray distanceFromStarTo = exportJsonObjectCR.optJSONArray("distance_from_star_to");

                            JSONArray distanceArray = exportJsonObjectCR.optJSONArray("distance");
                            JSONArray profitArray = exportJsonObjectCR.optJSONArray("profit");
                            JSONArray lastUpdatedArray = exportJsonObjectCR.optJSONArray("collected_at");

                            // A missing or empty from-system array is NoData. It returns early, so
                            // success and the Executed result are not set.
                            if (systemNameFrom == null || systemNameFrom.length() == 0) {
                                Log.d("trad'", "No Data!");
                                //There's no data in the DB.
                                result = "NoData";
                                handler.post(runnableOnPostExecute);
                                return;
                            } else {

                                String fromSystem;
                                String toSystem;
                                String toStation;
                                String fromEconomy;
                                String toEconomy;
                                // These are declared outside the loop. When their arrays are
                                // missing, fromStation and lastUpdated stay null and 0 for every
                                // row, while commodity is set to null each time.
                                String commodity = null;
                                String fromStation = null;
                                double distance;
                                long toDemand;
                                long fromSupply;
                                int sellPrice;
                                int buyPrice;
                                int estProfit;
                                long lastUpdated = 0;

                                int fromDfs;
                                int toDfs;
                                double toSystemX;
                                double toSystemY;
                                double toSystemZ;

                                Log.d(LOG_TAG, "going through for loop");

                                // systemNameFrom sets the row count. A shorter array throws
                                // JSONException at its first missing index, which ends the loop
                                // with the rows parsed so far already in fetchedItems.
                                for (int i = 0; i < systemNameFrom.length(); i++) {

                                    if (commodityNameArray != null) {
                                        commodity = commodityNameArray.getString(i);
                                    } else {
                                        commodity = null;
                                    }
                                    if (stationNameFrom != null) {
                                        fromStation = stationNameFrom.getString(i);
                                    }

                                    fromSystem = systemNameFrom.getString(i);
                                    if (economiesFrom != null) {
                                        fromEconomy = economiesFrom.getString(i);
                                        // Square brackets are stripped, so a value such as [A, B]
                                        // becomes A, B.
                                        fromEconomy = fromEconomy.replace("[", "").replace("]", "");
                                    } else {
                                        fromEconomy = null;
                                    }

                                    if (supplyOrigin != null) {
                                        fromSupply = supplyOrigin.getLong(i);
                                    } else {
                                        fromSupply = 0;
                                    }
                                    if (buyPriceOrigin != null) {
                                        buyPrice = buyPriceOrigin.getInt(i);
                                    } else {
                                        buyPrice = 0;
                                    }

                                    if (stationNameTo != null) {
                                        toStation = stationNameTo.getString(i);
                                    } else {
                                        toStation = null;
                                    }
                                    if (systemNameTo != null) {
                                        toSystem = systemNameTo.getString(i);
                                    } else {
                                        toSystem = null;
                                    }
                                    if (economiesTo != null) {
                                        toEconomy = economiesTo.getString(i);
                                        toEconomy = toEconomy.replace("[", "").replace("]", "");
                                    } else {
                                        toEconomy = null;
                                    }
                                    if (demandTo != null) {
                                        toDemand = demandTo.getLong(i);
                                    } else {
                                        toDemand = 0;
                                    }
                                    if (sellPriceTo != null) {
                                        sellPrice = sellPriceTo.getInt(i);
                                    } else {
                                        sellPrice = 0;
                                    }
                                    if (distanceArray != null) {
                                        distance = distanceArray.getDouble(i);
                                    } else {
                                        distance = 0;
                                    }
                                    if (profitArray != null) {
                                        estProfit = profitArray.getInt(i);
                                    } else {
                                        estProfit = 0;
                                    }
                                    if (lastUpdatedArray != null) {
                                        lastUpdated = lastUpdatedArray.getLong(i);
                                    }
                                    if (distanceFromStarFrom != null) {
                                        fromDfs = distanceFromStarFrom.getInt(i);
                                    } else {
                                        fromDfs = 0;
                                    }
                                    if (distanceFromStarTo != null) {
                                        toDfs = distanceFromStarTo.getInt(i);
                                    } else {
                                        toDfs = 0;
                                    }
                                    if (systemX != null) {
                                        toSystemX = systemX.getDouble(i);
                                    } else {
                                        toSystemX = 0;
                                    }
                                    if (systemY != null) {
                                        toSystemY = systemY.getDouble(i);
                                    } else {
                                        toSystemY = 0;
                                    }
                                    if (systemZ != null) {
                                        toSystemZ = systemZ.getDouble(i);
                                    } else {
                                        toSystemZ = 0;
                                    }

                                    // Read for every row and kept in the field, where setSortBy
                                    // later checks it.
                                    cargoCapacity = prefs.getInt(utils.getTAG_PREFSSETTINGSCARGOCAPACITY(), 0);

                                    String userLanguageSetting = Locale.getDefault().getLanguage();

                                    // Economy and commodity names are translated only for Russian
                                    // or German device languages, and only when the use-English
                                    // setting is off. The commodity is looked up in the English
                                    // list and replaced by the entry at the same position in the
                                    // local list.
                                    if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSEENGLISH(), false)) {
                                        if (userLanguageSetting.equals("ru") || userLanguageSetting.equals("de")) {
                                            //translate economy and commodity names for russian and german users
                                            fromEconomy = utils.getTranslatedEconomy(fromEconomy);
                                            if (toEconomy != null) {
                                                toEconomy = utils.getTranslatedEconomy(toEconomy);
                                            }
                                            commodity = utils.getTranslatedSingleText(commodity, R.array.commoditiesListNewEnglish, R.array.commoditiesListNew);
                                        }
                                    }

                                    boolean addToList = true;
                                    // Passed into each item, so the adapter can tell legs that
                                    // move toward the target from the rest.
                                    boolean isInRangeMultihoproute = true;

                                    if (multihopRoute) {
                                        if (!TextUtils.isEmpty(targetSystem)) {
                                            Log.d(LOG_TAG, "in multihop route");
                                            // Straight-line distance from this row's destination
                                            // to the target. For example, a target at (0,0,0) and
                                            // a destination at (3,4,0) give 5.
                                            double distanceFromHere = Math.sqrt(Math.pow(targetX - toSystemX, 2) + Math.pow(targetY - toSystemY, 2) + Math.pow(targetZ - toSystemZ, 2));
                                            // The flag is cleared when the destination is nearer
                                            // the target than the current origin is, as given by
                                            // distanceToTarget.
                                            if (distanceFromHere < distanceToTarget) {//if next system is further away from target system then don't use it
                                                isInRangeMultihoproute = false;
                                            }

                                            // Rows whose flag is still set, those not closer to
                                            // the target, are dropped. When the target is the
                                            // starting system this applies only once
                                            // multiHopRouteInt is above 3, so the first four legs
                                            // may go in any direction.
                                            if (targetSystem.equalsIgnoreCase(originalOriginSystem)) {
                                                if (multiHopRouteInt > 3 && isInRangeMultihoproute) {//makes sure that there are at least three or so multihops before just straight going home - originalOriginSystem is the system we started from

                                                    addToList = false;
                                                }
                                            } else if (isInRangeMultihoproute) {
                                                addToList = false;
                                            }


                                            // After more than two legs, when the origin is within
                                            // this radius of the target, only rows ending in the
                                            // target system are kept. For example, maxDistance 30
                                            // gives 24 ly, while 0 or 100 gives 64 ly.
                                            double shortestDistance = (double) maxDistance * 0.8;
                                            if (maxDistance <= 0 || maxDistance >= 80) {
                                                shortestDistance = 64;
                                            }
                                            if (multiHopRouteInt > 2) {
                                                if (distanceToTarget < shortestDistance) {//and we are not too far from the target (distance is in light years)
                                                    //then only add systems that are the target system
                                                    if (!toSystem.equalsIgnoreCase(targetSystem)) {
                                                        addToList = false;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // This distance setting defaults to 40, and 0 turns the check
                                    // off. For example, with 40 a 45.2 ly route is dropped in
                                    // every mode, whatever maxDistance was sent to the server.
                                    if (prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), 40) != 0) {//if user set max distance to 0 don't use it
                                        if (distance > prefs.getInt(utils.getTAG_PREFSSETTINGSMAXDISTANCE(), 40)) {//and if in settings the user set max distance for routes then don't add them (distance is in light years)
                                            addToList = false;
                                        }
                                    }

                                    if (addToList) {
                                        fetchedItems.add(new CalculateRouteItem(commodity, fromStation, fromSystem, fromEconomy, fromSupply, buyPrice, toStation, toSystem, toEconomy, toDemand, sellPrice, distance, estProfit, lastUpdated, creditLimit, fromDfs, toDfs, cargoCapacity, isInRangeMultihoproute));
                                    }
                                }
                            }
                            // Set only when parsing finishes. On a JSONException success keeps its
                            // earlier value, which is shared with the distance task and earlier
                            // fetches.
                            success = true;


                        } catch (JSONException e) {
                            e.printStackTrace(); //Just logging the errors here. No need to show message to user.
                        }
                    }
                } else {

                    success = false;

                }


                // Failures are split by a connectivity check: no internet gives ErrorInternet,
                // which is not retried, and anything else gives Error, which is.
                if (success) {
                    result = "Executed";
                } else {
                    if (!utils.isInternetWorking()) {
                        result = "ErrorInternet";
                    } else {
                        result = "Error";
                    }
                }
                handler.post(runnableOnPostExecute);
            };
        }
    }


    /**
     * Fetches the target's coordinates and the origin's distance to it, shows that distance, then
     * starts a routes fetch. Running it first lets the multihop filter use current target values.
     * It uses the same executor-and-handler pattern as BackgroundTaskGetRoutes, without a loading
     * indicator.
     */
    private class BackgroundTaskGetDistance {

        private String result = "Error";
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable runnableDoInBackground;
        private final Runnable runnableOnPostExecute;

        private void cancel() {
            handler.removeCallbacks(runnableDoInBackground);
        }

        private void execute() {
            executor.execute(runnableDoInBackground);
        }

        public BackgroundTaskGetDistance() {
            setEmptyText("");
            mEmptyView.setVisibility(View.GONE);
            textViewLoading.setVisibility(View.VISIBLE);

            // Runs on the main thread. The routes fetch starts whatever the result, so after a
            // failed call the filter uses the previous target values, or 0 before any success.
            runnableOnPostExecute = () -> {
                if (isAdded()) {
                    // Shows distanceToTarget as stored, with the light-year and away-from-target
                    // texts around it.
                    String youAre = requireActivity().getResources().getString(R.string.youare) + distanceToTarget + getResources().getString(R.string.ly) + getResources().getString(R.string.awayfromtarget);
                    textViewDistanceFromTarget.setText(youAre);
                }

                //get routes now
                new BackgroundTaskGetRoutes().execute();

                if (result.equals("NoData")) {

                    if (isAdded()) {
                        Log.d(LOG_TAG, "setting empty text");
                    }


                }
                // Set here as soon as the routes fetch is started, not when it finishes.
                MainActivity.endCalculation = true;
            };

            runnableDoInBackground = () -> {
                OkHttpClient client;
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
                        client = new OkHttpClient.Builder().connectTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS).writeTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS).readTimeout(MainActivity.serverCallTimeout, TimeUnit.SECONDS).build();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // This fallback has OkHttp's default timeouts instead of serverCallTimeout.
                    client = new OkHttpClient.Builder().build();
                }

                CacheControl cacheControl;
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

                // The target station is sent even when empty; Uri.encode turns an empty string
                // into an empty value.
                String url = HttpUtil.serverUrl("https://trade-api.example/queries/get-distance.php?systemname=") + Uri.encode(originSystem) + "&stationname=" + Uri.encode(originStation) + "&targetsystem=" + Uri.encode(targetSystem) + "&targetstation=" + Uri.encode(targetStation);
                String jsonDataUpdateWikiTable = null;
                Request request = new Request.Builder()
                        .url(url)
                        .cacheControl(cacheControl)
                        .build();

                try {
                    Response response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        Log.d(LOG_TAG, "error");
                        if (utils.isInternetWorking()) {

                            success = false;

                        } else {
                            result = "ErrorInternet";
                            handler.post(runnableOnPostExecute);
                            return;
                        }

                    }

                    if (response.body() != null) {
                        jsonDataUpdateWikiTable = Objects.requireNonNull(response.body()).string();
                    }
                } catch (SocketTimeoutException e) {
                    Log.d(LOG_TAG, "Oops");
                    //Use Handler to execute UI changes on UI thread.
                    success = false;
                    result = "ErrorTimeOut";
                    handler.post(runnableOnPostExecute);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (utils.isInternetWorking()) {
                        success = false;

                    } else {
                        result = "ErrorInternet";
                        //Use Handler to execute UI changes on UI thread.
                        handler.post(runnableOnPostExecute);
                        return;
                    }

                    success = false;


                }


                if (jsonDataUpdateWikiTable != null) {
                    if (jsonDataUpdateWikiTable.equals("-1")) {
                        success = false;
                    } else {//All went well, so we continue


                        try {

                            JSONObject jsonObject = new JSONObject(jsonDataUpdateWikiTable);

                            // Expects a flat object with system_x, system_y, system_z and
                            // distance. If a key is missing, the exception is only logged and
                            // success is still set true. Values read before the failing key are
                            // updated and the rest keep their previous values.
                            targetX = jsonObject.getDouble("system_x");
                            targetY = jsonObject.getDouble("system_y");
                            targetZ = jsonObject.getDouble("system_z");

                            distanceToTarget = jsonObject.getDouble("distance");

                        } catch (JSONException e) {
                            e.printStackTrace(); //Just logging the errors here. No need to show message to user.
                        }
                        success = true;
                    }
                } else {

                    success = false;

                }


                // Same mapping as the routes task. The post-execute step reads result only for its
                // NoData check, so the routes fetch runs whatever the outcome.
                if (success) {
                    result = "Executed";
                } else {
                    if (!utils.isInternetWorking()) {
                        result = "ErrorInternet";
                    } else {
                        result = "Error";
                    }
                }
                handler.post(runnableOnPostExecute);
            };
        }
    }
}
