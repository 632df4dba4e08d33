/*
 * Loads every saved leg of one route group from the notes database and builds one row view per leg
 * inside a vertical layout. Each row shows the origin and target station and system, prices,
 * supply and demand, distance, estimated profit and last update time. The arguments packed by
 * newInstance are read back in onCreateView, which also fills listOfAll and listOfIds; pinRoutes
 * and deleteEntriesFromDB rely on both lists, so they only work after the view is built. A popup
 * menu on each row copies that leg into one of five numbered slots in shared preferences. The
 * options menu offers a save star (when showStar is set) and a discard action that, once
 * confirmed, deletes the listed legs and sets MainActivity.routeDiscarded.
 */
package com.jalmevik.edtradepad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RoutesResults extends Fragment {
    public static final String TAG = "RoutesResults";
    private LinearLayout llRoutesResultsInflator;
    public String TAG_ARRAYBUYPRICE = "arrayBuyPrice";
    public String TAG_ARRAYSELLPRICE = "arraySellPrice";
    public String TAG_ARRAYDEMAND = "arrayDemand";
    public String TAG_ARRAYSUPPLY = "arraySupply";
    /**
     * Legs of the current route group in database order. Row i of the layout shows
     * listOfAll.get(i), and that index is the position that pinRoutes receives.
     */
    private List<DBItemsRoutes> listOfAll;
    /**
     * The menu inflated in onCreateOptionsMenu, kept so that the save handler and the discard
     * dialog can swap the icon of item 0 later.
     */
    private Menu menu;
    private static final String ARG_ROUTEGROUPID = "routeGroupId";
    private static final String ARG_LOOPROUTE = "loopRoute";
    private static final String ARG_MULTIHOPROUTE = "multiHopRoute";
    private static final String ARG_SHOWSTAR = "showStar";
    /**
     * Starts true and is replaced by the argument value; it decides whether menu_savediscard or
     * menu_discard is inflated.
     */
    private boolean showStar = true;
    private int routeGroupId;
    private boolean loopRoute;
    private boolean multiHopRoute;
    private Utils utils;
    /**
     * Set on the first confirmed discard so that deleteEntriesFromDB cannot run a second time for
     * the same list.
     */
    private boolean discardPressed = false;
    /**
     * Once true, the save star no longer lights up and the discard dialog is no longer shown.
     */
    private boolean routeDiscarded = false;
    private Typeface tf;
    /**
     * Database ids of the shown legs, in the same order as listOfAll; deleteEntriesFromDB deletes
     * exactly these ids.
     */
    private ArrayList<Integer> listOfIds = new ArrayList<Integer>();
    private SharedPreferences prefs;

    public RoutesResults() {
        // Required empty public constructor
    }

    /**
     * Arguments go into a Bundle so that they survive the framework recreating the fragment; they
     * are read back in onCreateView, not onCreate.
     */
    public static RoutesResults newInstance(int routeGroupId, boolean loopRoute, boolean multiHopRoute, boolean showStar) {
        RoutesResults fragment = new RoutesResults();
        Bundle args = new Bundle();
        args.putInt(ARG_ROUTEGROUPID, routeGroupId);
        args.putBoolean(ARG_LOOPROUTE, loopRoute);
        args.putBoolean(ARG_MULTIHOPROUTE, multiHopRoute);
        args.putBoolean(ARG_SHOWSTAR, showStar);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_routeresults, container, false);

        // Without arguments the fields keep their defaults: group 0, both route flags false, and
        // showStar true.
        if (getArguments() != null) {
            routeGroupId = getArguments().getInt(ARG_ROUTEGROUPID);
            loopRoute = getArguments().getBoolean(ARG_LOOPROUTE);
            multiHopRoute = getArguments().getBoolean(ARG_MULTIHOPROUTE);
            showStar = getArguments().getBoolean(ARG_SHOWSTAR);
        }

        setTitle(getResources().getString(R.string.route_results));

        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        if (getActivity() != null) {
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());
        }

        tf = utils.getTypeface();

        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        TextView tv = view.findViewById(R.id.textViewRoutesResults);
        // The simple-font preference defaults to false, so the custom typeface is applied unless
        // the user has turned the preference on.
        if(!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(),false)){
            tv.setTypeface(tf);
        }

        // A loop route takes precedence over multi-hop; when neither flag is set, the heading
        // keeps the text from the layout.
        if (loopRoute) {
            tv.setText(getResources().getString(R.string.route_results_titleloop));
        } else if (multiHopRoute) {
            tv.setText(getResources().getString(R.string.route_results_multihop));
        }

        llRoutesResultsInflator = view.findViewById(R.id.llRoutesResultsInflator);
        // Clears rows left over from an earlier view creation before the list is rebuilt.
        llRoutesResultsInflator.removeAllViews();
        if(getContext()!=null) {
            llRoutesResultsInflator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.list_bg_gray));
        }
        // Reset so that recreating the view does not append duplicate ids, which
        // deleteEntriesFromDB would otherwise process twice.
        listOfIds = new ArrayList<Integer>();

        MySQLiteHelperNotes mySQLiteHelperNotes = new MySQLiteHelperNotes(getActivity());

        listOfAll = mySQLiteHelperNotes
                .getItemsInRouteGroupId(routeGroupId);

        // With no legs, only the message is shown; the loop below then adds no rows.
        if (listOfAll.size() == 0) {
            setEmptyText(llRoutesResultsInflator,tf,requireContext().getString(R.string.nosavedroutes));
        }

        for (int i = 0; i < listOfAll.size(); i++) {

            listOfIds.add(listOfAll.get(i).getId());

            View rowView = inflater.inflate(R.layout.listview_routeresults_row,
                    llRoutesResultsInflator, false);




            final View imgPopUpMenu = rowView.findViewById(R.id.imgPopUp);

            // The row index is stored in the tag and read back when a menu item is clicked, so
            // each listener pins the leg of its own row.
            imgPopUpMenu.setTag(i);
            imgPopUpMenu.setOnClickListener(v -> {
                PopupMenu popupMenu = new PopupMenu(getActivity(), imgPopUpMenu);
                popupMenu.getMenuInflater().inflate(R.menu.popup_menu_pins, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(item -> {
                    int id = item.getItemId();
                    // Menu items pin1 to pin5 map to slot numbers 1 to 5 in pinRoutes.
                    if (id == R.id.pin1) {
                        pinRoutes(1,(int) imgPopUpMenu.getTag());
                        return true;
                    } else if (id == R.id.pin2) {
                        pinRoutes(2,(int) imgPopUpMenu.getTag());
                        return true;
                    } else if (id == R.id.pin3) {
                        pinRoutes(3,(int) imgPopUpMenu.getTag());
                        return true;
                    } else if (id == R.id.pin4) {
                        pinRoutes(4,(int) imgPopUpMenu.getTag());
                        return true;
                    } else if (id == R.id.pin5) {
                        pinRoutes(5,(int) imgPopUpMenu.getTag());
                        return true;
                    }
                    return false;
                });
                popupMenu.show();
            });

            TextView tvNumber = (TextView) rowView
                    .findViewById(R.id.textViewNumber);
            // Route ids are zero-based, so the label is one-based: routeid 0 appears as the leg
            // string followed by 1.
            tvNumber.setText(getResources().getString(R.string.leg)
                    + (listOfAll.get(i).getRouteid() + 1));
            TextView tvCommodity = (TextView) rowView
                    .findViewById(R.id.textViewCommodity);
            tvCommodity.setText(listOfAll.get(i).getCommodityName().toUpperCase(Locale.ENGLISH));
            TextView tvFromStation = (TextView) rowView
                    .findViewById(R.id.textViewFromStation);
            tvFromStation.setText(listOfAll.get(i).getOriginStation().toUpperCase(Locale.ENGLISH));
            TextView tvFromSystem = (TextView) rowView
                    .findViewById(R.id.textViewFromSystem);
            tvFromSystem.setText(listOfAll.get(i).getOriginSystem().toUpperCase(Locale.ENGLISH));
            TextView tvFromDFS = (TextView) rowView
                    .findViewById(R.id.textViewFromDFS);
            tvFromDFS.setSingleLine(true);
            tvFromDFS.setEllipsize(TextUtils.TruncateAt.END);
            // The "%,d" format with Locale.ENGLISH groups thousands with commas whatever the
            // device locale, so 12345 becomes "12,345".
            tvFromDFS.setText(String.format(Locale.ENGLISH,"%,d", listOfAll.get(i).getOriginDfs())
                    + getResources().getString(R.string.lsspace));
            TextView tvFromEconomy = (TextView) rowView
                    .findViewById(R.id.textViewFromEconomy);
            tvFromEconomy.setSingleLine(true);
            tvFromEconomy.setEllipsize(TextUtils.TruncateAt.END);
            tvFromEconomy.setText(listOfAll.get(i).getOriginEconomy().toUpperCase(Locale.ENGLISH));
            TextView tvBuyPrice = (TextView) rowView
                    .findViewById(R.id.textViewBuyPrice);
            tvBuyPrice.setSingleLine(true);
            tvBuyPrice.setEllipsize(TextUtils.TruncateAt.END);
            tvBuyPrice.setText(getResources().getString(R.string.buycolon)
                    + String.format(Locale.ENGLISH,"%,d", listOfAll.get(i).getOriginBuyprice())
                    + getResources().getString(R.string.crspace));
            TextView tvSupply = (TextView) rowView
                    .findViewById(R.id.textViewSupply);
            tvSupply.setSingleLine(true);
            tvSupply.setEllipsize(TextUtils.TruncateAt.END);
            tvSupply.setText(getResources().getString(R.string.supcolon)
                    + String.format(Locale.ENGLISH,"%,d", listOfAll.get(i)
                    .getOriginSupply()));
            TextView tvToStation = (TextView) rowView
                    .findViewById(R.id.textViewToStation);
            tvToStation.setText(listOfAll.get(i).getTargetStation().toUpperCase(Locale.ENGLISH));
            TextView tvToSystem = (TextView) rowView
                    .findViewById(R.id.textViewToSystem);
            tvToSystem.setText(listOfAll.get(i).getTargetSystem().toUpperCase(Locale.ENGLISH));
            TextView tvToDFS = (TextView) rowView
                    .findViewById(R.id.textViewToDFS);
            tvToDFS.setSingleLine(true);
            tvToDFS.setEllipsize(TextUtils.TruncateAt.END);
            tvToDFS.setText(String.format(Locale.ENGLISH,"%,d", listOfAll.get(i).getTargetDfs())
                    + getResources().getString(R.string.lsspace));
            TextView tvToEconomy = (TextView) rowView
                    .findViewById(R.id.textViewToEconomy);
            tvToEconomy.setSingleLine(true);
            tvToEconomy.setEllipsize(TextUtils.TruncateAt.END);
            tvToEconomy.setText(listOfAll.get(i).getTargetEconomy().toUpperCase(Locale.ENGLISH));
            TextView tvSellPrice = (TextView) rowView
                    .findViewById(R.id.textViewSellPrice);
            tvSellPrice.setSingleLine(true);
            tvSellPrice.setEllipsize(TextUtils.TruncateAt.END);
            tvSellPrice.setText(getResources().getString(R.string.sellcolon)
                    + String.format(Locale.ENGLISH,"%,d", listOfAll.get(i).getTargetSellprice())
                    + getResources().getString(R.string.crspace));
            TextView tvDemand = (TextView) rowView
                    .findViewById(R.id.textViewDemand);
            tvDemand.setSingleLine(true);
            tvDemand.setEllipsize(TextUtils.TruncateAt.END);
            tvDemand.setText(getResources().getString(R.string.demcolon)
                    + String.format(Locale.ENGLISH,"%,d", listOfAll.get(i).getTargetDemand()));
            TextView tvDistance = (TextView) rowView
                    .findViewById(R.id.textViewDistance);
            // Two decimals, so a distance of 7.456 is shown as 7.46 followed by the light-year
            // suffix.
            tvDistance.setText(getResources().getString(R.string.distance)
                    + String.format(Locale.ENGLISH,"%.2f", listOfAll.get(i)
                    .getDistance())
                    + getResources().getString(R.string.lyspace));
            TextView tvProfit = (TextView) rowView
                    .findViewById(R.id.textViewProfit);
            tvProfit.setTextColor(Color.GREEN);
            tvProfit.setText(getResources().getString(R.string.estprofitnewline)
                    + String.format(Locale.ENGLISH,"%,d", listOfAll.get(i).getProfit())
                    + getResources().getString(R.string.crperton));

            // Date Modified
            TextView tvDateModified = rowView
                    .findViewById(R.id.textViewLastUpdated);
            // The stored time is multiplied by 1000L into milliseconds, and the long literal keeps
            // the product in long arithmetic. The 1000 ms minimum resolution lets recent edits
            // read in seconds, e.g. "30 seconds ago".
            CharSequence elapsedText = DateUtils
                    .getRelativeTimeSpanString(listOfAll.get(i).getDatemodified() * 1000L, System.currentTimeMillis(), 1000L);
            tvDateModified.setText(getResources().getString(R.string.last_updated_colon)
                    + elapsedText.toString());


            // Same preference check as for the heading; bold marks the leg number, commodity, both
            // stations and the profit.
            if(!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(),false)){
                tvNumber.setTypeface(tf, Typeface.BOLD);
                tvCommodity.setTypeface(tf, Typeface.BOLD);
                tvFromStation.setTypeface(tf, Typeface.BOLD);
                tvFromSystem.setTypeface(tf);
                tvFromDFS.setTypeface(tf);
                tvFromEconomy.setTypeface(tf);
                tvBuyPrice.setTypeface(tf);
                tvToStation.setTypeface(tf, Typeface.BOLD);
                tvSupply.setTypeface(tf);
                tvToSystem.setTypeface(tf);
                tvToDFS.setTypeface(tf);
                tvToEconomy.setTypeface(tf);
                tvSellPrice.setTypeface(tf);
                tvDemand.setTypeface(tf);
                tvDistance.setTypeface(tf);
                tvProfit.setTypeface(tf, Typeface.BOLD);
                tvDateModified.setTypeface(tf);
            }

            llRoutesResultsInflator.addView(rowView);
        }
        return view;
    }

    // Set text when empty
    public void setEmptyText(LinearLayout ll, Typeface tf, String s) {
        ll.removeAllViews();
        TextView textView = new TextView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTypeface(tf);
        textView.setText(s);
        ll.addView(textView);
    }

    /**
     * Writes the leg at position into slot number under keys that carry the number as a suffix, so
     * slot 3 uses "route3", "commodity3", "from3", "to3", "distance3" and "profit3". It also sets
     * "pinned" to true and may raise "numberOfRoutes". Each value is written through its own
     * editor with apply(), so the writes are separate asynchronous commits.
     */
    private void pinRoutes(int number, int position) {
        final int PINNED_ROUTES_LIMIT = 5;

        int numberOfRoutes = prefs.getInt("numberOfRoutes",0);

        // The count grows only when a slot past it is filled, up to the 5 slots.
        if(number > numberOfRoutes && number <= PINNED_ROUTES_LIMIT) {
            // Example: with a stored count of 2, pinning to slot 4 raises it to 4; a later pin to
            // slot 1 leaves it at 4.
            prefs.edit().putInt("numberOfRoutes",number).apply();
        }

        // Pinned
        prefs.edit().putBoolean("pinned",true).apply();

        // Route Name
        prefs.edit().putString("route" + number,
                listOfAll.get(position).getCommodityName().toUpperCase(Locale.ENGLISH)
                + " from "
                + listOfAll.get(position).getOriginStation().toUpperCase(Locale.ENGLISH)
                + " to "
                + listOfAll.get(position).getTargetStation().toUpperCase(Locale.ENGLISH)).apply();

        // Commodity Name
        prefs.edit().putString("commodity" + number,
                listOfAll.get(position).getCommodityName().toUpperCase(Locale.ENGLISH)).apply();

        // From
        prefs.edit().putString("from" + number,
                listOfAll.get(position).getOriginStation().toUpperCase(Locale.ENGLISH)
                + " (in "
                + listOfAll.get(position).getOriginSystem().toUpperCase(Locale.ENGLISH)
                + " System)").apply();

        // To
        prefs.edit().putString("to" + number,
                listOfAll.get(position).getTargetStation().toUpperCase(Locale.ENGLISH)
                        + " (in "
                        + listOfAll.get(position).getTargetSystem().toUpperCase(Locale.ENGLISH)
                        + " System)").apply();

        // Distance
        prefs.edit().putString("distance" + number,
                String.valueOf(listOfAll.get(position).getDistance()).toUpperCase(Locale.ENGLISH)
                        + " LY").apply();

        // Profit
        prefs.edit().putString("profit" + number,
                String.format(Locale.ENGLISH,"%,d", listOfAll.get(position).getProfit())
                        + getResources().getString(R.string.creditsperton)).apply();

        // getResources() throws once the fragment is detached, so the snackbar is skipped in that
        // case.
        if (isAdded()) {
            utils.showSnackBar(getResources().getString(R.string.routepinned),getResources().getString(R.string.ok),getView());
        }
    }

    /**
     * Returns null when no activity is attached; the cast relies on the host being an
     * AppCompatActivity.
     */
    private ActionBar getActionBar(){
        return getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Looks up each stored id and deletes the matching entry, then replaces the list with the
     * discarded message. It finishes by raising the static flag on MainActivity, which remains set
     * after this fragment is gone.
     */
    private void deleteEntriesFromDB(){

        MySQLiteHelperNotes mySQLiteHelperNotes = new MySQLiteHelperNotes(getActivity());

        for(int i =0; i < listOfIds.size(); i++) {
            mySQLiteHelperNotes.deleteItemRoutes(mySQLiteHelperNotes
                    .getItemRoutes(listOfIds.get(i)));
        }
        if (isAdded()) {
            utils.showSnackBar(getResources().getString(R.string.itemdiscarded),getResources().getString(R.string.ok),getView());
        }

        // Rows are cleared even when detached; the message text is added only while a context is
        // available.
        llRoutesResultsInflator.removeAllViews();

        if (isAdded() && getContext() != null) {
            setEmptyText(llRoutesResultsInflator,tf,getContext().getString(R.string.itemdiscarded));
        }

        MainActivity.routeDiscarded = true;
    }

    /**
     * Upper-cases the title and covers its whole length with a typeface span built from a font
     * asset; the title is set only when an action bar exists.
     */
    private void setTitle(String str){
        SpannableString s = new SpannableString(str.toUpperCase(Locale.ENGLISH));

        TypefaceSpan typefaceSpan;
        typefaceSpan = new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf");

        s.setSpan(typefaceSpan, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(getActionBar()!=null) {
            getActionBar().setTitle(s);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added earlier, for example by the activity, so that only this fragment's
        // save and discard items appear.
        menu.clear();
        setTitle(getResources().getString(R.string.route_results));

        if(showStar) {
            inflater.inflate(R.menu.menu_savediscard, menu);
        }else{
            inflater.inflate(R.menu.menu_discard, menu);
        }
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Saving only swaps the icon to a filled star and shows a snackbar; nothing is written to
        // the database here.
        if (id == R.id.save_item) {
            if(!routeDiscarded) {
                // Item 0 is the save item whenever save_item can be selected, because only
                // menu_savediscard contains it.
                menu.getItem(0).setIcon(
                        ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_white_48dp,
                                null));

                if (isAdded()) {
                    utils.showSnackBar(getResources().getString(R.string.itemsaved), getResources().getString(R.string.ok), getView());
                }
            }
            return true;

        } else if (id == R.id.discard) {

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());

            builder.setMessage(getResources().getString(R.string.discard_route));
            builder.setNegativeButton(
                    (getResources().getString(R.string.no)),
                    (dialog, which) -> dialog.cancel());

            builder.setPositiveButton(
                    (getResources().getString(R.string.yes)),
                    (dialog, which) -> {
                        // The guard keeps a repeated confirmation from deleting the legs again.
                        if (!discardPressed) {
                            discardPressed = true;
                            deleteEntriesFromDB();

                            // With menu_discard, item 0 is the discard action itself, so the star
                            // icon is reset only when the save item exists.
                            if (menu.getItem(0).getItemId() == R.id.save_item) {
                                menu.getItem(0).setIcon(
                                        ResourcesCompat.getDrawable(getResources(),
                                                R.drawable.ic_star_border_white_48dp, null));
                            }
                            routeDiscarded = true;

                        }
                    });


            // After a discard, selecting discard again shows no dialog but still reports the event
            // as handled.
            if (!routeDiscarded) {
                builder.show();
            }
            return true;
        }
        // Unhandled ids return false so that other handlers can process the item.
        return false;
    }
}
