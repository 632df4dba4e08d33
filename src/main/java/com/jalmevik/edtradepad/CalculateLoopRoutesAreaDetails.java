/*
 * Shows one loop route as two leg rows and lets the user pin it or mark it saved or discarded.
 * newInstance packs a list position and a parcelable CalculateLoopRoutesAreaItem into the argument
 * bundle. onCreateView reads them back, inflates one listview_routeresults_row per leg and fills
 * it from the item's leg fields, using the custom typeface unless the simple-font preference is
 * on. pinRoutes writes route text into default SharedPreferences under slot-suffixed keys.
 * onCreateOptionsMenu keeps the Menu so that onOptionsItemSelected can swap the star icon, with
 * routeDiscarded and discardPressed carrying state between dialog callbacks.
 */
package com.jalmevik.edtradepad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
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

import java.util.Locale;

/**
 * Takes its data only from the arguments set by newInstance, so build it through that factory
 * rather than the constructor.
 */
public class CalculateLoopRoutesAreaDetails extends Fragment {


    /**
     * Bundle keys shared by newInstance and onCreateView; both must use the same strings or the
     * values come back as defaults.
     */
    private static final String ARG_POSITION = "position";
    private static final String ARG_LOOPROUTEAREAITEM = "looprouteareaitem";
    /**
     * Container that receives the two inflated leg rows.
     */
    private LinearLayout llRoutesResultsInflator;
    /**
     * Menu passed to onCreateOptionsMenu, kept so onOptionsItemSelected and the dialog callback
     * can change the first item's icon.
     */
    private Menu menu;
    /**
     * Set by the positive dialog button so the discard body runs at most once, even if the button
     * fires again.
     */
    private boolean discardPressed = false;
    /**
     * Once true, save no longer changes the icon or shows a snackbar, and discard no longer opens
     * the dialog.
     */
    private boolean routeDiscarded = false;
    private Typeface tf;
    /**
     * Helper built in onCreateView; it supplies the typeface, the simple-font preference key and
     * the snackbar, so it must exist before any of those are used.
     */
    private Utils utils;
    private SharedPreferences prefs;
    /**
     * Route shown by this fragment, unparcelled from the arguments; every row and every pinned
     * string reads from it.
     */
    private CalculateLoopRoutesAreaItem loopRoutesAreaItem;
    private int position;
    public final static String TAG = "CalculateLoopRoutesAreaDetails";

    /**
     * The framework recreates fragments through this no-argument constructor and restores the
     * argument bundle, which is why the data travels in arguments and not through a constructor.
     */
    public CalculateLoopRoutesAreaDetails() {
        // Required empty public constructor
    }

    /**
     * Puts both values in the arguments so they survive recreation; onCreateView reads them back
     * with the same keys.
     */
    public static CalculateLoopRoutesAreaDetails newInstance(int position, CalculateLoopRoutesAreaItem calculateLoopRoutesAreaItem) {
        CalculateLoopRoutesAreaDetails fragment = new CalculateLoopRoutesAreaDetails();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putParcelable(ARG_LOOPROUTEAREAITEM, calculateLoopRoutesAreaItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_routeresults, container, false);

        // With no arguments the item stays null and the row-filling code below would fail on its
        // first getter.
        if (getArguments() != null) {
            loopRoutesAreaItem = getArguments().getParcelable(ARG_LOOPROUTEAREAITEM);
            position = getArguments().getInt(ARG_POSITION);
        }

        // Set here and again in onCreateOptionsMenu, so the bar shows the results title whichever
        // runs last.
        setTitle(getResources().getString(R.string.route_results));

        // Shows the home icon and plain title, and hides any custom view another screen may have
        // left on the shared bar.
        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }


