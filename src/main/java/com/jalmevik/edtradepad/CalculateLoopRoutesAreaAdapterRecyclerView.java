/*
 * Shows a list of loop trade routes as animated cards in a RecyclerView, one card per
 * CalculateLoopRoutesAreaItem in the caller's list. onCreateViewHolder inflates a row and
 * View_Holder looks up its views, applying the app typeface unless the simple-font preference is
 * set. onBindViewHolder then formats the item's stations, systems, commodities, profits and
 * distances into those views. Card taps and long presses go to a single static ClickListener, and
 * insert and remove change the shared list and notify the RecyclerView so rows animate in or out.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.graphics.Typeface;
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
import java.util.Locale;

class CalculateLoopRoutesAreaAdapterRecyclerView extends RecyclerView.Adapter<CalculateLoopRoutesAreaAdapterRecyclerView.View_Holder> {

    /**
     * Static, so every adapter instance shares one listener, and the last call to
     * setOnItemClickListener on any instance wins.
     */
    private static ClickListener clickListener;
    /**
     * The constructor keeps the caller's list reference, so insert and remove change that same
     * list the caller holds.
     */
    private final ArrayList<CalculateLoopRoutesAreaItem> list;
    private final Context context;
    /**
     * Built from the adapter's context; View_Holder uses it for the typeface and for the key of
     * the simple-font preference.
     */
    private final Utils utils;

    /**
     * An inner, non-static class so its constructor can read the adapter's context and utils
     * fields.
     */
    class View_Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final CardView cv;
        final TextView textViewRouteType;
        final TextView tvFromStation;
        final TextView textViewFromStation;
        final TextView tvToStation;
        final TextView textViewToStation;
        final TextView tvFromSystem;
        final TextView textViewFromSystem;
        final TextView tvToSystem;
        final TextView textViewToSystem;
        final TextView textViewFromMlps;
        final TextView textViewToMlps;
        final TextView commodity1;
        final TextView commodity2;
        final TextView textViewProfit1;
        final TextView textViewProfit2;
        final TextView textViewToEconomy;
        final TextView textViewFromEconomy;
        final TextView estProfit;
        final TextView distance;
        final TextView distanceFromOrigin;
        final TextView textViewFromDistanceToStar;
        final TextView textViewToDistanceToStar;
        final ImageView imageArrow;

        View_Holder(View v) {
            super(v);
            cv = v.findViewById(R.id.cardView);
            // Listeners sit on the card view, so taps on it reach onClick and onLongClick below.
            cv.setOnClickListener(this);
            cv.setOnLongClickListener(this);

            textViewRouteType = v.findViewById(R.id.textViewRouteType);
            tvFromStation = v.findViewById(R.id.tvFromStation);
            textViewFromStation = v.findViewById(R.id.textViewFromStation);
            tvToStation = v.findViewById(R.id.tvToStation);
            textViewToStation = v.findViewById(R.id.textViewToStation);
            tvFromSystem = v.findViewById(R.id.tvFromSystem);
            textViewFromSystem = v.findViewById(R.id.textViewFromSystem);
            tvToSystem = v.findViewById(R.id.tvToSystem);
            textViewToSystem = v.findViewById(R.id.textViewToSystem);
            textViewFromMlps = v.findViewById(R.id.textViewFromMlps);
            textViewToMlps = v.findViewById(R.id.textViewToMlps);
            textViewProfit1 = v.findViewById(R.id.textViewProfit1);
            textViewProfit2 = v.findViewById(R.id.textViewProfit2);
            textViewFromEconomy = v.findViewById(R.id.textViewFromEconomy);
            textViewToEconomy = v.findViewById(R.id.textViewToEconomy);
            commodity1 = v.findViewById(R.id.textViewCommodity1);
            commodity2 = v.findViewById(R.id.textViewCommodity2);
            estProfit = v.findViewById(R.id.textViewProfit);
            distance = v.findViewById(R.id.textViewDistance);
            distanceFromOrigin = v.findViewById(R.id.textViewDistanceFromOrigin);
            textViewFromDistanceToStar = v.findViewById(R.id.textViewFromDFS);
            textViewToDistanceToStar = v.findViewById(R.id.textViewToDFS);
            imageArrow = v.findViewById(R.id.imageViewArrow);

            // Read once when a holder is created, so a changed setting only affects newly created
            // holders, not recycled ones; an unset preference counts as false and applies the
            // custom typeface.
            boolean useSimpleFont = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(),false);
            if (!useSimpleFont)
            {
                Typeface typeface = utils.getTypeface();
                // Route type, both commodity names and the total profit are bold; every other text
                // view uses the plain weight.
                textViewRouteType.setTypeface(typeface,Typeface.BOLD);
                tvFromStation.setTypeface(typeface);
                textViewFromStation.setTypeface(typeface);
                tvToStation.setTypeface(typeface);
                textViewToStation.setTypeface(typeface);
                tvFromSystem.setTypeface(typeface);
                textViewFromSystem.setTypeface(typeface);
                textViewToSystem.setTypeface(typeface);
                tvToSystem.setTypeface(typeface);
                textViewFromMlps.setTypeface(typeface);
                textViewToMlps.setTypeface(typeface);
                textViewFromEconomy.setTypeface(typeface);
                textViewToEconomy.setTypeface(typeface);
                textViewProfit1.setTypeface(typeface);
                textViewProfit2.setTypeface(typeface);
                commodity1.setTypeface(typeface,Typeface.BOLD);
                commodity2.setTypeface(typeface,Typeface.BOLD);
                estProfit.setTypeface(typeface,Typeface.BOLD);
                distance.setTypeface(typeface);
                distanceFromOrigin.setTypeface(typeface);
                textViewFromDistanceToStar.setTypeface(typeface);
                textViewToDistanceToStar.setTypeface(typeface);
            }
        }

        @Override
        public void onClick(View view) {
            // Passes the holder's current adapter position, which is RecyclerView.NO_POSITION when
            // the holder is no longer bound to an item.
            clickListener.onItemClick(getBindingAdapterPosition(), view);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onItemLongClick(getBindingAdapterPosition(), view);
            // Returning false leaves the long press unconsumed, so Android may also deliver a
            // normal click and onItemClick can follow onItemLongClick.
            return false;
        }
    }

    CalculateLoopRoutesAreaAdapterRecyclerView(Context context, ArrayList<CalculateLoopRoutesAreaItem> list) {
        this.context = context;
        this.list = list;
        utils = new Utils(context);
    }

    @Override
    public View_Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_looproutearea_row, parent, false);
        return new View_Holder(itemView);
    }

    @Override
    public void onBindViewHolder(View_Holder holder, final int position) {
        // Tags the card with the position at bind time; this value goes stale if items are later
        // inserted or removed without a rebind.
        holder.cv.setTag(position);
        // Loaded and started on every bind, so rows recycled while scrolling replay the fall-down
        // animation too.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_fall_down);
        holder.itemView.startAnimation(animation);

        // Any exception, such as a null name field failing in toUpperCase, is printed and ends
        // binding early, leaving later views with text from an earlier bind of this recycled
        // holder.
        try {
            final CalculateLoopRoutesAreaItem calculateLoopRoutesAreaItem = list.get(position);

            String txt;
            txt = context.getResources().getString(R.string.navlooproute);
            holder.textViewRouteType.setText(txt);

            String commodity1, commodity2;
            // The first card's commodity comes from leg 1 and the second card's from leg 3.
            commodity1 = calculateLoopRoutesAreaItem.leg1commodity_name.toUpperCase(Locale.ENGLISH);
            commodity2 = calculateLoopRoutesAreaItem.leg3commodity_name.toUpperCase(Locale.ENGLISH);
            holder.commodity1.setText(commodity1);
            holder.commodity2.setText(commodity2);

            String textLeg1FromSystem, textLeg2FromSystem, textLeg1ToSystem, textLeg2ToSystem;
            textLeg1FromSystem = calculateLoopRoutesAreaItem.leg1system_name.toUpperCase(Locale.ENGLISH);
            textLeg2FromSystem = calculateLoopRoutesAreaItem.leg2system_name.toUpperCase(Locale.ENGLISH);
            // These two "ToSystem" variables hold station names: the from card pairs the leg 1
            // station with the leg 1 system, and the to card pairs the leg 2 station with the leg
            // 2 system.
            textLeg1ToSystem = calculateLoopRoutesAreaItem.leg1station_name.toUpperCase(Locale.ENGLISH);
            textLeg2ToSystem = calculateLoopRoutesAreaItem.leg2station_name.toUpperCase(Locale.ENGLISH);
            holder.textViewFromStation.setText(textLeg1ToSystem);
            holder.textViewFromSystem.setText(textLeg1FromSystem);
            holder.textViewToStation.setText(textLeg2ToSystem);
            holder.textViewToSystem.setText(textLeg2FromSystem);

            String mlpsLeg1, mlpsLeg2;
            // The "PAD: " prefix is a literal, not a string resource, so it is not translated.
            mlpsLeg1 = "PAD: " + calculateLoopRoutesAreaItem.leg1mlps;
            mlpsLeg2 = "PAD: " + calculateLoopRoutesAreaItem.leg3mlps;
            holder.textViewFromMlps.setText(mlpsLeg1);
            holder.textViewToMlps.setText(mlpsLeg2);

            String profit1, profit2;
            // %,d with Locale.ENGLISH groups digits with commas, e.g. a leg12completeprofit of
            // 12345 gives the profit label, then "12,345", then the cr suffix; the second card
            // uses leg34completeprofit.
            profit1 = context.getResources().getString(R.string.profit) + String.format(Locale.ENGLISH, "%,d", calculateLoopRoutesAreaItem.leg12completeprofit) + context.getResources().getString(R.string.cr);
            profit2 = context.getResources().getString(R.string.profit) + String.format(Locale.ENGLISH, "%,d", calculateLoopRoutesAreaItem.leg34completeprofit) + context.getResources().getString(R.string.cr);
            holder.textViewProfit1.setText(profit1);
            holder.textViewProfit2.setText(profit2);

            int fromDTS = calculateLoopRoutesAreaItem.leg1dts;
            int toDTS = calculateLoopRoutesAreaItem.leg2dts;
            String distanceFromStar, distanceToStar, txtLeg1DTS, txtLeg2DTS;
            distanceFromStar = String.format(Locale.ENGLISH,"%,d", calculateLoopRoutesAreaItem.leg1dts) + context.getResources().getString(R.string.ls);
            distanceToStar = String.format(Locale.ENGLISH,"%,d", calculateLoopRoutesAreaItem.leg2dts) + context.getResources().getString(R.string.ls);
            // Zero or negative values blank the field instead of showing "0"; e.g. 0 gives "",
            // while 1500 gives "1,500" followed by the ls string.
            if (fromDTS<=0)
                txtLeg1DTS= "";
            else
                txtLeg1DTS= distanceFromStar;
            if (toDTS<=0)
                txtLeg2DTS= "";
            else
                txtLeg2DTS= distanceToStar;
            holder.textViewFromDistanceToStar.setText(txtLeg1DTS);
            holder.textViewToDistanceToStar.setText(txtLeg2DTS);


            String distance;
            distance = context.getResources().getString(R.string.distance);
            // Only an exact 0 shows the no-data text; any other value, including negatives, prints
            // with two decimals, e.g. 7.5 gives "7.50" plus the ly suffix.
            if (calculateLoopRoutesAreaItem.leg12distance==0) {
                distance = distance + context.getResources().getString(R.string.distancenodata);
            }
            else {
                distance = distance + String.format(Locale.ENGLISH,"%.2f", calculateLoopRoutesAreaItem.leg12distance) + context.getResources().getString(R.string.ly);
            }
            holder.distance.setText(distance);

            String estProfit;
            // Unlike the per-leg profits, total_profit ends with the per-ton credits suffix.
            estProfit = context.getResources().getString(R.string.profit) + String.format(Locale.ENGLISH, "%,d", calculateLoopRoutesAreaItem.total_profit) + context.getResources().getString(R.string.crperton);
            holder.estProfit.setText(estProfit);


            // Stays null when there is no origin system; TextView.setText(null) then shows empty
            // text, which clears any value left by a recycled row.
            String distanceFromOrigin=null;
            if (calculateLoopRoutesAreaItem.originSystem!=null)
            {
                // Built as the distance-from label, the upper-cased origin name, ": ", and
                // leg1distancefromorigin to two decimals with the ly suffix.
                distanceFromOrigin = context.getResources().getString(R.string.distancefrom) +
                        calculateLoopRoutesAreaItem.originSystem.toUpperCase(Locale.ENGLISH) +
                        ": " +
                        String.format(Locale.ENGLISH,"%.2f", calculateLoopRoutesAreaItem.leg1distancefromorigin) +
                        context.getResources().getString(R.string.ly);
            }
            holder.distanceFromOrigin.setText(distanceFromOrigin);

        } catch (Exception e) {
            e.printStackTrace();}


    }

    @Override
    public int getItemCount() {
        // Reads the list size directly, so changes to the list made outside insert and remove need
        // their own notify call to keep the RecyclerView consistent.
        return list.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    /**
     * position must lie between 0 and the list size inclusive, or ArrayList.add throws before any
     * notification is sent.
     */
    public void insert(int position, CalculateLoopRoutesAreaItem data) {
        list.add(position, data);
        notifyItemInserted(position);
    }

    public void remove(CalculateLoopRoutesAreaItem data){
        // indexOf matches with equals and returns the first match; if data is absent it returns
        // -1, list.remove(-1) throws, and notifyItemRemoved is never reached.
        int position = list.indexOf(data);
        list.remove(position);

        notifyItemRemoved(position);
    }


    /**
     * Writes the shared static field, replacing the listener for every instance; it must be set
     * before a card is tapped, since onClick calls it directly.
     */
    public void setOnItemClickListener(ClickListener clickListener) {
        CalculateLoopRoutesAreaAdapterRecyclerView.clickListener = clickListener;
    }

    /**
     * Both callbacks receive the adapter position and the card view that was tapped.
     */
    interface ClickListener {
        void onItemClick(int position, View v);
        void onItemLongClick(int position, View v);
    }


}
