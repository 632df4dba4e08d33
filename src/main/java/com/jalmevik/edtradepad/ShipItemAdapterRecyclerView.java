/*
 * Binds a list of ShipItemWeb records to card rows in a RecyclerView, one station per row.
 * onCreateViewHolder inflates a row, and the View_Holder constructor looks up its text views,
 * wires card clicks and applies the app typeface. onBindViewHolder then fills those texts from the
 * list item at that position. insert and remove change the list and notify the adapter so only the
 * affected row is updated and animated. Card clicks are forwarded to a single static ClickListener
 * held by the class.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for stations selling ships
 */
class ShipItemAdapterRecyclerView extends RecyclerView.Adapter<ShipItemAdapterRecyclerView.View_Holder> {
    /**
     * Held by reference, not copied, so insert and remove also change the caller's list.
     */
    private final ArrayList<ShipItemWeb> list;
    private final Context context;
    /**
     * Supplies the typeface, the font preference key and the ship name translation used by the
     * holders and by binding.
     */
    private final Utils utils;

    ShipItemAdapterRecyclerView(final Context _context, final ArrayList<ShipItemWeb> list) {
        this.context = _context;
        this.list = list;
        utils = new Utils(_context);
    }

    @NonNull
    @Override
    public View_Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_ship_rowweb,
                parent, false);
        return new View_Holder(itemview);
    }

    @Override
    public void onBindViewHolder(@NonNull final View_Holder holder, final int position) {
        // Get the data model based on position
        final ShipItemWeb item = list.get(position);

        // Start animation on listview item
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_fall_down);
        // Every bind restarts the fall-down animation, so rows also animate when they are recycled
        // and scrolled back into view.
        holder.itemView.startAnimation(animation);

        // Stores the position at bind time on the card; after an insert or remove it stays
        // unchanged until the row is bound again.
        holder.cv.setTag(position);

        holder.station.setText(context.getResources().getString(R.string.atstation)
                + item.station.toUpperCase(Locale.ENGLISH));
        holder.system.setText(item.system.toUpperCase(Locale.ENGLISH));
        holder.economy.setText(item.economy.toUpperCase(Locale.ENGLISH));
        // For a distance of 12.5 the text is the distance label, then "12.5", then the light-year
        // suffix string.
        holder.distance.setText(context.getResources().getString(R.string.distance)
                + String.valueOf(item.distance).toUpperCase(Locale.ENGLISH)
                + context.getResources().getString(R.string.lyspace));

        // Translate string (for shipnames) to selected language
        holder.sellingShips.setText(utils.getTranslatedSingleText(item.sellingShips, R.array.shipnamesEnglish, R.array.shipnames));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * position must be in the range 0 to size; notifyItemInserted lets only the new row be laid
     * out and animated.
     */
    public void insert(final int position, @NonNull final ShipItemWeb data) {
        list.add(position, data);
        notifyItemInserted(position);
    }

    /**
     * data is found with equals through indexOf and must be in the list; the index is taken before
     * removing so that notifyItemRemoved gets the row it occupied.
     */
    public void remove(@NonNull final ShipItemWeb data) {
        final int position = list.indexOf(data);
        list.remove(position);
        notifyItemRemoved(position);
    }

    public void setOnItemClickListener(final ClickListener clickListener) {
        // The listener is static, so the last call applies to every adapter instance. It must be
        // set before any card is clicked, because onClick and onLongClick call it directly.
        ShipItemAdapterRecyclerView.clickListener = clickListener;
    }

    private static ClickListener clickListener;

    interface ClickListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);
    }

    class View_Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final CardView cv;
        final TextView station;
        final TextView system;
        final TextView economy;
        final TextView distance;
        final TextView sellingShips;
        final TextView tvSystem;
        final TextView tvEconomy;
        final TextView tvSellingShips;

        View_Holder(final View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cardView);
            cv.setOnClickListener(this);
            cv.setOnLongClickListener(this);
            station = itemView.findViewById(R.id.textViewStation);
            system = itemView.findViewById(R.id.textViewSystem);
            economy = itemView.findViewById(R.id.textViewEconomy);
            distance = itemView.findViewById(R.id.textViewDistance);
            sellingShips = itemView.findViewById(R.id.textViewSellingShips);
            tvSystem = itemView.findViewById(R.id.tvSystem);
            tvEconomy = itemView.findViewById(R.id.tvEconomy);
            tvSellingShips = itemView.findViewById(R.id.tvSellingShips);
            // The font preference is read once per holder, so a change reaches only holders
            // created afterwards; the default of false selects the custom typeface.
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (!sharedPref.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                final Typeface typeface = utils.getTypeface();
                // Only the station name is bold.
                station.setTypeface(typeface, Typeface.BOLD);
                system.setTypeface(typeface);
                economy.setTypeface(typeface);
                distance.setTypeface(typeface);
                sellingShips.setTypeface(typeface);
                tvSystem.setTypeface(typeface);
                tvEconomy.setTypeface(typeface);
                tvSellingShips.setTypeface(typeface);
            }
        }

        @Override
        public void onClick(final View v) {
            // getBindingAdapterPosition gives the current position, which can be
            // RecyclerView.NO_POSITION while the item is being removed.
            clickListener.onItemClick(getBindingAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(final View v) {
            clickListener.onItemLongClick(getBindingAdapterPosition(), v);
            // Returning false leaves the long press unconsumed.
            return false;
        }
    }
}