        if (getActivity() != null)
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());

        tf = utils.getTypeface();

        // The simple-font flag is read from here twice, once for the header and once per row.
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        final TextView textViewRoutesResults = view.findViewById(R.id.textViewRoutesResults);

        // The preference defaults to false, so the custom typeface is used unless the user turned
        // simple fonts on.
        if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            textViewRoutesResults.setTypeface(tf);
        }

        textViewRoutesResults.setText(getResources().getString(R.string.route_results_titleloop));

        llRoutesResultsInflator = view.findViewById(R.id.llRoutesResultsInflator);
        // Clears the container so rows from an earlier view creation are not kept next to the new
        // ones.
        llRoutesResultsInflator.removeAllViews();

        if (getContext() != null) {
            llRoutesResultsInflator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.list_bg_gray));
        }

        // Exactly two rows: y == 0 shows leg 1 to leg 2, y == 1 shows leg 3 to leg 4, each with
        // its own distance, profit and price age.
        for(int y = 0; y < 2; y++) {
            ViewGroup insertPoint = llRoutesResultsInflator;
            // Inflated with the container as parent for layout params but not attached (false);
            // addView at the end of the loop attaches it once it is filled.
            View v = inflater.inflate(R.layout.listview_routeresults_row, insertPoint, false);

            View imgPopUp = v.findViewById(R.id.imgPopUp);
            // The pin button is hidden but keeps its space in the row layout.
            imgPopUp.setVisibility(View.INVISIBLE);

            // The row index is stored as the tag so the click handler can read it back as an int
            // and pass it to pinRoutes.
            imgPopUp.setTag(y);

            // Builds a PopupMenu from popup_menu_pins anchored on the button and maps the five pin
            // items to slots 1 to 5.
            imgPopUp.setOnClickListener(v1 -> {

                PopupMenu popup = new PopupMenu(getActivity(), imgPopUp);
                MenuInflater inflater1 = popup.getMenuInflater();
                inflater1.inflate(R.menu.popup_menu_pins, popup.getMenu());

                popup.setOnMenuItemClickListener(item -> {
                    int id = item.getItemId();
                    if (id == R.id.pin1) {
                        // Slot number first, then the row index from the tag: pin1 on the second
                        // row calls pinRoutes(1, 1).
                        pinRoutes(1, (int) imgPopUp.getTag());
                        return true;
                    } else if (id == R.id.pin2) {
                        pinRoutes(2, (int) imgPopUp.getTag());
                        return true;
                    } else if (id == R.id.pin3) {
                        pinRoutes(3, (int) imgPopUp.getTag());
                        return true;
                    } else if (id == R.id.pin4) {
                        pinRoutes(4, (int) imgPopUp.getTag());
                        return true;
                    } else if (id == R.id.pin5) {
                        pinRoutes(5, (int) imgPopUp.getTag());
                        return true;
                    }
                    // Returning false for any other item leaves the click unhandled by this
                    // listener.
                    return false;
                });
            });

            final TextView textViewNumber = v.findViewById(R.id.textViewNumber);
            final TextView textViewCommodity = v.findViewById(R.id.textViewCommodity);
            final TextView textViewFromStation = v.findViewById(R.id.textViewFromStation);
            final TextView textViewFromSystem = v.findViewById(R.id.textViewFromSystem);
            final TextView textViewFromDFS = v.findViewById(R.id.textViewFromDFS);
            final TextView textViewFromEconomy = v.findViewById(R.id.textViewFromEconomy);
            final TextView textViewFromBuyPrice = v.findViewById(R.id.textViewBuyPrice);
            final TextView textViewFromSuply = v.findViewById(R.id.textViewSupply);
            final TextView textViewToStation = v.findViewById(R.id.textViewToStation);
            final TextView textViewToSystem = v.findViewById(R.id.textViewToSystem);
            final TextView textViewToDFS = v.findViewById(R.id.textViewToDFS);
            final TextView textViewToEconomy = v.findViewById(R.id.textViewToEconomy);
            final TextView textViewToSellPrice = v.findViewById(R.id.textViewSellPrice);
            final TextView textViewToDemand = v.findViewById(R.id.textViewDemand);
            final TextView textViewDistance = v.findViewById(R.id.textViewDistance);
            final TextView textViewProfit = v.findViewById(R.id.textViewProfit);
            final TextView textViewLastUpdated = v.findViewById(R.id.textViewLastUpdated);

            // Row for the first leg: commodity, source station and system from leg 1, destination
            // from leg 2.
            if (y == 0) {
                textViewNumber.setText((getResources().getString(R.string.leg) + " 1"));
                textViewCommodity.setText(loopRoutesAreaItem.getLeg1commodity_name().toUpperCase(Locale.ENGLISH));
                textViewFromStation.setText(loopRoutesAreaItem.getLeg1station_name().toUpperCase(Locale.ENGLISH));
                textViewFromSystem.setText(loopRoutesAreaItem.getLeg1system_name().toUpperCase(Locale.ENGLISH));

                textViewFromDFS.setSingleLine(true);
                textViewFromDFS.setEllipsize(TextUtils.TruncateAt.END);
                // Distance from the star in light seconds, with English grouping: 1234567 shows as
                // 1,234,567 followed by the lsspace string.
                textViewFromDFS.setText(
                        String.format(Locale.ENGLISH, "%,d", loopRoutesAreaItem.leg1dts) +
                                getResources().getString(R.string.lsspace)
                );

                textViewFromEconomy.setSingleLine(true);
                textViewFromEconomy.setEllipsize(TextUtils.TruncateAt.END);
                textViewFromEconomy.setText(loopRoutesAreaItem.getLeg1economies().toUpperCase(Locale.ENGLISH));

                textViewFromBuyPrice.setSingleLine(true);
                textViewFromBuyPrice.setEllipsize(TextUtils.TruncateAt.END);
                // Buy price, label, grouped value and credit suffix joined into one string; for
                // example 4520 becomes the buycolon text, then 4,520, then crspace.
                textViewFromBuyPrice.setText(
                        getResources().getString(R.string.buycolon) +
                                String.format(Locale.ENGLISH, "%,d", loopRoutesAreaItem.leg1buy_price) +
                                getResources().getString(R.string.crspace)
                );

                textViewFromSuply.setSingleLine(true);
                textViewFromSuply.setEllipsize(TextUtils.TruncateAt.END);
                textViewFromSuply.setText(
                        getResources().getString(R.string.supcolon) +
                                String.format(Locale.ENGLISH, "%,d", loopRoutesAreaItem.leg1supply)
                );

                textViewToStation.setText(loopRoutesAreaItem.leg2station_name.toUpperCase(Locale.ENGLISH));
                textViewToSystem.setText(loopRoutesAreaItem.leg2system_name.toUpperCase(Locale.ENGLISH));

                textViewToDFS.setSingleLine(true);
                textViewToDFS.setEllipsize(TextUtils.TruncateAt.END);
                textViewToDFS.setText(
                        String.format(Locale.ENGLISH, "%,d", loopRoutesAreaItem.leg2dts) +
                                getResources().getString(R.string.lsspace)
                );

                textViewToEconomy.setSingleLine(true);
                textViewToEconomy.setEllipsize(TextUtils.TruncateAt.END);
                textViewToEconomy.setText(loopRoutesAreaItem.leg2economies.toUpperCase(Locale.ENGLISH));

                textViewToSellPrice.setSingleLine(true);
                textViewToSellPrice.setEllipsize(TextUtils.TruncateAt.END);
                textViewToSellPrice.setText(
                        getResources().getString(R.string.sellcolon) +
                                String.format(Locale.ENGLISH, "%,d", loopRoutesAreaItem.leg2sell_price) +
                                getResources().getString(R.string.crspace)
                );

                textViewToDemand.setSingleLine(true);
                textViewToDemand.setEllipsize(TextUtils.TruncateAt.END);
                textViewToDemand.setText(
                        getResources().getString(R.string.demcolon) +
                                String.format(Locale.ENGLISH, "%,d", loopRoutesAreaItem.leg2demand)
                );

                // Distance is printed with two decimals, for example 12.3 becomes 12.30, followed
                // by the lyspace suffix.
                textViewDistance.setText(
                        getResources().getString(R.string.distance) +
                                String.format(Locale.ENGLISH, "%.2f", loopRoutesAreaItem.leg12distance) +
                                getResources().getString(R.string.lyspace)
                );

                // Profit always shows in green, for both rows.
                textViewProfit.setTextColor(Color.GREEN);
                textViewProfit.setText(
                        getResources().getString(R.string.estprofitnewline) +
                                String.format(Locale.ENGLISH, "%,d", loopRoutesAreaItem.leg12completeprofit) +
                                getResources().getString(R.string.crperton)
                );

                // Price age is multiplied by 1000 to turn seconds into the milliseconds DateUtils
                // expects; it is then rendered relative to now, so 90 seconds before now shows as
                // a phrase about one minute ago.
                CharSequence dateCharSequence = DateUtils.getRelativeTimeSpanString(loopRoutesAreaItem.leg1price_age * 1000L, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);

                textViewLastUpdated.setText((getResources().getString(R.string.last_updated_colon) + dateCharSequence.toString()));

            } else {

                // Second row, same layout as the first but filled from legs 3 and 4 and from
                // leg34distance and leg34completeprofit.
                textViewNumber.setText((getResources().getString(R.string.leg) + " 2"));
                textViewCommodity.setText(loopRoutesAreaItem.getLeg3commodity_name().toUpperCase(Locale.ENGLISH));
                textViewFromStation.setText(loopRoutesAreaItem.getLeg3station_name().toUpperCase(Locale.ENGLISH));
                textViewFromSystem.setText(loopRoutesAreaItem.getLeg3system_name().toUpperCase(Locale.ENGLISH));

                textViewFromDFS.setSingleLine(true);
                textViewFromDFS.setEllipsize(TextUtils.TruncateAt.END);
                textViewFromDFS.setText(
                        String.format(Locale.ENGLISH, "%,d", loopRoutesAreaItem.leg3dts) +
                                getResources().getString(R.string.lsspace)
                );

                textViewFromEconomy.setSingleLine(true);
                textViewFromEconomy.setEllipsize(TextUtils.TruncateAt.END);
                textViewFromEconomy.setText(loopRoutesAreaItem.getLeg3economies().toUpperCase(Locale.ENGLISH));

                textViewFromBuyPrice.setSingleLine(true);
                textViewFromBuyPrice.setEllipsize(TextUtils.TruncateAt.END);
                textViewFromBuyPrice.setText(
                        getResources().getString(R.string.buycolon) +
                                String.format(Locale.ENGLISH, "%,d", loopRoutesAreaItem.leg3buy_price) +
                                getResources().getString(R.string.crspace)
                );

                textViewFromSuply.setSingleLine(true);
                textViewFromSuply.setEllipsize(TextUtils.TruncateAt.END);
                textViewFromSuply.setText(
                        getResources().getString(R.string.supcolon) +
                                String.format(Locale.ENGLISH, "%,d", loopRoutesAreaItem.leg3supply)
                );

                textViewToStation.setText(loopRoutesAreaItem.leg4station_name.toUpperCase(Locale.ENGLISH));
                textViewToSystem.setText(loopRoutesAreaItem.leg4system_name.toUpperCase(Locale.ENGLISH));

                textViewToDFS.setSingleLine(true);
                textViewToDFS.setEllipsize(TextUtils.TruncateAt.END);
                textViewToDFS.setText(
                        String.format(Locale.ENGLISH, "%,d", loopRoutesAreaItem.leg4dts) +
                                getResources().getString(R.string.lsspace)
                );

                textViewToEconomy.setSingleLine(true);
                textViewToEconomy.setEllipsize(TextUtils.TruncateAt.END);
                textViewToEconomy.setText(loopRoutesAreaItem.leg4economies.toUpperCase(Locale.ENGLISH));

                textViewToSellPrice.setSingleLine(true);
                textViewToSellPrice.setEllipsize(TextUtils.TruncateAt.END);
                textViewToSellPrice.setText(
                        getResources().getString(R.string.sellcolon) +
                                String.format(Locale.ENGLISH, "%,d", loopRoutesAreaItem.leg4sell_price) +
                                getResources().getString(R.string.crspace)
                );

                textViewToDemand.setSingleLine(true);
                textViewToDemand.setEllipsize(TextUtils.TruncateAt.END);
                textViewToDemand.setText(
                        getResources().getString(R.string.demcolon) +
                                String.format(Locale.ENGLISH, "%,d", loopRoutesAreaItem.leg4demand)
                );

                textViewDistance.setText(
                        getResources().getString(R.string.distance) +
                                String.format(Locale.ENGLISH, "%.2f", loopRoutesAreaItem.leg34distance) +
                                getResources().getString(R.string.lyspace)
                );

                textViewProfit.setTextColor(Color.GREEN);
                textViewProfit.setText(
                        getResources().getString(R.string.estprofitnewline) +
                                String.format(Locale.ENGLISH, "%,d", loopRoutesAreaItem.leg34completeprofit) +
                                getResources().getString(R.string.crperton)
                );

                // Same seconds-to-milliseconds conversion as the first row, using the leg 3 price
                // age.
                CharSequence dateCharSequence = DateUtils.getRelativeTimeSpanString(loopRoutesAreaItem.leg3price_age * 1000L, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);

                textViewLastUpdated.setText((getResources().getString(R.string.last_updated_colon) + dateCharSequence.toString()));

            }

            // Titles, stations and profit get the bold style of the custom typeface and the other
            // fields its normal style; with simple fonts on the layout's own fonts stay.
            if (!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                textViewNumber.setTypeface(tf, Typeface.BOLD);
                textViewCommodity.setTypeface(tf, Typeface.BOLD);
                textViewFromStation.setTypeface(tf, Typeface.BOLD);
                textViewFromSystem.setTypeface(tf);
                textViewFromDFS.setTypeface(tf);
                textViewFromEconomy.setTypeface(tf);
                textViewFromBuyPrice.setTypeface(tf);
                textViewToStation.setTypeface(tf, Typeface.BOLD);
                textViewFromSuply.setTypeface(tf);
                textViewToSystem.setTypeface(tf);
                textViewToDFS.setTypeface(tf);
                textViewToEconomy.setTypeface(tf);
                textViewToSellPrice.setTypeface(tf);
                textViewToDemand.setTypeface(tf);
                textViewDistance.setTypeface(tf);
                textViewProfit.setTypeface(tf, Typeface.BOLD);
                textViewLastUpdated.setTypeface(tf);
            }

            // Attached only now, after every field is filled and styled.
            llRoutesResultsInflator.addView(v);

        }

        return view;
    }

    /**
     * Replaces whatever the given layout holds with a single full-width TextView showing text in
     * the given typeface.
     */
    public void setEmptyText(LinearLayout ll, Typeface tf, String text) {
        ll.removeAllViews();
        TextView emptyText = new TextView(getContext());
        emptyText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Gravity value 1 is Gravity.CENTER_HORIZONTAL, so the message is centred across the row.
        emptyText.setGravity(1);
        emptyText.setTypeface(tf);
        emptyText.setText(text);
        ll.addView(emptyText);
    }

    /**
     * Saves the route into pin slot position; each string goes under a key made of a name and the
     * slot number, such as route3 or profit3, so pinning into a used slot overwrites it.
     */
    private void pinRoutes(int position, int legNumber) {

        // The stored count grows only when a slot past it is filled, so it stops at 5, the number
        // of pin slots.
        int numberOfRoutes = prefs.getInt("numberOfRoutes", 0);

        // Raising the count only when the slot is higher keeps it at the highest slot used:
        // pinning slot 2 and then slot 4 gives 4, and pinning slot 1 after that leaves 4.
        if(position > numberOfRoutes) {
            prefs.edit().putInt("numberOfRoutes", position).apply();
        }

        // Marks that at least one pin exists; this method never clears the flag.
        prefs.edit().putBoolean("pinned", true).apply();

        // Each value is written with its own edit and apply, so the writes are queued in order but
        // not committed together.
        prefs.edit().putString("route"+position, loopRoutesAreaItem.leg1commodity_name.toUpperCase(Locale.ENGLISH) + " from " + loopRoutesAreaItem.leg1station_name.toUpperCase(Locale.ENGLISH) + " to " + loopRoutesAreaItem.leg2station_name.toUpperCase(Locale.ENGLISH)).apply();

        prefs.edit().putString("commodity"+position, loopRoutesAreaItem.leg1commodity_name.toUpperCase(Locale.ENGLISH)).apply();

        prefs.edit().putString("from"+position, loopRoutesAreaItem.leg1station_name.toUpperCase(Locale.ENGLISH) + " (in " + loopRoutesAreaItem.leg1system_name.toUpperCase(Locale.ENGLISH) + " System)").apply();

        prefs.edit().putString("to"+position, loopRoutesAreaItem.leg2station_name.toUpperCase(Locale.ENGLISH) + " (in " + loopRoutesAreaItem.leg2system_name.toUpperCase(Locale.ENGLISH) + " System)").apply();

        // The distance is stored unrounded through String.valueOf, unlike the two-decimal display:
        // 12.345 is stored as 12.345 LY.
        prefs.edit().putString("distance"+position, String.valueOf(loopRoutesAreaItem.leg12distance).toUpperCase(Locale.ENGLISH) + " LY").apply();

        // Profit is stored with English grouping and the creditsperton text, for example 23,450
        // followed by that text.
        prefs.edit().putString("profit"+position, String.format(Locale.ENGLISH, "%,d", loopRoutesAreaItem.leg12completeprofit) + getResources().getString(R.string.creditsperton)).apply();

        // The snackbar needs resources and the view, which are only reliable while the fragment is
        // added.
        if(isAdded()) {
            utils.showSnackBar(getResources().getString(R.string.routepinned), getResources().getString(R.string.ok), getView());
        }

    }

    /**
     * Returns null when there is no activity, so callers check it before use; the activity is
     * assumed to be an AppCompatActivity and the cast fails otherwise.
     */
    private ActionBar getActionBar() {
        if (getActivity() != null)
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        else
            return null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Without this the fragment is not asked to build or handle options items, so
        // onCreateOptionsMenu and onOptionsItemSelected would not run.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setTitle(String title) {
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        // The span covers the whole uppercased title, and SPAN_EXCLUSIVE_INCLUSIVE means text
        // added at the end would also take the font.
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        if (getActionBar() != null)
            getActionBar().setTitle(s);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears the items so none left by the hosting activity or an earlier screen remain for
        // this fragment.
        menu.clear();
        setTitle(getResources().getString(R.string.route_results));
        // Kept for onOptionsItemSelected, which reads its first item.
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Save only shows the filled star and a confirmation while the route has not been
        // discarded; it always reports the click as handled.
        if (id == R.id.save_item) {
            if (!routeDiscarded) {
                // Assumes the first menu item is the save star; getItem(0) needs at least one item
                // to be present.
                menu.getItem(0).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_white_48dp, null));
                if (isAdded()) {
                    utils.showSnackBar(getResources().getString(R.string.itemsaved), getResources().getString(R.string.ok), getView());
                }
            }
            return true;
        } else if (id == R.id.discard) {
            // Discard asks for confirmation first; No only cancels the dialog and changes nothing.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage(getResources().getString(R.string.discard_route));
            alertDialogBuilder
                    .setNegativeButton(getResources().getString(R.string.no),
                            (dialog, which) -> {
                                dialog.cancel();
                            });
            alertDialogBuilder
                    .setPositiveButton(getResources().getString(R.string.yes),
                            (dialog, which) -> {
                                // Yes sets the outlined star if the first item is the save item,
                                // then marks the route discarded, and discardPressed keeps this
                                // from running twice.
                                if (!discardPressed) {
                                    discardPressed = true;
                                    if (menu.getItem(0).getItemId() == R.id.save_item) {
                                        menu.getItem(0).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_border_white_48dp, null));
                                    }
                                    routeDiscarded = true;
                                }
                            });
            // After a discard the dialog is not shown again, but the click still counts as
            // handled.
            if (!routeDiscarded) {
                alertDialogBuilder.show();
            }
            return true;
        }
        // Any other item id is left for other handlers.
        return false;
    }

}
