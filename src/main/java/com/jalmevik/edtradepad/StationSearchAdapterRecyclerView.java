/*
 * Binds a list of StationSearchItem rows to a RecyclerView of card layouts, upper-casing each text
 * field and showing a distance and a relative last-updated time. Each View_Holder looks up its
 * views and applies the custom typeface once, when it is created, unless the simple-font
 * preference is set. onBindViewHolder only fills in text and plays a fall-down animation. Card
 * taps and long presses go through one static ClickListener along with the row's adapter position,
 * so setOnItemClickListener must be called before the first tap. insert and remove edit the list
 * and tell RecyclerView which single row changed.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.format.DateUtils;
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
import java.util.Date;
import java.util.Locale;

class StationSearchAdapterRecyclerView extends RecyclerView.Adapter<StationSearchAdapterRecyclerView.View_Holder> {

    /**
     * Static, so the listener set through any instance serves the holders of every instance of
     * this adapter.
     */
    static private ClickListener clickListener;

    private final Context context;
    /**
     * Kept by reference, not copied, so insert and remove also change the caller's list.
     */
    private final ArrayList<StationSearchItem> list;
    private final Typeface tf;
    private final Utils utils;

    StationSearchAdapterRecyclerView(Context context, ArrayList<StationSearchItem> list) {
        super();
        this.context = context;
        this.list = list;

        utils = new Utils(context);
        tf = utils.getTypeface();
    }

    @NonNull
    @Override
    public View_Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_stationsearch_rowweb, parent, false);
        return new View_Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final View_Holder holder, final int position) {
        StationSearchItem item = list.get(position);

        //--Set user tag, for later use if user clicks an item in the list
        holder.cv.setTag(position);

        // Loaded and started on every bind, so a row animates again each time it is rebound, such
        // as when it scrolls back into view.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_fall_down);
        holder.itemView.startAnimation(animation);

        String tmpString;

        // Locale.ENGLISH keeps the upper-casing independent of the device language, for example
        // the Turkish rule that maps i to a dotted capital I.
        tmpString = item.station.toUpperCase(Locale.ENGLISH);
        holder.station.setText(tmpString);

        tmpString = item.system.toUpperCase(Locale.ENGLISH);
        holder.textViewSystem.setText(tmpString);

        tmpString = item.stationType.toUpperCase(Locale.ENGLISH);
        holder.textViewStationType.setText(tmpString);

        tmpString = item.economy.toUpperCase(Locale.ENGLISH);
        holder.textViewEconomy.setText(tmpString);

        tmpString = item.government.toUpperCase(Locale.ENGLISH);
        holder.textViewGovernment.setText(tmpString);

        tmpString = item.allegiance.toUpperCase(Locale.ENGLISH);
        holder.textViewAllegiance.setText(tmpString);

        tmpString = item.state.toUpperCase(Locale.ENGLISH);
        holder.textViewState.setText(tmpString);

        // String.valueOf prints the raw double, so 12.5 becomes "12.5" between the distance and
        // lyspace strings; upper-casing only changes the forms "NaN" and "Infinity".
        tmpString = context.getResources().getString(R.string.distance)
                + String.valueOf(item.distance).toUpperCase(Locale.ENGLISH)
                + context.getResources().getString(R.string.lyspace);
        holder.distance.setText(tmpString);


        // datemodified is in seconds, convert to milliseconds
        long longDate = item.datemodified;
        // The multiplication is done on a long, so epoch-second values fit without overflow; a row
        // stamped 120 seconds before now comes out as a span of two minutes.
        longDate = longDate * 1000;
        Date date = new Date(longDate);

        long now = System.currentTimeMillis();
        CharSequence relativeDate = null;
        // A minimum resolution of one second lets spans under a minute be reported in seconds
        // instead of being rounded to zero minutes, and a time later than now gives future
        // wording.
        long minResolution = 1000;
        relativeDate = DateUtils.getRelativeTimeSpanString(
                date.getTime(),
                now,
                minResolution);
        tmpString = context.getResources().getString(R.string.last_updated_colon) + relativeDate.toString();
        holder.lastUpdated.setText(tmpString);

    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so insert and remove show up here at once.
        return list.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * An inner (non-static) class so that the constructor can read the adapter's context and utils
     * when it checks the font preference.
     */
    class View_Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Only the card gets the click and long-click listeners.
         */
        final CardView cv;
        final TextView station;
        /**
         * The tv* views are never given text here and only get the typeface, while the matching
         * textView* views carry the bound values.
         */
        final TextView tvSystem;
        final TextView tvStationType;
        final TextView tvEconomy;
        final TextView tvGovernment;
        final TextView tvAllegiance;
        final TextView tvState;
        final TextView distance;
        final TextView textViewSystem;
        final TextView textViewStationType;
        final TextView textViewEconomy;
        final TextView textViewGovernment;
        final TextView textViewAllegiance;
        final TextView textViewState;
        final TextView lastUpdated;

        View_Holder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cardView);
            cv.setOnClickListener(this);
            cv.setOnLongClickListener(this);
            station = itemView.findViewById(R.id.textViewStation);
            tvSystem = itemView.findViewById(R.id.tvSystem);
            tvStationType = itemView.findViewById(R.id.tvStationType);
            tvEconomy = itemView.findViewById(R.id.tvEconomy);
            distance = itemView.findViewById(R.id.textViewDistance);
            tvGovernment = itemView.findViewById(R.id.tvGovernment);
            tvAllegiance = itemView.findViewById(R.id.tvAllegiance);
            tvState = itemView.findViewById(R.id.tvState);
            textViewSystem = itemView.findViewById(R.id.textViewSystem);
            textViewStationType = itemView.findViewById(R.id.textViewStationType);
            textViewEconomy = itemView.findViewById(R.id.textViewEconomy);
            textViewGovernment = itemView.findViewById(R.id.textViewGovernment);
            textViewAllegiance = itemView.findViewById(R.id.textViewAllegiance);
            textViewState = itemView.findViewById(R.id.textViewState);
            lastUpdated = itemView.findViewById(R.id.tvLastUpdated);

            // apply the custom typeface unless the user prefers the simple font
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean userSimpleFont = prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false);
            if (!userSimpleFont) {
                Typeface tf = utils.getTypeface();
                station.setTypeface(tf, Typeface.BOLD);
                tvSystem.setTypeface(tf);
                tvStationType.setTypeface(tf);
                tvEconomy.setTypeface(tf);
                distance.setTypeface(tf);
                tvGovernment.setTypeface(tf);
                tvAllegiance.setTypeface(tf);
                tvState.setTypeface(tf);
                textViewSystem.setTypeface(tf, Typeface.BOLD);
                textViewStationType.setTypeface(tf);
                textViewEconomy.setTypeface(tf);
                textViewGovernment.setTypeface(tf);
                textViewAllegiance.setTypeface(tf);
                textViewState.setTypeface(tf);
                lastUpdated.setTypeface(tf);
            }
        }

        @Override
        public void onClick(View v) {
            // getBindingAdapterPosition follows inserts and removes, and gives
            // RecyclerView.NO_POSITION (-1) while the holder has no bound position.
            clickListener.onItemClick(getBindingAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getBindingAdapterPosition(), v);
            // Returning false leaves the long press unconsumed, so Android may also deliver
            // onClick when the finger is lifted.
            return false;
        }
    }

    /**
     * pos must be in 0..size or ArrayList.add throws IndexOutOfBoundsException; notifyItemInserted
     * animates just the new row instead of rebinding every row.
     */
    public void insert(int pos, StationSearchItem data) {
        list.add(pos, data);
        notifyItemInserted(pos);
    }

    /**
     * StationSearchItem defines no equals, so indexOf only matches the same instance; if data is
     * absent, indexOf gives -1 and list.remove throws.
     */
    public void remove(StationSearchItem data) {
        int position = list.indexOf(data);
        list.remove(position);
        notifyItemRemoved(position);
    }

    interface ClickListener {
        @SuppressWarnings("UnusedParameters")

        void onItemClick(int position, View view);

        void onItemLongClick(int position, View v);
    }

    /**
     * Writes the static field, which replaces the listener for every instance.
     */
    public void setOnItemClickListener(ClickListener clickListener) {
        StationSearchAdapterRecyclerView.clickListener = clickListener;
    }
}
