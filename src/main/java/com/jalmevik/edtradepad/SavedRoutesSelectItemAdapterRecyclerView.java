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

class SavedRoutesSelectItemAdapterRecyclerView extends RecyclerView.Adapter<SavedRoutesSelectItemAdapterRecyclerView.View_Holder> {

    private final ArrayList<SavedRouteSelectItem> list;
    private final Context context;
    private final Utils utils;
    /**
     * Static, so one listener is shared by every instance of this adapter; setting it on any
     * instance replaces it for all of them.
     */
    private static ClickListener clickListener;

    SavedRoutesSelectItemAdapterRecyclerView(Context context, ArrayList<SavedRouteSelectItem> list) {
        super();
        this.context = context;
        // The list is held by reference, so outside changes to it are seen here but must be
        // followed by a matching notify call.
        this.list = list;
        this.utils = new Utils(context);
    }

    /**
     * Inflates a route row and wraps it in a new view holder.
     *
     * @param viewGroup ViewGroup container for the item.
     * @param viewType  type of view to be inflated.
     * @return viewHolder to be inflated.
     */
    @Override
    public View_Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.listview_routeselect_row, viewGroup, false);
        return new View_Holder(v);
    }

    /**
     * Binds the saved route at the given position to the holder's views.
     *
     * @param holder   view holder.
     * @param position position of the holder.
     */
    @Override
    public void onBindViewHolder(final View_Holder holder, int position) {
        // The position is stored on the card view so code holding only the view can look up its
        // row; it is refreshed on every bind because holders are recycled.
        holder.cv.setTag(position);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_fall_down);
        // The animation runs on every bind, including rebinds of recycled holders while scrolling,
        // not only on first display.
        holder.itemView.startAnimation(animation);
        // Any exception while filling the row is printed and swallowed, so a bad item leaves that
        // holder partly filled, possibly with text from the item it showed before.
        try {
            // Load the item into an object.
            SavedRouteSelectItem item = list.get(position);

            // Set the route type icon and text.
            if (item.routeType.equalsIgnoreCase("loop")) {
                holder.imageArrow.setImageResource(R.drawable.arrow_leftright_long);
            } else if (item.routeType.equalsIgnoreCase("multihop")) {
                holder.imageArrow.setImageResource(R.drawable.arrowrightright_long);
            } else {
                holder.imageArrow.setImageDrawable(null);
            }
            String routeTypeText = item.routeType.toUpperCase(Locale.ENGLISH) + context.getResources().getString(R.string.routespacebefore);
            holder.textViewRouteType.setText(routeTypeText);

            // Set the commodity.
            holder.commodity.setText(item.commodity.toUpperCase(Locale.ENGLISH));

            // Set the from and to stations and systems.
            String fromStationText = item.fromStation.toUpperCase(Locale.ENGLISH);
            String toStationText = item.toStation.toUpperCase(Locale.ENGLISH);
            String fromSystemText = item.fromSystem.toUpperCase(Locale.ENGLISH) + context.getResources().getString(R.string.systemspacebefore);
            String toSystemText = item.toSystem.toUpperCase(Locale.ENGLISH) + context.getResources().getString(R.string.systemspacebefore);
            holder.tvFromStation.setText(fromStationText);
            holder.tvFromSystem.setText(fromSystemText);
            holder.tvToStation.setText(toStationText);
            holder.tvToSystem.setText(toSystemText);

            // Set the distance to star text.
            int fromDistanceToStar = item.fromDistanceToStar;
            int toDistanceToStar = item.toDistanceToStar;
            // "%,d" with Locale.ENGLISH groups thousands with commas whatever the device locale,
            // e.g. 12345 becomes "12,345".
            String fromDistanceToStarText = String.format(Locale.ENGLISH, "%,d", item.fromDistanceToStar) + context.getResources().getString(R.string.ls);
            String toDistanceToStarText = String.format(Locale.ENGLISH, "%,d", item.toDistanceToStar) + context.getResources().getString(R.string.ls);
            // Zero or negative distances are shown as blank rather than 0 ls; the formatted
            // strings above are built either way.
            if (fromDistanceToStar <= 0) {
                holder.tvFromDistanceToStar.setText("");
            } else {
                holder.tvFromDistanceToStar.setText(fromDistanceToStarText);
            }
            if (toDistanceToStar <= 0) {
                holder.tvToDistanceToStar.setText("");
            } else {
                holder.tvToDistanceToStar.setText(toDistanceToStarText);
            }

            // Set the distance text.
            String distanceText = context.getResources().getString(R.string.distance);
            // A distance of exactly 0.0 is treated as no data; any other value is shown with two
            // decimals, e.g. 7.456 becomes "7.46".
            if (item.distance == 0.0) {
                distanceText += context.getResources().getString(R.string.distancenodata);
            } else {
                distanceText += String.format(Locale.ENGLISH, "%.2f", item.distance) + context.getResources().getString(R.string.ly);
            }
            holder.distance.setText(distanceText);

            // Set the profit text.
            String estProfitText;
            // Loop and multihop routes label the profit as an average; every other route type uses
            // the estimated profit label.
            if (item.routeType.equalsIgnoreCase("loop") || item.routeType.equalsIgnoreCase("multihop")) {
                estProfitText = context.getResources().getString(R.string.avgprofitabbr) + String.format(Locale.ENGLISH, "%,d", item.estProfit) + context.getResources().getString(R.string.crperton);
            } else {
                estProfitText = context.getResources().getString(R.string.estprofitabbr) + String.format(Locale.ENGLISH, "%,d", item.estProfit) + context.getResources().getString(R.string.crperton);
            }
            holder.estProfit.setText(estProfitText);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @return returns the number of items in the dataset.
     */
    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Called when the adapter is attached to a RecyclerView.
     *
     * @param recyclerView recycler view.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Inserts an item to the dataset and updates the view.
     *
     * @param pos  position of the new item.
     * @param item new item.
     */
    public void insert(int pos, SavedRouteSelectItem item) {
        // The list is changed before notifyItemInserted so RecyclerView sees the new size when it
        // rebinds; pos must be between 0 and the current size.
        list.add(pos, item);
        notifyItemInserted(pos);
    }

    /**
     * Removes an item from the dataset and updates the view.
     *
     * @param item item to be removed.
     */
    public void remove(SavedRouteSelectItem item) {
        // If the item is not in the list, indexOf returns -1 and remove(-1) throws
        // IndexOutOfBoundsException.
        int position = list.indexOf(item);
        list.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * View holder class for the RecyclerView.
     */
    class View_Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView textViewRouteType;
        final TextView tvFromStation;
        final TextView tvToStation;
        final TextView tvFromSystem;
        final TextView tvToSystem;
        final TextView commodity;
        final TextView estProfit;
        final TextView distance;
        final TextView tvFromDistanceToStar;
        final TextView tvToDistanceToStar;
        final ImageView imageArrow;
        final CardView cv;

        View_Holder(View itemView) {
            super(itemView);

            cv = itemView.findViewById(R.id.cardView);
            cv.setOnClickListener(this);
            cv.setOnLongClickListener(this);

            textViewRouteType = itemView.findViewById(R.id.textViewRouteType);
            tvFromStation = itemView.findViewById(R.id.textViewFromStation);
            tvToStation = itemView.findViewById(R.id.textViewToStation);
            tvFromSystem = itemView.findViewById(R.id.textViewFromSystem);
            tvToSystem = itemView.findViewById(R.id.textViewToSystem);
            commodity = itemView.findViewById(R.id.textViewCommodity);
            estProfit = itemView.findViewById(R.id.textViewProfit);
            distance = itemView.findViewById(R.id.textViewDistance);
            tvFromDistanceToStar = itemView.findViewById(R.id.textViewFromDFS);
            tvToDistanceToStar = itemView.findViewById(R.id.textViewToDFS);
            imageArrow = itemView.findViewById(R.id.imageViewArrow);

            // Set the fonts in the card view.
            boolean simpleTheme = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false);
            if (!simpleTheme) {
                Typeface tf = utils.getTypeface();
                textViewRouteType.setTypeface(tf, Typeface.BOLD);
                tvFromStation.setTypeface(tf);
                tvToStation.setTypeface(tf);
                tvFromSystem.setTypeface(tf);
                tvToSystem.setTypeface(tf);
                commodity.setTypeface(tf, Typeface.BOLD);
                estProfit.setTypeface(tf, Typeface.BOLD);
                distance.setTypeface(tf);
                tvFromDistanceToStar.setTypeface(tf);
                tvToDistanceToStar.setTypeface(tf);
            }
        }

        @Override
        public void onClick(View v) {
            // Reports the position from getBindingAdapterPosition(), which RecyclerView keeps
            // current after inserts and removes; it can be RecyclerView.NO_POSITION while a change
            // is pending, and the listener receives that value as is.
            clickListener.onItemClick(getBindingAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getBindingAdapterPosition(), v);
            // Returning false means the long press is not consumed, so a normal click handling
            // path may still run after it.
            return false;
        }
    }

    /**
     * This interface handles click event for each item in the RecyclerView.
     */
    interface ClickListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);
    }

    /**
     * This method is used to set the click listener.
     *
     * @param clickListener click listener
     */
    public void setOnItemClickListener(ClickListener clickListener) {
        // Writes the shared static field, so the last listener set on any adapter instance is the
        // one every holder calls.
        SavedRoutesSelectItemAdapterRecyclerView.clickListener = clickListener;
    }
}
