/*
 * Fragment that builds the app's welcome screen from stored preferences and shows the server's
 * last-update status. On a first run, marked by the "firstTimeRun" flag being absent or true, it
 * shows only a status line and resets "countOfEntries". Otherwise it hides the image card, greets
 * the commander by the stored name and fills a list of route rows read from numbered preference
 * keys. Both branches start the server date and status requests once per instance.
 * updateTextViewDate takes the date result, writes it to the matching status view, clears the
 * first-run flag and caches the text in "lastUpdatedText" for later view rebuilds.
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.Locale;

public class WelcomeWeb extends Fragment {
    /**
     * Bundle keys under which newInstance stores its two arguments and onCreateView reads them
     * back.
     */
    private static final String ARG_ITEMID = "itemId";
    private static final String ARG_SEARCHNOTES = "searchNotes";
    /**
     * Tag passed as the third argument to both server request objects created in onCreateView.
     */
    public static final String TAG_WELCOME = "Welcome";

    /**
     * Defaults hold when the fragment was created without arguments.
     */
    private int itemId = 0;
    private boolean searchNotes = false;

    /**
     * Assigned in onCreateView; updateTextViewDate reads it, so that method depends on the view
     * having been created first.
     */
    private SharedPreferences prefs;

    /**
     * Both status views are kept as fields because updateTextViewDate writes to them after
     * onCreateView has returned.
     */
    private TextView textViewWelcome3;
    private TextView textViewWelcomeHide;

    private Utils utils;

    /**
     * Instance flag that limits the server requests to the first view build of this fragment
     * instance; later rebuilds show the cached "lastUpdatedText" instead.
     */
    private boolean gotDate = false;

    public WelcomeWeb() {
        // Required empty public constructor
    }

    /**
     * Packs the arguments into a Bundle rather than fields, so they survive when the framework
     * re-creates the fragment through the empty constructor.
     */
    public static WelcomeWeb newInstance(int param1, boolean param2) {
        WelcomeWeb fragment = new WelcomeWeb();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEMID, param1);
        args.putBoolean(ARG_SEARCHNOTES, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without this, onCreateOptionsMenu is never invoked and the title reset there would not
        // happen.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_web, container, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        if(getActivity() != null)
            utils = new Utils(getActivity(), getContext(), getActivity().getSupportFragmentManager());

        Typeface normalFont;
        normalFont = utils.getTypeface();

        if (getArguments() != null){
            itemId = getArguments().getInt(ARG_ITEMID);
            searchNotes = getArguments().getBoolean(ARG_SEARCHNOTES);
        }

        setTitle(getResources().getString(R.string.app_namecaps));

        if(getActionBar() != null){
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayShowCustomEnabled(false);
        }

        // Hidden by default; only the returning-user branch makes the route list visible again.
        final LinearLayout linearLayoutTop5Boxes = view.findViewById(R.id.llTop5Boxes);
        linearLayoutTop5Boxes.setVisibility(View.GONE);

        TextView textViewTitleWelcome = view.findViewById(R.id.textViewTitleWelcome);
        TextView textViewWelcome1 = view.findViewById(R.id.textViewWelcome1);
        TextView textViewWelcome2 = view.findViewById(R.id.textViewWelcome2);
        textViewWelcome3 = view.findViewById(R.id.textViewWelcome3);
        TextView textViewWelcome4 = view.findViewById(R.id.textViewWelcome4);
        textViewWelcomeHide = view.findViewById(R.id.textViewWelcomeHide);

        // A missing key reads as true, so a fresh install takes the first-run branch until
        // updateTextViewDate stores false.
        if (prefs.getBoolean("firstTimeRun", true)) {
            String text = getResources().getString(R.string.serverlastupdated);

            textViewWelcomeHide.setVisibility(View.VISIBLE);
            textViewWelcomeHide.setText(text);

            // Stores a zero count on the first run.
            prefs.edit().putInt("countOfEntries", 0).apply();

            // Fires both requests only once per instance; a rebuilt view of the same instance
            // skips to the else branch.
            if(!gotDate) {
                // Get date data last pulled/updated
                new GetServerDateLastUpdated(getActivity(), getContext(), TAG_WELCOME).getDateLastUpdate();
                new GetServerStatus(getActivity(), getContext(), TAG_WELCOME).getServerStatus();

                gotDate = true;
            }
            else{
                // Reuses the text cached by updateTextViewDate, falling back to the bare label if
                // nothing has been cached yet.
                textViewWelcomeHide.setText(prefs.getString("lastUpdatedText", getResources().getString(R.string.serverlastupdated)));
            }
        }
        else {
            // Returning user: the image card is removed and the route boxes take its place.
            CardView cardViewImage = view.findViewById(R.id.cardViewImage);
            cardViewImage.setVisibility(View.GONE);

            linearLayoutTop5Boxes.setVisibility(View.VISIBLE);

            textViewWelcomeHide.setVisibility(View.GONE);
            // Placeholder label until the date result arrives or the cached text replaces it just
            // below.
            textViewWelcome3.setText(getResources().getString(R.string.serverlastupdated));

            if(!gotDate) {
                // Get date data last pulled/updated
                new GetServerDateLastUpdated(getActivity(), getContext(), TAG_WELCOME).getDateLastUpdate();
                new GetServerStatus(getActivity(), getContext(), TAG_WELCOME).getServerStatus();

                gotDate = true;
            }
            else {
                textViewWelcome3.setText(prefs.getString("lastUpdatedText", getResources().getString(R.string.serverlastupdated)));
            }

            textViewWelcome1.setText(getResources().getString(R.string.welcomeback));
            // Name comes from the settings key supplied by utils, with a default resource string
            // when no name has been saved.
            String welcomeCmdr = getResources().getString(R.string.welcomecommander) + prefs.getString(utils.getTAG_PREFSSETTINGSCMDRNAME(), getResources().getString(R.string.jameson));

            if(getContext() != null)
                textViewWelcome2.setTextColor(ContextCompat.getColor(getContext(), R.color.color_orange));
            textViewWelcome2.setText(welcomeCmdr);

            // getDimension already returns pixels, so the size is set in PX units to avoid scaling
            // it a second time.
            textViewWelcome3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize18sp));
            textViewWelcome3.setTextColor(Color.WHITE);

            textViewWelcome4.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize18sp));
            textViewWelcome4.setTextColor(ContextCompat.getColor(getContext(), R.color.color_orange));
            textViewWelcome4.setText(getResources().getString(R.string.top5routes));

            // Get number of routes
            int numRoutes = prefs.getInt("numberOfRoutes", 0);

            // Inflate top 5 routes
            linearLayoutTop5Boxes.removeAllViews();

            // Fallback shown for any route field whose preference key is missing.
            String notCalculated = getResources().getString(R.string.notcalculatedyet);

            // With no stored routes, a single centered message replaces the list.
            if(numRoutes == 0) {
                TextView textViewNoRoutesCalculated = new TextView(getActivity());
                textViewNoRoutesCalculated.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize14sp));
                textViewNoRoutesCalculated.setGravity(Gravity.CENTER_HORIZONTAL);
                textViewNoRoutesCalculated.setTextColor(ContextCompat.getColor(getContext(), R.color.color_white));
                textViewNoRoutesCalculated.setText(getResources().getString(R.string.noroutescalculated));

                if(!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                    textViewNoRoutesCalculated.setTypeface(normalFont, Typeface.BOLD);
                }

                // Allow to wrap content and wrap in screen for Centered TextView
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                textViewNoRoutesCalculated.setLayoutParams(params);

                linearLayoutTop5Boxes.addView(textViewNoRoutesCalculated);
            }
            else {
                // Row keys use a 1-based suffix: index 0 reads "commodity1", "from1", "to1",
                // "distance1" and "profit1". The loop runs numRoutes times with no further bound.
                for (int index = 0; index < numRoutes; index++) {
                    // Inflated with attachToRoot false so the parent's layout params apply; the
                    // row is added explicitly at the end of each pass.
                    View itemView = inflater.inflate(R.layout.listview_welcome_row, linearLayoutTop5Boxes, false);

                    TextView textViewNumber = itemView.findViewById(R.id.tvNumber);
                    textViewNumber.setText(String.valueOf(index+1)); // Index + 1

                    TextView textViewCommodity = itemView.findViewById(R.id.textViewCommodity);
                    textViewCommodity.setText(prefs.getString("commodity" + String.valueOf(index+1), notCalculated));

                    TextView tvFrom = itemView.findViewById(R.id.textViewFrom);
                    // Station names and values are kept to one line and cut with an ellipsis so
                    // long text cannot stretch a row.
                    tvFrom.setSingleLine(true);
                    tvFrom.setEllipsize(TextUtils.TruncateAt.END);
                    tvFrom.setText(prefs.getString("from"+ String.valueOf(index+1), notCalculated));

                    TextView tvTo = itemView.findViewById(R.id.textViewTo);
                    tvTo.setSingleLine(true);
                    tvTo.setEllipsize(TextUtils.TruncateAt.END);
                    tvTo.setText(prefs.getString("to"+ String.valueOf(index+1), notCalculated));

                    TextView tvFromLabel = itemView.findViewById(R.id.tvFrom);
                    TextView tvToLabel = itemView.findViewById(R.id.tvTo);

                    TextView tvDistance = itemView.findViewById(R.id.tvDistance);
                    TextView tvProfit = itemView.findViewById(R.id.tvProfit);

                    TextView textViewDistance = itemView.findViewById(R.id.textViewDistance);
                    textViewDistance.setSingleLine(true);
                    textViewDistance.setEllipsize(TextUtils.TruncateAt.END);
                    textViewDistance.setText(prefs.getString("distance"+ String.valueOf(index+1), notCalculated));

                    TextView textViewProfit = itemView.findViewById(R.id.textViewProfit);
                    textViewProfit.setSingleLine(true);
                    textViewProfit.setTextColor(Color.GREEN);
                    textViewProfit.setEllipsize(TextUtils.TruncateAt.END);
                    textViewProfit.setText(prefs.getString("profit"+ String.valueOf(index+1), notCalculated));

                    // Set font
                    if(!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
                        textViewNumber.setTypeface(normalFont, Typeface.BOLD);
                        textViewCommodity.setTypeface(normalFont, Typeface.BOLD);
                        tvFromLabel.setTypeface(normalFont);
                        tvFrom.setTypeface(normalFont);
                        tvToLabel.setTypeface(normalFont);
                        tvTo.setTypeface(normalFont);
                        tvProfit.setTypeface(normalFont);
                        textViewProfit.setTypeface(normalFont);
                        tvDistance.setTypeface(normalFont);
                        textViewDistance.setTypeface(normalFont);
                    }

                    linearLayoutTop5Boxes.addView(itemView);
                }
            }
        }

        // Set font
        if(!prefs.getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false)) {
            textViewTitleWelcome.setTypeface(normalFont, Typeface.BOLD);
            textViewWelcome1.setTypeface(normalFont, Typeface.BOLD);
            textViewWelcome2.setTypeface(normalFont, Typeface.BOLD);
            textViewWelcome3.setTypeface(normalFont, Typeface.BOLD);
            textViewWelcome4.setTypeface(normalFont, Typeface.BOLD);
            textViewWelcomeHide.setTypeface(normalFont, Typeface.BOLD);
        }

        return view;
    }

    /**
     * Returns null while the fragment is detached; every caller checks for null before using the
     * result.
     */
    private ActionBar getActionBar(){
        if(getActivity() != null) {
            AppCompatActivity activity = ((AppCompatActivity) getActivity());
            return activity.getSupportActionBar();
        }

        return null;
    }

    /**
     * Builds the label plus the result; for example a result of "12:00" yields the label followed
     * by "12:00". A null result or the literal text "null" gets the server-down string appended
     * instead.
     */
    public void updateTextViewDate(String result){ // Date last pulled/updated
        String rt = getResources().getString(R.string.serverlastupdated) + result;

        if (result == null || result.equals("null"))
            rt = getResources().getString(R.string.serverlastupdated) + getResources().getString(R.string.serverdown);

        // Any exception, such as the fields still being null when this runs before onCreateView,
        // is printed and swallowed.
        try{
            // On a first run the result goes to the hidden-status view and the flag is cleared, so
            // the next view build takes the returning-user branch.
            if (prefs.getBoolean("firstTimeRun", true)) {
                textViewWelcomeHide.setText(rt);

                prefs.edit().putBoolean("firstTimeRun", false).apply();
            } else {
                textViewWelcome3.setText(rt);
            }

            // Cached so a rebuilt view can show the last result without sending the requests
            // again.
            prefs.edit().putString("lastUpdatedText", rt).apply();
        }
        catch (Exception e){ e.printStackTrace(); }
    }



    private void setTitle(String title){
        String fontPath = "fonts/Eurostile-Normal.ttf";
        // Uppercasing with Locale.ENGLISH keeps the result the same on every device locale, for
        // example where "i" would otherwise map to a dotted capital.
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        // The span covers the whole string, from 0 to its length, so the font applies to the
        // entire title.
        s.setSpan(new TypefaceSpan(getActivity(), fontPath), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        if(getActionBar() != null)
            getActionBar().setTitle(s);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Clears any existing menu items and sets the title again, so the title is restored each
        // time the options menu is rebuilt.
        menu.clear();

        setTitle(getResources().getString(R.string.app_namecaps));

        super.onCreateOptionsMenu(menu, inflater);
    }
}
