/*
 * Shows a list of CalculateRouteItem trade routes as RecyclerView cards, with station, system,
 * economy, supply, demand, prices, distances, an estimated profit and a relative last-updated
 * time. The constructor reads the cargo capacity once from the default shared preferences.
 * onBindViewHolder combines that capacity with each item's credit limit and supply to estimate how
 * many units to carry. View_Holder looks up its row views once and applies a custom typeface
 * unless the simple-font preference is set. Card clicks and long clicks go to a ClickListener held
 * in a static field set by setOnItemClickListener, so that listener must be set before any card is
 * tapped.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class CalculateRoutesAdapterRecyclerView extends RecyclerView.Adapter<CalculateRoutesAdapterRecyclerView.View_Holder> {
    private final Context context;
    /**
     * The caller's list is stored as given, so insert and remove change that same list and the row
     * count reported by getItemCount.
     */
    private final ArrayList<CalculateRouteItem> list;
    /**
     * Listener attached to every row's popup button; it tells rows apart by the position stored in
     * the button's tag during binding.
     */
    private final View.OnClickListener mFragment;
    private final Utils utils;
    private final String targetSystem;
    /**
     * Read only once at construction, with 0 when the preference is unset, so a later change to
     * the setting shows only in a newly built adapter.
     */
    private final int cargoCapacity;
    private final boolean multiHop;
    /**
     * Static, so all adapters of this class share one listener, and each call to
     * setOnItemClickListener replaces it for every one of them.
     */
    private static ClickListener clickListener;

    CalculateRoutesAdapterRecyclerView(Context context, ArrayList<CalculateRouteItem> list, View.OnClickListener mFragment, boolean multiHop, String targetSystem) {
        this.context = context;
        this.list = list;
        this.mFragment = mFragment;
        this.multiHop = multiHop;
        this.targetSystem = targetSystem;
        utils = new Utils(context);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        cargoCapacity = sharedPref.getInt(utils.getTAG_PREFSSETTINGSCARGOCAPACITY(), 0);
    }

    @Override
    public View_Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_calculateroutes_row, parent, false);
        return new View_Holder(view);
    }

    @Override
    public void onBindViewHolder(View_Holder holder, int position) {
        CalculateRouteItem current = list.get(position);

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_fall_down);
        holder.itemView.startAnimation(animation);

        // Set on every bind, because a recycled holder would otherwise carry the position of the
        // row it showed before.
        holder.popupButton.setTag(position);

        holder.commodity.setText(current.commodity.toUpperCase(Locale.ENGLISH));

        // The exit or enter icon is set only for multi-hop routes with a target system; in every
        // other case the image from the layout is left as it is.
        if (multiHop && !TextUtils.isEmpty(targetSystem)) {
            if (current.awayFromTarget) {
                holder.imageViewStarFavourite.setImageResource(R.drawable.location_exit);
            } else {
                holder.imageViewStarFavourite.setImageResource(R.drawable.location_enter);
            }
        }

        String fromSystem = current.fromSystem.toUpperCase(Locale.ENGLISH);
        String toSystem = current.toSystem.toUpperCase(Locale.ENGLISH);
        holder.fromStation.setText(current.fromStation.toUpperCase(Locale.ENGLISH));
        holder.fromSystem.setText(fromSystem);
        holder.fromEconomy.setText(current.fromEconomy.toUpperCase(Locale.ENGLISH));
        // The English locale gives comma grouping whatever the device locale is, for example 12345
        // becomes "12,345".
        holder.fromSupply.setText(String.format(Locale.ENGLISH, "%,d", current.fromSupply));
        String buyPrice = String.format(Locale.ENGLISH, "%,d", current.buyPrice) + getContext().getResources().getString(R.string.crspace);
        holder.buyPrice.setText(buyPrice);
        holder.toStation.setText(current.toStation.toUpperCase(Locale.ENGLISH));
        holder.toSystem.setText(toSystem);
        holder.toEconomy.setText(current.toEconomy.toUpperCase(Locale.ENGLISH));
        holder.toDemand.setText(String.format(Locale.ENGLISH, "%,d", current.toDemand));
        String sellPrice = String.format(Locale.ENGLISH, "%,d", current.sellPrice) + getContext().getResources().getString(R.string.crspace);
        holder.sellPrice.setText(sellPrice);
        int fromDistanceToStar = current.fromDistanceToStar;
        int toDistanceToStar = current.toDistanceToStar;
        String fromDistanceToStarString = String.format(Locale.ENGLISH, "%,d", current.fromDistanceToStar) + context.getResources().getString(R.string.lsspace);
        String toDistanceToStarString = String.format(Locale.ENGLISH, "%,d", current.toDistanceToStar) + context.getResources().getString(R.string.lsspace);
        // A distance of zero or less shows the zerols string instead of a formatted number.
        if (fromDistanceToStar <= 0) {
            holder.tvFromDistanceToStar.setText(context.getResources().getString(R.string.zerols));
        } else {
            holder.tvFromDistanceToStar.setText(fromDistanceToStarString);
        }
        if (toDistanceToStar <= 0) {
            holder.tvToDistanceToStar.setText(context.getResources().getString(R.string.zerols));
        } else {
            holder.tvToDistanceToStar.setText(toDistanceToStarString);
        }
        String distance = context.getResources().getString(R.string.distance) + String.valueOf(current.distance).toUpperCase(Locale.ENGLISH) + context.getResources().getString(R.string.lyspace);
        holder.distance.setText(distance);
        String estProfit;
        // A unit count is estimated only when a credit limit or a cargo capacity is known and the
        // buy price is positive, which also keeps the division below from dividing by zero.
        if ((current.creditLimit > 0 || cargoCapacity > 0) && (current.buyPrice > 0)) {
            int tmpCount;
            if (current.creditLimit > 0) {
                // Integer division rounds down: a credit limit of 100,000 at a buy price of 3,000
                // gives 33 units.
                tmpCount = (current.creditLimit / current.buyPrice);
            } else {
                // This branch runs only when the credit limit is 0 or less, so the outer condition
                // guarantees a positive cargo capacity and the count equals that capacity.
                tmpCount = cargoCapacity > 0 ? cargoCapacity : 0;
            }

            // A count from the credit limit is capped at the hold size when one is set: 33 units
            // with a capacity of 16 becomes 16.
            if (tmpCount > cargoCapacity && cargoCapacity > 0) {
                tmpCount = cargoCapacity;
            }

            // The count is also capped at the station's supply: with a supply of 10, the 16 from
            // above becomes 10.
            if (current.fromSupply < tmpCount) {
                tmpCount = (int) current.fromSupply;
            }

            // Builds count, "x", unit profit and total, each amount followed by the crspace
            // string: 10 units at a profit of 1,200 give "10x1,200", then " = " and "12,000".
            estProfit = tmpCount + "x" + String.format(Locale.ENGLISH, "%,d", current.estProfit) + getContext().getResources().getString(R.string.crspace)
                    + " = " + String.format(Locale.ENGLISH, "%,d", (tmpCount * current.estProfit))
                    + getContext().getResources().getString(R.string.crspace);
        } else {
            // Without a count, only the per-ton profit is shown, with the crperton suffix.
            estProfit = String.format(Locale.ENGLISH, "%,d", current.estProfit) + getContext().getResources().getString(R.string.crperton);
        }

        // A profit of exactly 0 replaces whichever text was built with the cannotcalculate string.
        if (current.estProfit == 0) {
            holder.estProfit.setText(getContext().getResources().getString(R.string.cannotcalculate));
        } else {
            holder.estProfit.setText(estProfit);
        }

        // Reset on every bind so that a recycled holder that showed a loss gets its profit title
        // back.
        holder.estProfitTitle.setText(R.string.lbl_est_profit);
        if (current.estProfit < 0) {
            // Colours are ARGB integers with full alpha; a zero profit falls through to yellow.
            holder.estProfit.setTextColor(0xFFFF0000);  //red
            // The title is switched to loss here; other rows get the profit title set above.
            holder.estProfitTitle.setText(getContext().getResources().getString(R.string.estloss));
        } else if (current.estProfit > 0) {
            holder.estProfit.setTextColor(0xFF00FF00);  //green
        } else {
            holder.estProfit.setTextColor(0xFFFFFF00);  //yellow
        }

        // datemodified is in seconds. The cast to long happens before the multiply, so the
        // millisecond product cannot overflow an int: 1,700,000,000 s becomes 1,700,000,000,000
        // ms.
        Date date = new Date((long) current.datemodified * 1000);
        long now = System.currentTimeMillis();
        // Gives text such as "5 minutes ago", relative to the current clock, with spans no finer
        // than seconds.
        CharSequence datemodified = DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.SECOND_IN_MILLIS);
        datemodified = context.getResources().getString(R.string.last_updated_colon) + datemodified.toString();
        holder.lastUpdated.setText(datemodified);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * The position must lie between 0 and the list size, or ArrayList.add throws before the
     * adapter is notified.
     */
    public void insert(int position, CalculateRouteItem data) {
        list.add(position, data);
        notifyItemInserted(position);
    }

    /**
     * The item must be in the list, matched by equals. Otherwise indexOf returns -1 and
     * ArrayList.remove(-1) throws.
     */
    public void remove(CalculateRouteItem data) {
        int position = list.indexOf(data);
        list.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * An inner class, so each holder uses the adapter's context, utils and mFragment while it is
     * being built.
     */
    class View_Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final CardView cv;
        final ImageView imageViewStarFavourite;
        final View popupButton;
        final TextView tvFrom;
        final TextView tvTo;
        final TextView tvFromSystem;
        final TextView tvToSystem;
        final TextView tvFromEconomy;
        final TextView tvToEconomy;
        final TextView tvSupply;
        final TextView tvDemand;
        final TextView tvBuyPrice;
        final TextView tvSellPrice;
        final TextView lastUpdated;
        final TextView commodity;
        final TextView fromStation;
        final TextView fromSystem;
        final TextView fromEconomy;
        final TextView fromSupply;
        final TextView buyPrice;
        final TextView toStation;
        final TextView toSystem;
        final TextView toEconomy;
        final TextView toDemand;
        final TextView sellPrice;
        final TextView estProfit;
        final TextView estProfitTitle;
        final TextView distance;
        final TextView tvFromDistanceToStar;
        final TextView tvToDistanceToStar;
        /**
         * These two views are optional. They are assigned only when the inflated layout contains
         * them and stay null otherwise.
         */
        TextView textViewFromDistanceToStar;

        TextView textViewToDistanceToStar;

        View_Holder(View v) {
            super(v);

            cv = v.findViewById(R.id.cardView);
            cv.setOnClickListener(this);
            cv.setOnLongClickListener(this);
            cv.setTag(getLayoutPosition()); // tag each row

            imageViewStarFavourite = v.findViewById(R.id.imageViewStarFavourite);
            imageViewStarFavourite.setTag(getBindingAdapterPosition() + 1000);      // position offset by 1000

            popupButton = v.findViewById(R.id.imgPopUp);
            // Popup clicks go straight to the constructor's listener, not through ClickListener.
            popupButton.setOnClickListener(mFragment);

            tvFrom = v.findViewById(R.id.tvFrom);
            tvTo = v.findViewById(R.id.tvTo);
            tvFromSystem = v.findViewById(R.id.tvFromSystem);
            tvToSystem = v.findViewById(R.id.tvToSystem);
            tvFromEconomy = v.findViewById(R.id.tvFromEconomy);
            tvToEconomy = v.findViewById(R.id.tvToEconomy);
            tvSupply = v.findViewById(R.id.tvSupply);
            tvDemand = v.findViewById(R.id.tvDemand);
            tvBuyPrice = v.findViewById(R.id.tvBuyPrice);
            tvSellPrice = v.findViewById(R.id.tvSellPrice);

            lastUpdated = v.findViewById(R.id.tvLastUpdated);
            commodity = v.findViewById(R.id.textViewCommodity);
            fromStation = v.findViewById(R.id.textViewFrom);
            fromSystem = v.findViewById(R.id.textViewFromSystem);
            fromEconomy = v.findViewById(R.id.textViewFromEconomy);
            fromSupply = v.findViewById(R.id.textViewSupply);
            buyPrice = v.findViewById(R.id.textViewBuyPrice);
            toStation = v.findViewById(R.id.textViewTo);
            toSystem = v.findViewById(R.id.textViewToSystem);
            toEconomy = v.findViewById(R.id.textViewToEconomy);
            toDemand = v.findViewById(R.id.textViewDemand);
            sellPrice = v.findViewById(R.id.textViewSellPrice);
            estProfit = v.findViewById(R.id.textViewEstProfit);
            estProfitTitle = v.findViewById(R.id.tvEstProfit);
            distance = v.findViewById(R.id.tvDistance);
            tvFromDistanceToStar = v.findViewById(R.id.tvFromDistanceToStar);
            tvToDistanceToStar = v.findViewById(R.id.tvToDistanceToStar);

            // Tests whether the layout has the optional distance views before assigning them; the
            // typeface block below repeats the same test before using them.
            if (v.findViewById(R.id.textViewFromDistanceToStar) != null) {
                textViewFromDistanceToStar = v.findViewById(R.id.textViewFromDistanceToStar);
                textViewToDistanceToStar = v.findViewById(R.id.textViewToDistanceToStar);
            }

            // The font preference is read each time a holder is created, so a change affects only
            // holders created after it.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean useSimpleFont = sharedPref.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false);
            // When the custom typeface is used, the commodity, both station names, the profit and
            // its title are bold; every other view uses the regular style.
            if (!useSimpleFont) {
                Typeface typeface = utils.getTypeface();
                tvFrom.setTypeface(typeface);
                tvTo.setTypeface(typeface);
                tvFromSystem.setTypeface(typeface);
                tvToSystem.setTypeface(typeface);
                tvFromEconomy.setTypeface(typeface);
                tvToEconomy.setTypeface(typeface);
                tvSupply.setTypeface(typeface);
                tvDemand.setTypeface(typeface);
                tvBuyPrice.setTypeface(typeface);
                tvSellPrice.setTypeface(typeface);

                lastUpdated.setTypeface(typeface);
                commodity.setTypeface(typeface, Typeface.BOLD);
                fromStation.setTypeface(typeface, Typeface.BOLD);
                fromSystem.setTypeface(typeface);
                fromEconomy.setTypeface(typeface);
                fromSupply.setTypeface(typeface);
                buyPrice.setTypeface(typeface);
                toStation.setTypeface(typeface, Typeface.BOLD);
                toSystem.setTypeface(typeface);
                toEconomy.setTypeface(typeface);
                toDemand.setTypeface(typeface);
                sellPrice.setTypeface(typeface);
                estProfit.setTypeface(typeface, Typeface.BOLD);
                estProfitTitle.setTypeface(typeface, Typeface.BOLD);
                distance.setTypeface(typeface);
                tvFromDistanceToStar.setTypeface(typeface);
                tvToDistanceToStar.setTypeface(typeface);

                if (v.findViewById(R.id.textViewFromDistanceToStar) != null) {
                    textViewFromDistanceToStar.setTypeface(typeface);
                    textViewToDistanceToStar.setTypeface(typeface);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The position is looked up when the click happens, and it can be
            // RecyclerView.NO_POSITION while a row is being removed. clickListener must already be
            // set.
            clickListener.onItemClick(getBindingAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getBindingAdapterPosition(), v);
            // Returns false, so the long click is reported as not consumed.
            return false;
        }
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        // Writes the shared static field, which affects every instance of this adapter.
        CalculateRoutesAdapterRecyclerView.clickListener = clickListener;
    }

    private Context getContext() {
        return context;
    }

    /**
     * Implemented by the screen that hosts the list; it receives the adapter position and the
     * clicked card view.
     */
    interface ClickListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);
    }
}
