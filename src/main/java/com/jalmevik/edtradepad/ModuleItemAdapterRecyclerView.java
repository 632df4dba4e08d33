/*
 * Binds a list of ModuleItemWeb entries to RecyclerView cards. onBindViewHolder fills each card
 * with uppercase station, system, economy and distance. It shows the first module name with its
 * prefix and bracket stripped, then translated through Utils, and the weapon-mode text with mode
 * words translated. It ends with the time since the entry's modification. Each View_Holder finds
 * its views once and sets the custom typeface unless the simple-font setting is on. Taps and long
 * presses go to one ClickListener stored statically for all adapters. insert and remove change the
 * backing list and notify the view.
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

import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class ModuleItemAdapterRecyclerView extends RecyclerView.Adapter<ModuleItemAdapterRecyclerView.View_Holder>{
    private final ArrayList<ModuleItemWeb> list;
    private final Context context;
    /**
     * This field is static, so setOnItemClickListener on any adapter replaces the listener for all
     * of them. A listener must be set before a card is tapped, because the holder calls it without
     * a null check.
     */
    private static ClickListener clickListener;
    private final Utils utils;

    ModuleItemAdapterRecyclerView(Context context, ArrayList<ModuleItemWeb> list) {
        this.context = context;
        this.list = list;
        this.utils = new Utils(context);

    }

    @Override
    public View_Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listview_module_rowweb, parent, false);

        return new View_Holder(itemView);
    }

    @Override
    public void onBindViewHolder(View_Holder holder, int position) {

        ModuleItemWeb itemData = list.get(position);

        holder.cv.setTag(position);
        // The animation starts on every bind, so a row that scrolls back into view falls in again.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_animation_fall_down);
        holder.itemView.startAnimation(animation);

        String stationName = context.getResources().getString(R.string.atstation) + itemData.station.toUpperCase(Locale.ENGLISH);
        holder.station.setText(stationName);

        String systemName = itemData.system.toUpperCase(Locale.ENGLISH);
        holder.system.setText(systemName);

        String economyName = itemData.economy.toUpperCase(Locale.ENGLISH);
        holder.economy.setText(economyName);

        // The double is shown as String.valueOf writes it; for example 12.5 gives "12.5".
        String distance = context.getResources().getString(R.string.distance) + String.valueOf(itemData.distance).toUpperCase(Locale.ENGLISH) + context.getResources().getString(R.string.lyspace);
        holder.distance.setText(distance);

        String moduleName = itemData.moduleName.toUpperCase(Locale.ENGLISH);

        try {
            // Module names are comma separated; only the first one is shown.
            String[] modulesNameSplit = itemData.moduleNames.split(",");
            String firstList = modulesNameSplit[0];
            if (firstList.contains("(")) {
                    // For example "xx Frame Shift Drive (5A)" splits to "xx Frame Shift Drive "
                    // and then becomes "Frame Shift Drive ", keeping the trailing space. A text
                    // shorter than three characters throws and falls back to the uppercase name.
                    moduleName = firstList.split("\\(")[0].substring(3);  // Drop the bracketed part and the three-character prefix.
            } else {
                // An empty moduleNames splits to one empty string and keeps the uppercase
                // moduleName. This parsed name is not uppercased, unlike the fallback.
                if (firstList.length() > 0) {
                    moduleName = firstList.substring(3); // Drop the three-character prefix.
                }
            }


        } catch (Exception e) {
            // Fall back to the website name.
            moduleName = itemData.moduleName.toUpperCase(Locale.ENGLISH);
            e.printStackTrace();
        }

        holder.moduleName.setText(utils.getTranslatedSingleText(moduleName,R.array.modulegroupnamesEnglish,R.array.modulegroupnames));

        String digits = itemData.digits;
        String gimbal = "Gimbal";
        String fixed = "Fixed";
        String turret = "Turret";

        String translatedGimbal = utils.getTranslatedSingleText(gimbal,R.array.weaponmodesEnglish,R.array.weaponmodes);
        String translatedFixed = utils.getTranslatedSingleText(fixed,R.array.weaponmodesEnglish,R.array.weaponmodes);
        String translatedTurret = utils.getTranslatedSingleText(turret,R.array.weaponmodesEnglish,R.array.weaponmodes);

        // replaceAll treats the first argument as a regex and the second as a replacement, where $
        // and \ have special meaning. It runs before uppercasing, so it matches only the
        // capitalized words such as "Gimbal".
        digits = digits.replaceAll(gimbal, translatedGimbal);
        digits = digits.replaceAll(fixed, translatedFixed);
        digits = digits.replaceAll(turret, translatedTurret);

        // Strip a trailing separator.
        if(digits.endsWith(", ")){
            digits = digits.substring(0, digits.length()-2);
        }
        holder.digits.setText(digits.toUpperCase(Locale.ENGLISH));

        // datemodified is in seconds and is turned into milliseconds; a resolution of 1000 ms lets
        // the text go down to seconds.
        long date = itemData.datemodified * 1000;
        Date date1 = new Date(date);
        long now = System.currentTimeMillis();
        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
                date1.getTime(), now, 1000L);

        String last_updated = context.getResources().getString(R.string.last_updated_colon) + relativeDate.toString();
        holder.lastUpdated.setText(last_updated);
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
     * The position must be between 0 and the list size, or ArrayList.add throws before any
     * notification.
     */
    public void insert(int position, ModuleItemWeb data) {
        list.add(position, data);
        notifyItemInserted(position);
    }


    public void remove(ModuleItemWeb data) {
        // indexOf matches with equals, which ModuleItemWeb does not override, so it finds only
        // this same object. An object not in the list gives -1, and remove(-1) throws.
        int position = list.indexOf(data);
        list.remove(position);
        notifyItemRemoved(position);
    }

    interface ClickListener{
        void onItemClick(int position, View v);
        void onItemLongClick(int position, View v);
    }

    public void setOnItemClickListener(ClickListener clickListener){
        ModuleItemAdapterRecyclerView.clickListener = clickListener;
    }

    class View_Holder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{

        final CardView cv;
        final TextView station;
        final TextView system;
        final TextView economy;
        final TextView distance;
        final TextView moduleName;
        final TextView tvSystem;
        final TextView tvEconomy;
        final TextView tvSellingModules;
        final TextView digits;
        final TextView lastUpdated;

        /**
         * Views are found once per holder and reused across binds. The typeface setting is read
         * here, so a change reaches only holders created later.
         */
        View_Holder(View itemView) {
            super(itemView);

            cv = itemView.findViewById(R.id.cardView);
            cv.setOnClickListener(this);
            cv.setOnLongClickListener(this);

            station = itemView.findViewById(R.id.textViewStation);
            system = itemView.findViewById(R.id.textViewSystem);
            economy = itemView.findViewById(R.id.textViewEconomy);
            distance = itemView.findViewById(R.id.textViewDistance);
            moduleName = itemView.findViewById(R.id.textViewSellingModules);

            tvSystem = itemView.findViewById(R.id.tvSystem);
            tvEconomy = itemView.findViewById(R.id.tvEconomy);
            tvSellingModules = itemView.findViewById(R.id.tvSellingModules);
            digits = itemView.findViewById(R.id.textViewDigits);
            lastUpdated = itemView.findViewById(R.id.textViewLastUpdated);

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            if(!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {

                Typeface typeface = utils.getTypeface();
                // Only the station name is bold.
                station.setTypeface(typeface, Typeface.BOLD);
                system.setTypeface(typeface);
                economy.setTypeface(typeface);
                distance.setTypeface(typeface);
                moduleName.setTypeface(typeface);
                tvSystem.setTypeface(typeface);
                tvEconomy.setTypeface(typeface);
                tvSellingModules.setTypeface(typeface);
                digits.setTypeface(typeface);
                lastUpdated.setTypeface(typeface);
            }

        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION (-1) when the item was removed and the
            // layout has not yet updated.
            clickListener.onItemClick(getBindingAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getBindingAdapterPosition(), v);
            // Returning false leaves the long press unconsumed, so the card's click also fires
            // when the finger lifts.
            return false;
        }
    }
}
