/*
 * Shows the saved trade routes from the local database as a sortable list and hands a chosen
 * route's group id and route type to the host activity. A BackgroundTask reads the saved rows on a
 * worker thread and folds each loop or multihop group into one entry with summed distance and
 * averaged profit. It then posts to the main thread, where the results replace the shared list the
 * adapter draws and are sorted by the current menu choice. Loading starts when the view is built
 * (unless the static MainActivity.endCalculation says the last load finished), on pull-to-refresh,
 * on resume when MainActivity.routeDiscarded is set, and through notifyChange. Swiping a row left
 * draws a gray background with a white cross and removes the row from the list. The options menu
 * offers three sort orders and a price update that starts AutoUpdatePricesBT, guarded by
 * MainActivity.autoUpdating.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SavedRoutesSelect extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Fragment that lists all saved routes; selecting a route passes its route group to the hosting activity.
     */

    private static final String LOG_TAG = "SavedRoutesSelect_Log";
    public static final String TAG = "Saved_Routes";
    private OnFragmentInteractionListener mListener;
    /**
     * Together with sortbyEstProfit this picks the order in setSortBy: profit wins if set,
     * distance next, and both false means the largest dateModified comes first. The constructor
     * starts with profit.
     */
    private boolean sortbyEstProfit;
    private boolean sortbyDistance;

    private Utils utils;

    private RecyclerView mListView;
    private SwipeRefreshLayout swipeContainer;

    private TextView mEmptyView;
    private SavedRoutesSelectItemAdapterRecyclerView crAdapter;
    /**
     * The one list the adapter displays, because the adapter is built on this same object. Every
     * clear, addAll, sort or remove here changes the rows once the adapter is notified, and those
     * changes happen on the main thread.
     */
    private final ArrayList<SavedRouteSelectItem> finalItemsToShow;

    private AutoCompleteTextView searchBox;

    /**
     * Filled by each load next to finalItemsToShow: one display name per item and, in allDbIds,
     * that item's route group id, at the same index.
     */
    private final ArrayList<String> allNames;
    private final ArrayList<Integer> allDbIds;

    private Drawable background;
    private Drawable xMark;
    private int xMarkMargin;
    /**
     * Set by init, which runs the first time a swipe is drawn, so the cross drawable and margin
     * are loaded only once a swipe happens.
     */
    private boolean initiated;

    private MySQLiteHelperNotes db;

    private AVLoadingIndicatorView avi;
    private TextView textViewLoading;

    public SavedRoutesSelect() {
        sortbyEstProfit = true;
        sortbyDistance = false;
        finalItemsToShow = new ArrayList<>();
        allNames = new ArrayList<>();
        allDbIds = new ArrayList<>();
    }

    public static SavedRoutesSelect newInstance(int param1, boolean loopBoolean, boolean multiHopBoolean, boolean searchboxtoo, boolean searchBoxOnlyLoopOnly,
                                                boolean dontUseSharedPrefs) {
        SavedRoutesSelect fragment = new SavedRoutesSelect();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_commodity,
                container, false);

        setTitle(getResources().getString(R.string.navsavedroutes));

        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        if (getActivity() != null) {
            // utils is built only when an activity is present, yet the click handler, the font
            // preference below and the menu all call it.
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        }

        avi = rootView.findViewById(R.id.aviProgressIndicator);
        textViewLoading = rootView.findViewById(R.id.textViewLoading);

        TextView commText = rootView.findViewById(R.id.textViewCommodity);

        if (isAdded()) {
            commText.setText(getResources().getString(R.string.searchtoview));
        }

        // This helper is read by BackgroundTask on its worker thread.
        db = new MySQLiteHelperNotes(getActivity());

        if (getContext() != null) {
            background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.list_bg_gray));
        }

        // The adapter gets finalItemsToShow itself, not a copy made here, so later changes to that
        // list reach the rows once the adapter is notified.
        crAdapter = new SavedRoutesSelectItemAdapterRecyclerView(getActivity(), finalItemsToShow);

        mListView = rootView.findViewById(android.R.id.list);
        mListView.setAdapter(crAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mListView.setLayoutManager(linearLayoutManager);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        // Durations are in milliseconds: adds and removes animate quickly, moves and changes take
        // a full second.
        defaultItemAnimator.setAddDuration(200);
        defaultItemAnimator.setRemoveDuration(200);
        defaultItemAnimator.setMoveDuration(1000);
        defaultItemAnimator.setChangeDuration(1000);
        mListView.setItemAnimator(defaultItemAnimator);

        crAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
            }
        });

        crAdapter.setOnItemClickListener(new SavedRoutesSelectItemAdapterRecyclerView.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                if (mListener != null) {
                    utils.hideKeyboard(getView());
                    boolean isLoop = false;
                    boolean isMultihop = false;
                    // Clearing the static endCalculation flag makes the next onCreateView of this
                    // fragment load the list again instead of reusing the kept items.
                    MainActivity.endCalculation = false;

                    // Items store their type upper-cased, so the checks ignore case. A type other
                    // than loop or multihop leaves both flags false, and the host always gets
                    // singlehop as false.
                    String routeTypeToDisplay = finalItemsToShow.get(position).routeType;

                    if (routeTypeToDisplay.equalsIgnoreCase("loop")) {
                        isMultihop = false;
                        isLoop = true;
                    } else if (routeTypeToDisplay.equalsIgnoreCase("multihop")) {
                        isMultihop = true;
                        isLoop = false;
                    }

                    mListener.onFragmentInteractionSavedRouteSelect(finalItemsToShow.get(position).routeGroupId, isLoop, isMultihop, false);
                }
            }

            @Override
            public void onItemLongClick(int position, View v) {
                Log.d("SavedRoutesSelect_Log", "onItemLongClick pos = " + position);
            }
        });

        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                int positionOfRemovedItemFromAdapter = viewHolder.getBindingAdapterPosition();
                // The adapter shares finalItemsToShow, so its remove takes the swiped item out of
                // the list. Nothing here deletes the route from the database.
                SavedRouteSelectItem removedItem = finalItemsToShow.get(positionOfRemovedItemFromAdapter);
                Log.d("SavedRoutesSelect_Log", "removing from final list" + positionOfRemovedItemFromAdapter);
                crAdapter.remove(removedItem);
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                final View itemView = viewHolder.itemView;

                // -1 is RecyclerView.NO_POSITION: the row has no adapter position, so nothing is
                // drawn for it.
                if (viewHolder.getBindingAdapterPosition() == -1) {
                    return;
                }

                if (!initiated) {
                    init();
                }
                // dX is negative while swiping left, so the gray area spans from where the row has
                // slid to its right edge. With right 1080 and dX -300 it covers x 780 to 1080,
                // growing as the finger moves.
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);
                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicHeight = xMark.getIntrinsicWidth();
                // The cross sits xMarkMargin in from the right edge and is centred vertically
                // using intrinsicHeight. A 200-pixel row with an intrinsicHeight of 144 gives
                // xMarkTop = top + 28.
                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
                xMark.draw(c);
                // The super call then moves the row itself by dX, over the background painted
                // above.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(mListView);

        mEmptyView = rootView.findViewById(android.R.id.empty);
        mEmptyView.setVisibility(View.GONE);
        mEmptyView.setText(getResources().getString(R.string.noroutestodisplay));

        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(() -> {
            // The list is emptied and the adapter told at once, so stale rows vanish. The refresh
            // spinner stops in the new task's post step through setRefreshing(false).
            finalItemsToShow.clear();
            crAdapter.notifyDataSetChanged();
            new BackgroundTask().execute();
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // Unless the simple-font setting is on, the header and loading text take the app's custom
        // typeface.
        boolean useSimpleFont = sp.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false);

        if (!useSimpleFont) {
            Typeface font = utils.getTypeface();
            commText.setTypeface(font);
            textViewLoading.setTypeface(font);
        }

        // A rebuilt view only loads again if the last load has not finished. The kept items are
        // shown through the new adapter, without the loading indicator.
        if (!MainActivity.endCalculation) {
            new BackgroundTask().execute();
        } else {
            avi.hide();
        }
        return rootView;
    }

    /**
     * Runs after each load has copied its results in; the empty view shows whenever the adapter
     * has no rows.
     */
    private void checkAdapterIsEmpty() {
        Log.d(LOG_TAG, "checkAdapterisEmpty " + crAdapter.getItemCount());

        if (crAdapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the background and fetches the cross drawable, tinted white with SRC_ATOP so only
     * its opaque pixels take the colour. getDimension returns a float, so xMarkMargin is truncated
     * to whole pixels.
     */
    private void init() {

        if (getContext() != null) {
            background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.list_bg_gray));
        }

        if (getActivity() != null) {
            xMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear_white_48dp);
        }
        Drawable xMarkForColor = xMark;
        if (xMarkForColor != null) {
            xMark.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_ATOP));
        }
        xMarkMargin = (int) requireActivity().getResources().getDimension(R.dimen.d10dp);
        initiated = true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // setHasOptionsMenu makes the framework call onCreateOptionsMenu and onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException naming the context.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks after detaching reach no activity; both click handlers check it
        // for null first.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Same mapping as the adapter's click handler, for clicks delivered through an
        // AdapterView.
        if (null != mListener) {
            utils.hideKeyboard(getView());
            boolean isLoop = false;
            boolean isMultihop = false;
            MainActivity.endCalculation = false;

            String routeTypeToDisplay = finalItemsToShow.get(position).routeType;

            if (routeTypeToDisplay.equalsIgnoreCase("loop")) {
                isLoop = true;
            } else if (routeTypeToDisplay.equalsIgnoreCase("multihop")) {
                isMultihop = true;
            }

            mListener.onFragmentInteractionSavedRouteSelect(finalItemsToShow.get(position).routeGroupId, isLoop, isMultihop, false);
        }
    }

    private ActionBar getActionBar() {
        if (getActivity() != null) {
            // The cast assumes the host is an AppCompatActivity; any other activity type throws a
            // ClassCastException here.
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
        return null;
    }

    public void setEmptyText(CharSequence emptyText) {
        // mEmptyView is null until onCreateView has run, so earlier calls are ignored.
        if (mEmptyView != null) {
            mEmptyView.setText(emptyText);
        }
    }

    @Override
    public void onResume() {
        // When the static routeDiscarded flag is set, the list is reloaded once and the flag
        // cleared, so later resumes do not reload.
        if (MainActivity.routeDiscarded) {
            new BackgroundTask().execute();
            MainActivity.routeDiscarded = false;
        }

        super.onResume();
    }

    private void setSortBy() {
        // Profit sorts high to low (1500 before 900), distance low to high (12.5 before 40.0), and
        // the fallback puts the largest dateModified first. notifyDataSetChanged redraws all rows
        // because any position may have changed.
        if (sortbyEstProfit) {

            finalItemsToShow.sort((o1, o2) -> Integer.compare(o2.getEstProfit(), o1.getEstProfit()));

        } else if (sortbyDistance) {
            finalItemsToShow.sort((o1, o2) -> Double.compare(o1.getDistance(), o2.getDistance()));

        } else {

            finalItemsToShow.sort((o1, o2) -> Long.compare(o2.getDateModified(), o1.getDateModified()));
        }

        crAdapter.notifyDataSetChanged();
        mListView.requestLayout();
    }

    /**
     * Adds all entries; an empty list gives 0.0. Used for a route group's total distance.
     */
    private double calculateSum(List<Double> inputedList) {

        double sum = 0;
        for (int i = 0; i < inputedList.size(); i++)
            sum += inputedList.get(i);

        return sum;
    }

    /**
     * Integer mean that truncates: profits 1000 and 1501 give 2501 / 2 = 1250. An empty list
     * returns 0.
     */
    private int calculateAverageInt(List<Integer> marks) {
        Integer sum = 0;
        if (!marks.isEmpty()) {
            for (Integer mark : marks) {
                sum += mark;
            }
            return sum / marks.size();
        }
        return sum;
    }

    private void setTitle(String toSet) {
        // Locale.ENGLISH keeps the upper-casing the same on any device language, and the
        // TypefaceSpan covers the whole title.
        SpannableString s = new SpannableString(toSet.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // menu.clear removes any items already in the menu, so the download item and the three
        // sort entries appear only once. Ids 1 to 3 are the values onOptionsItemSelected tests.
        menu.clear();
        setTitle(getResources().getString(R.string.navsavedroutes));
        inflater.inflate(R.menu.menu_download, menu);
        menu.add(0, 1, 0, getResources().getString(R.string.sortbyprofit));
        menu.add(0, 2, 0, getResources().getString(R.string.sortbydistance));
        menu.add(0, 3, 0, getResources().getString(R.string.sortbylastupdated));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.download_item) {
            // With no routes listed there is nothing to update, so only a message is shown.
            if (finalItemsToShow.size() == 0) {
                if (isAdded()) {
                    utils.showSnackBar(getResources().getString(R.string.nosavedroutesupdate), getResources().getString(R.string.ok), getView());
                }

            } else if (!MainActivity.autoUpdating) {
                AutoUpdatePricesBT auUpricesBT;
                // The static flag is set before AutoUpdatePricesBT starts, so another tap during
                // an update starts nothing but is still reported as handled.
                MainActivity.autoUpdating = true;

                if (isAdded()) {
                    utils.showSnackBar(getResources().getString(R.string.updatingsavedroutes), getResources().getString(R.string.ok), getView());
                }
                auUpricesBT = new AutoUpdatePricesBT(getContext());
                auUpricesBT.execute();

            }
            return true;
        } else if (itemId == 1) {
            sortbyEstProfit = true;
            sortbyDistance = false;
            setSortBy();
            return true;
        } else if (itemId == 2) {
            sortbyEstProfit = false;
            sortbyDistance = true;
            setSortBy();
            return true;
        } else if (itemId == 3) {

            sortbyEstProfit = false;
            sortbyDistance = false;
            setSortBy();
            return true;
        }

        // Returning false leaves items this fragment did not handle to other handlers, such as the
        // activity.
        return false;
    }

    /**
     * Called when the saved routes' prices have been updated: the list is read again, so it shows
     * the new prices.
     */
    void notifyChange() {
        // Loads only while attached, since the post step uses the fragment's views and resources.
        if (isAdded()) {
            new BackgroundTask().execute();
        }
    }

    public interface OnFragmentInteractionListener {
        /**
         * Receives the route group id and the route type flags; this fragment always passes
         * singlehop as false.
         */
        void onFragmentInteractionSavedRouteSelect(int routegroupId, boolean isloop, boolean isMultihop, boolean singlehop);
    }

    private class BackgroundTask {

        /**
         * Starts as "Error" and is set to "Empty" or "Executed" by the background step; the post
         * step only tests for "Empty".
         */
        String result = "Error";

        /**
         * Every BackgroundTask gets its own single-thread executor. Two tasks started close
         * together, such as a refresh during the first load, can run at the same time, each on its
         * own lists.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Bound to the main looper, so the post step runs where views and the shared lists may be
         * touched.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Per-task buffers filled by the worker and read by the post step, so the shared lists are
         * not changed off the main thread.
         */
        private final ArrayList<SavedRouteSelectItem> loadedItems = new ArrayList<>();
        private final ArrayList<String> loadedNames = new ArrayList<>();
        private final ArrayList<Integer> loadedDbIds = new ArrayList<>();

        private void cancel() {
            handler.removeCallbacks(runnableDoInBackground);
        }

        private void execute() {
            executor.execute(runnableDoInBackground);
        }

        private final Runnable runnableOnPostExecute = () -> {
            // The shared lists are replaced all at once here, on the main thread, so the adapter
            // sees either the old set or the full new one.
            finalItemsToShow.clear();
            finalItemsToShow.addAll(loadedItems);
            allNames.clear();
            allNames.addAll(loadedNames);
            allDbIds.clear();
            allDbIds.addAll(loadedDbIds);
            //update ui
            avi.hide();
            // Loading indicator, text and refresh spinner all end here, whatever the result.
            textViewLoading.setVisibility(View.GONE);

            swipeContainer.setRefreshing(false);

            // For an empty store the adapter is told about the emptied list and the empty text is
            // set. Otherwise setSortBy orders the new items and notifies the adapter itself.
            if (result.equals("Empty")) {
                Log.d(LOG_TAG, "setting empty text");
                if (isAdded()) {
                    setEmptyText(getResources().getString(R.string.tansrtv));
                }
                crAdapter.notifyDataSetChanged();
            } else {
                setSortBy();

            }
            checkAdapterIsEmpty();
            // Marks the load as finished, so a rebuilt view of this fragment reuses the items
            // instead of loading again.
            MainActivity.endCalculation = true;
        };

        /**
         * This runs on the executor thread and fills this task's own lists. The post step copies
         * them into finalItemsToShow on the main thread.
         */
        private final Runnable runnableDoInBackground = () -> {
            // Cleared first so every run starts from empty buffers.
            loadedItems.clear();
            loadedNames.clear();
            loadedDbIds.clear();

            List<DBItemsRoutes> arrayListSaveditems = db
                    .getAllItemsRoutes();
            int sizeOfSavedRoutes = arrayListSaveditems.size();

            // With no saved rows the post step still runs, on empty buffers, so the list is
            // emptied and the empty text shown.
            if (sizeOfSavedRoutes == 0) {
                result = "Empty";
                handler.post(runnableOnPostExecute);
                return;
            }

            int estProfit;

            long dateModified;

            // One pass per displayed item. A single-hop row maps straight to one item; a loop or
            // multihop row is treated as the first hop of its group, and the group's remaining
            // hops are skipped.
            for (int i = 0; i < arrayListSaveditems.size(); i++) {
                double totalDistance;
                String originStation, originSystem, targetStation, targetSystem;

                int dbId = arrayListSaveditems.get(i).getId();

                int routeGroupId = arrayListSaveditems.get(i)
                        .getRouteGroupid();
                // Types and commodity names are upper-cased here, which is why later type checks
                // ignore case.
                String routeType = arrayListSaveditems.get(i).getRouteType().toUpperCase(Locale.ENGLISH);
                String commodityName = arrayListSaveditems.get(i).getCommodityName().toUpperCase(Locale.ENGLISH);

                originSystem = arrayListSaveditems.get(i).getOriginSystem();
                originStation = arrayListSaveditems.get(i).getOriginStation();
                targetSystem = arrayListSaveditems.get(i).getTargetSystem();
                targetStation = arrayListSaveditems.get(i).getTargetStation();

                int centralHubOriginDfs = arrayListSaveditems.get(i).getOriginDfs();
                int centralHubTargetDfs = arrayListSaveditems.get(i).getTargetDfs();

                totalDistance = arrayListSaveditems.get(i).getDistance();
                estProfit = arrayListSaveditems.get(i).getProfit();

                // For a group with hop distances 12.5 and 20.0 and profits 1000 and 1501,
                // totalDistance becomes 32.5 and estProfit 1250. Origin fields stay from the row
                // at i, and target fields come from the last hop.
                if (routeType.equalsIgnoreCase("loop") || routeType.equalsIgnoreCase("multihop")) {
                    ArrayList<Integer> profitCalculatedArrayList = new ArrayList<>();

                    ArrayList<Double> distanceCalculatedArrayList = new ArrayList<>();

                    List<DBItemsRoutes> listToCalculate = db
                            .getItemsInRouteGroupId(routeGroupId);

                    for (int j = 0; j < listToCalculate.size(); j++) {
                        int profitToCalculate = listToCalculate.get(j)
                                .getProfit();
                        profitCalculatedArrayList.add(profitToCalculate);
                        double distanceToCalculate = listToCalculate.get(j)
                                .getDistance();
                        distanceCalculatedArrayList.add(distanceToCalculate);

                        // Only the last hop of the group supplies the route's final target
                        // station, system and distance value.
                        if (j == listToCalculate.size() - 1) {
                            targetStation = listToCalculate.get(j).getTargetStation();
                            targetSystem = listToCalculate.get(j).getTargetSystem();
                            centralHubTargetDfs = listToCalculate.get(j).getTargetDfs();
                        }
                    }
                    // The skip that follows assumes the group's hops sit next to each other in
                    // getAllItemsRoutes, starting at i. With two hops i grows by 1, and the loop's
                    // own increment then moves past the second hop.
                    totalDistance = calculateSum(distanceCalculatedArrayList);
                    estProfit = calculateAverageInt(profitCalculatedArrayList);
                    // skip the remaining hops of this route group
                    i = i + distanceCalculatedArrayList.size() - 1;
                }
                Log.d(LOG_TAG, "i" + i);
                // After the skip, i points at the group's last hop, so dateModified comes from
                // that row; a single-hop route uses its own row.
                dateModified = arrayListSaveditems.get(i).getDatemodified();

                SavedRouteSelectItem holder;

                // The scaled value goes into the item. Sorting by last updated compares these
                // scaled values, which keeps the same order.
                dateModified *= 1000;

                holder = new SavedRouteSelectItem(routeType, commodityName,
                        originStation, originSystem, targetStation,
                        targetSystem, totalDistance, estProfit,
                        dateModified, centralHubOriginDfs,
                        centralHubTargetDfs, routeGroupId, dbId);

                loadedItems.add(holder);

                // Built like "Port A TO Port B, GOLD SysA, SysB", from the upper-cased commodity
                // and the stations and systems as stored.
                String routeName = originStation + " TO " + targetStation + ", "
                        + commodityName + " " + originSystem + ", "
                        + targetSystem;

                loadedNames.add(routeName);
                // Stores the route group id, not dbId, at the same index as the item and its name.
                loadedDbIds.add(routeGroupId);

            }
            result = "Executed";
            // The UI changes only once the main thread runs this posted copy step.
            handler.post(runnableOnPostExecute);
        };

        public BackgroundTask() {
        }

    }
}
