/*
 * Binds a list of CommodityItemWeb results to cards, one per station. The buying flag chosen at
 * construction decides the labels: price shows as buy and quantity as supply when true, as sell
 * and demand when false. The list passed in is kept, not copied, so the owner and this adapter see
 * the same rows; remove takes an item out of it and notifies the view. Card taps go to the single
 * ClickListener with the holder's adapter position.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for stations selling (buying = true: the user buys there) or buying a commodity.
 */
class CommodityItemAdapterRecyclerView extends RecyclerView.Adapter<CommodityItemAdapterRecyclerView.View_Holder> {
    private final ArrayList<CommodityItemWeb> list;
    private final Context context;
    private final Utils utils;
    private final boolean buying;
    /**
     * Optional; while none is set, taps do nothing.
     */
    private ClickListener clickListener;

    CommodityItemAdapterRecyclerView(Context context, ArrayList<CommodityItemWeb> list, boolean buying) {
        this.context = context;
        this.list = list;
        this.buying = buying;
        utils = new Utils(context);
    }

    @NonNull
    @Override
    public View_Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new View_Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_commodity_rowweb, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull View_Holder holder, int position) {
        CommodityItemWeb item = list.get(position);
        // The fall-down animation restarts on every bind, including rebinds while scrolling.
        holder.itemView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.item_animation_fall_down));
        holder.station.setText(context.getString(R.string.atstation) + item.station.toUpperCase(Locale.ENGLISH));
        holder.system.setText(item.system.toUpperCase(Locale.ENGLISH));
        holder.economy.setText(utils.getTranslatedEconomy(item.economy));
        // Two decimals in English form, so 7.5 shows as 7.50 whatever the device locale.
        holder.distance.setText(context.getString(R.string.distance) + String.format(Locale.ENGLISH, "%.2f", item.distance)
                + context.getString(R.string.lyspace));
        // %,d groups thousands with commas: 1234567 shows as 1,234,567.
        holder.price.setText(context.getString(buying ? R.string.buycolon : R.string.sellcolon)
                + String.format(Locale.ENGLISH, "%,d", item.price) + context.getString(R.string.crspace));
        holder.quantity.setText(context.getString(buying ? R.string.supcolon : R.string.demcolon)
                + String.format(Locale.ENGLISH, "%,d", item.quantity));
        // datemodified is in seconds and is multiplied by 1000 to give the milliseconds DateUtils
        // expects; the span is measured to the second.
        holder.lastUpdated.setText(context.getString(R.string.last_updated_colon) + DateUtils.getRelativeTimeSpanString(
                item.datemodified * 1000, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void remove(@NonNull CommodityItemWeb data) {
        // CommodityItemWeb does not override equals, so indexOf finds the position by identity;
        // the item must be the same object held in the list.
        int position = list.indexOf(data);
        list.remove(position);
        notifyItemRemoved(position);
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    interface ClickListener {
        void onItemClick(int position, View v);
    }

    class View_Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView station, system, economy, distance, price, quantity, lastUpdated;

        View_Holder(View itemView) {
            super(itemView);
            CardView cv = itemView.findViewById(R.id.cardView);
            cv.setOnClickListener(this);
            station = itemView.findViewById(R.id.textViewStation);
            system = itemView.findViewById(R.id.textViewSystem);
            economy = itemView.findViewById(R.id.textViewEconomy);
            distance = itemView.findViewById(R.id.textViewDistance);
            price = itemView.findViewById(R.id.textViewPrice);
            quantity = itemView.findViewById(R.id.textViewQuantity);
            lastUpdated = itemView.findViewById(R.id.textViewLastUpdated);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The font setting is read when a holder is built, so a change reaches only holders
            // created afterwards.
            if (!sharedPref.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                Typeface typeface = utils.getTypeface();
                // The station line is bold; the other values and the two labels tvSystem and
                // tvEconomy get the plain custom typeface.
                station.setTypeface(typeface, Typeface.BOLD);
                for (TextView textView : new TextView[]{system, economy, distance, price, quantity, lastUpdated,
                        itemView.findViewById(R.id.tvSystem), itemView.findViewById(R.id.tvEconomy)}) {
                    textView.setTypeface(typeface);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getBindingAdapterPosition gives RecyclerView.NO_POSITION while the item is being
                // removed or not yet laid out; it is passed on as is.
                clickListener.onItemClick(getBindingAdapterPosition(), v);
            }
        }
    }
}
