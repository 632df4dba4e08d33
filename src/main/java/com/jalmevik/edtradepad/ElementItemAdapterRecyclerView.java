/*
 * Shows a list of ElementItemWeb records as cards in a RecyclerView and reports taps and long
 * presses on each card to a single listener held in a static field. Each row is inflated in
 * onCreateViewHolder, and the View_Holder constructor applies the custom font unless the user has
 * chosen the simple font. onBindViewHolder then fills the row from the list entry at that position
 * and runs a fall-down animation. The list passed to the constructor is used directly, so insert
 * and remove change the caller's list as well.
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
 * Adapter whose holders read the outer context and utils fields, so a holder cannot exist without
 * an adapter instance.
 */
class ElementItemAdapterRecyclerView extends RecyclerView.Adapter<ElementItemAdapterRecyclerView.View_Holder> {

    /**
     * Callback for card presses, given the holder's current binding position and the card view.
     */
    interface ClickListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);
    }

    /**
     * Non-static inner class, so the constructor can reach the adapter's context and utils. Fields
     * starting with tv hold the row labels, and those starting with textView hold the values.
     */
    class View_Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView bodyName;
        final TextView tvGroupName;
        final TextView tvTypeName;
        final TextView tvDistanceToArrival;
        final TextView tvTemperature;
        final TextView tvAtmosphere;
        final TextView tvSystem;
        final TextView tvDistance;

        final TextView textViewGroupName;
        final TextView textViewTypeName;
        final TextView textViewDistanceToArrival;
        final TextView textViewTemperature;
        final TextView textViewAtmosphere;
        final TextView textViewSystem;
        final CardView cv;

        /**
         * The holder registers itself as the card's click and long-click listener, so both presses
         * go through this class.
         */
        View_Holder(View itemView) {
            super(itemView);

            cv = itemView.findViewById(R.id.cardView);
            cv.setOnClickListener(this);
            cv.setOnLongClickListener(this);

            bodyName = itemView.findViewById(R.id.textViewBodyName);
            tvGroupName = itemView.findViewById(R.id.tvGroupName);
            tvTypeName = itemView.findViewById(R.id.tvTypeName);
            tvDistanceToArrival = itemView.findViewById(R.id.tvDistanceToArrival);
            tvTemperature = itemView.findViewById(R.id.tvTemperature);
            tvAtmosphere = itemView.findViewById(R.id.tvAtmosphere);
            tvSystem = itemView.findViewById(R.id.tvSystem);
            tvDistance = itemView.findViewById(R.id.tvDistance);


            textViewGroupName = itemView.findViewById(R.id.textViewGroupName);
            textViewTypeName = itemView.findViewById(R.id.textViewTypeName);
            textViewDistanceToArrival = itemView.findViewById(R.id.textViewDistanceToArrival);
            textViewTemperature = itemView.findViewById(R.id.textViewTemperature);
            textViewAtmosphere = itemView.findViewById(R.id.textViewAtmosphere);
            textViewSystem = itemView.findViewById(R.id.textViewSystem);

            // The font preference is read once for each holder that is created. A changed setting
            // only affects rows created after the change.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean bUseSimpleFont = prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false);

            // set the font being used to the one chosen by the user
            if (!bUseSimpleFont) {
                // The body name alone is set bold.
                Typeface myTypeface = utils.getTypeface();
                bodyName.setTypeface(myTypeface, Typeface.BOLD);
                tvGroupName.setTypeface(myTypeface);
                tvTypeName.setTypeface(myTypeface);
                tvDistanceToArrival.setTypeface(myTypeface);
                tvTemperature.setTypeface(myTypeface);
                tvAtmosphere.setTypeface(myTypeface);
                tvSystem.setTypeface(myTypeface);
                tvDistance.setTypeface(myTypeface);
                textViewGroupName.setTypeface(myTypeface);
                textViewTypeName.setTypeface(myTypeface);
                textViewDistanceToArrival.setTypeface(myTypeface);
                textViewTemperature.setTypeface(myTypeface);
                textViewAtmosphere.setTypeface(myTypeface);
                textViewSystem.setTypeface(myTypeface);
            }
        }

        @Override
        public void onClick(View v) {
            // getBindingAdapterPosition gives the row's current position even after inserts or
            // removals shifted it.
            clickListener.onItemClick(getBindingAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getBindingAdapterPosition(), v);
            // Returning false reports the long press as not consumed.
            return false;
        }
    }

    private final Context context;
    private final ArrayList<ElementItemWeb> list;

    /**
     * Static, so a listener set on any adapter instance is shared by every instance of this
     * adapter.
     */
    private static ClickListener clickListener;
    private final Utils utils;

    /**
     * Keeps a reference to listIn without copying it.
     */
    ElementItemAdapterRecyclerView(Context ctx, ArrayList<ElementItemWeb> listIn) {
        this.context = ctx;
        this.list = listIn;
        this.utils = new Utils(ctx);
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public View_Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_elements_rowweb, parent, false);
        return new View_Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull View_Holder holder, int position) {
        ElementItemWeb elementItem = list.get(position);

        // The card's tag records the position from this bind and is not refreshed when rows shift
        // until the row is bound again.
        holder.cv.setTag(position);

        // animation
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_fall_down);
        // The animation replays on every bind, including when the row is recycled while scrolling.
        holder.itemView.startAnimation(animation);

        String strBodyname = context.getResources().getString(R.string.atbody) + elementItem.getBodyname().toUpperCase(Locale.ENGLISH);
        holder.bodyName.setText(strBodyname);
        // Values are upper-cased before nullOrNone runs. That check ignores case, so a group name
        // of "none" becomes "NONE" and is then replaced by the no-data text.
        holder.textViewGroupName.setText(nullOrNone(elementItem.getGroupname().toUpperCase(Locale.ENGLISH)));
        holder.textViewTypeName.setText(nullOrNone(elementItem.getTypename().toUpperCase(Locale.ENGLISH)));

        // Numeric fields are concatenated with a unit suffix from string resources and get no
        // no-data check.
        String strDistanceToArrival = elementItem.getDistancetoarrival() + context.getResources().getString(R.string.lsspace);
        holder.textViewDistanceToArrival.setText(strDistanceToArrival);

        String strTemp = elementItem.getTemperature() + context.getResources().getString(R.string.kspace);
        holder.textViewTemperature.setText(strTemp);

        holder.textViewAtmosphere.setText(nullOrNone(elementItem.getAtmosphere().toUpperCase(Locale.ENGLISH)));
        holder.textViewSystem.setText(elementItem.getTargetsystem().toUpperCase(Locale.ENGLISH));

        // Locale.ENGLISH keeps '.' as the decimal separator on any device, and %.2f keeps two
        // decimals, so 3.14159 is shown as "3.14".
        String strDistance = context.getResources().getString(R.string.distance) + String.format(Locale.ENGLISH, "%.2f", elementItem.getDistance()) + context.getResources().getString(R.string.lyspace);
        holder.tvDistance.setText(strDistance);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * The entry is added to the shared list before notifyItemInserted, so the RecyclerView sees
     * the new count.
     */
    public void insert(int position, ElementItemWeb data) {
        list.add(position, data);
        notifyItemInserted(position);
    }

    /**
     * indexOf matches with equals. ElementItemWeb defines no equals of its own, so the item is
     * found by object identity.
     */
    public void remove(ElementItemWeb data) {
        int position = list.indexOf(data);
        list.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Maps "None", "null" or an empty string, in any case, to the localized no-data text and
     * returns any other input unchanged.
     */
    private String nullOrNone(String input) {
        if (input.equalsIgnoreCase("None") || input.equalsIgnoreCase("null") || input.equalsIgnoreCase("")) {
            // show the "no data" text instead
            return context.getResources().getString(R.string.nodata);
        }
        return input;
    }

    /**
     * Replaces the static listener, which affects every instance of this adapter.
     */
    public void setOnItemClickListener(ClickListener clickListener) {
        ElementItemAdapterRecyclerView.clickListener = clickListener;
    }

}
