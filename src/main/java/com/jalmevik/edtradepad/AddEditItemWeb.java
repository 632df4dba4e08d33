/*
 * Builds an editable price sheet for one station and writes it back to the local database.
 * onCreateView reads the system and station from the arguments and looks for a stored entry with
 * the same names. It fills the sheet from that entry's JSON columns, or else asks the server and
 * fills it from the reply; both paths meet in showMarket, which builds the rows and records names,
 * categories and fields in three parallel lists. A shared TextWatcher marks the sheet edited,
 * except while populatingItem is set during filling, and the save action runs saveItem only after
 * such an edit.
 */
package com.jalmevik.edtradepad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the market prices of one station: every commodity, grouped by category, with its sell
 * and buy price, demand and supply. The station's own entry in the local store is shown when there
 * is one, else its market from the server; saving keeps the edited market in the local store.
 */
public class AddEditItemWeb extends Fragment {

    /**
     * Passed to HttpUtil as its tag.
     */
    public static final String TAG = "AddEditItem_Edit";
    private static final String ARG_ITEMID = "itemId";
    private static final String ARG_SYSTEMNAME = "systemName";
    private static final String ARG_STATIONNAME = "stationName";
    private static final String ARG_EDITING = "editing";
    /**
     * True while the screen fills the fields itself, so that filling does not count as an edit.
     */
    static boolean populatingItem = false;
    /**
     * Set by the watcher on a user change and cleared after a save or by setBooleansToFalse; the
     * save action writes to the database only while it is true.
     */
    private boolean itemEdited = false;
    private String systemName, stationName;
    private Utils utils;
    private Typeface tf;
    private boolean simpleFont;
    /**
     * The matching local entry, or null until the first save adds one; whether it is set decides
     * between update and add in saveItem.
     */
    private DBItems storedItem;
    private LinearLayout linearLayoutOuter;
    private TextView textViewEconomy;
    /**
     * Commodity and category names in display order, kept in step with rows so that index i in all
     * three lists is the same commodity.
     */
    private final List<String> commodityNames = new ArrayList<>();
    private final List<String> categoryNames = new ArrayList<>();
    /** Per commodity, in the order of commodityNames: sell, buy, demand and supply fields. */
    private final List<EditText[]> rows = new ArrayList<>();

    public static AddEditItemWeb newInstance(int itemId, String systemName, String stationName, boolean editing) {
        AddEditItemWeb fragment = new AddEditItemWeb();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEMID, itemId);
        args.putString(ARG_SYSTEMNAME, systemName);
        args.putString(ARG_STATIONNAME, stationName);
        args.putBoolean(ARG_EDITING, editing);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Without this the activity does not call onCreateOptionsMenu, and the save action does
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The market layout of the station screen, filled with fields instead of plain text.
        View view = inflater.inflate(R.layout.fragment_stationinfo_commodities, container, false);
        // Both names must be given: the toUpperCase calls below run on them whether or not
        // arguments were found.
        if (getArguments() != null) {
            systemName = getArguments().getString(ARG_SYSTEMNAME);
            stationName = getArguments().getString(ARG_STATIONNAME);
        }
        utils = new Utils(requireActivity(), getContext(), requireActivity().getSupportFragmentManager());
        tf = utils.getTypeface();
        // When the simple-font setting is on, the custom typeface is left off every label and
        // field built below.
        simpleFont = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(utils.getTAG_PREFSSETTINGSUSESIMPLEFONT(), false);
        setTitle(getResources().getString(R.string.naveditprices));

        ((TextView) view.findViewById(R.id.textViewStationName)).setText(stationName.toUpperCase(Locale.ENGLISH));
        ((TextView) view.findViewById(R.id.textViewSystemName)).setText(systemName.toUpperCase(Locale.ENGLISH));
        textViewEconomy = view.findViewById(R.id.textViewEconomy);
        view.findViewById(R.id.tvLastUpdated).setVisibility(View.GONE);
        view.findViewById(R.id.textViewLastUpdated).setVisibility(View.GONE);
        linearLayoutOuter = view.findViewById(R.id.linearLayoutOuter);
        // Any children the layout already holds are removed, so the rows built by showMarket are
        // its only content.
        linearLayoutOuter.removeAllViews();

        // Compares names ignoring case; the loop does not stop at a match, so with several matches
        // the last one wins.
        for (DBItems item : new MySQLiteHelper(getContext()).getAllItems()) {
            if (item.getSystemName().equalsIgnoreCase(systemName) && item.getStationName().equalsIgnoreCase(stationName)) {
                storedItem = item;
            }
        }
        try {
            // The stored columns are JSON array texts; a text that does not parse lands in the
            // catch and shows the error dialog.
            if (storedItem != null) {
                showMarket(new JSONArray(storedItem.getCommodityNames()), new JSONArray(storedItem.getCategoryNames()),
                        new JSONArray(storedItem.getSellPrice()), new JSONArray(storedItem.getBuyPrice()),
                        new JSONArray(storedItem.getDemandArray()), new JSONArray(storedItem.getSupplyArray()), storedItem.getEconomy());
            } else {
                // The reply arrives later, so onCreateView returns with an empty sheet that the
                // callback fills.
                getMarketFromServer();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            utils.doDialogBuilderError(getResources().getString(R.string.errortitle), getResources().getString(R.string.errormessage), true, null);
        }
        return view;
    }

    /**
     * The station's market as the server has it; a failure shows the error dialog and goes
     * back.
     */
    private void getMarketFromServer() {
        // Both names are percent-encoded, so a space or an ampersand in a name cannot break the
        // query.
        String url = "https://tradeserver.example/queries/get-station-info.php?systemname=" + Uri.encode(systemName)
                + "&stationname=" + Uri.encode(stationName);
        Activity activity = requireActivity();
        new HttpUtil(activity, TAG).get(url, new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                activity.runOnUiThread(() -> {
                    // The reply may come after the user has left; getResources and the views need
                    // an attached fragment, so the reply is dropped then.
                    if (!isAdded()) return;
                    try {
                        // Each field is a parallel array indexed like commodity_name. The
                        // economies text loses its square brackets and gains a space after each
                        // comma, so [Agri,Industrial] becomes Agri, Industrial.
                        JSONObject export = new JSONObject(result).getJSONObject("export");
                        showMarket(export.getJSONArray("commodity_name"), export.getJSONArray("category_name"),
                                export.getJSONArray("sell_price"), export.getJSONArray("buy_price"),
                                export.getJSONArray("demand"), export.getJSONArray("supply"),
                                export.getString("economies").replace("[", "").replace("]", "").replace(",", ", "));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        utils.doDialogBuilderError(getResources().getString(R.string.errortitle), getResources().getString(R.string.errormessage), true, null);
                    }
                });
            }

            @Override
            public void onFailure() {
                activity.runOnUiThread(() -> {
                    // The same attachment check guards the dialog, which needs resources.
                    if (isAdded()) {
                        utils.doDialogBuilderError(getResources().getString(R.string.cannotconnecttitle), getResources().getString(R.string.cannotconnectmessage), true, null);
                    }
                });
            }
        });
    }

    /**
     * One block per commodity category, in the order of the category list: its name, the column
     * headers, then one row of fields per commodity.
     */
    private void showMarket(JSONArray names, JSONArray categories, JSONArray sell, JSONArray buy, JSONArray demand,
                            JSONArray supply, String economy) throws JSONException {
        // Raised for the whole fill so the watcher does not take setText as an edit; it is lowered
        // only at the end, after every field is set.
        populatingItem = true;
        // A view made again, on coming back to the screen, starts the lists anew.
        commodityNames.clear();
        categoryNames.clear();
        rows.clear();
        textViewEconomy.setText(utils.getTranslatedEconomy(economy));
        // The English and local category arrays are read by the same index: the English one is
        // matched against the data, the local one gives the header text.
        List<String> categoryTypesEnglish = Arrays.asList(getResources().getStringArray(R.array.commodityTypesEnglish));
        String[] categoryTypes = getResources().getStringArray(R.array.commodityTypes);
        LayoutInflater inflater = getLayoutInflater();
        // The outer loop runs over categories and the inner over all commodities, so rows come out
        // grouped by category in the order of the category array, each group keeping input order.
        // Example: with categories [Chemicals, Metals] and input Gold (Metals), Water (Chemicals),
        // the sheet shows Water under Chemicals, then Gold under Metals.
        for (int category = 0; category < categoryTypes.length; category++) {
            boolean headerShown = false;
            for (int i = 0; i < names.length(); i++) {
                // A commodity whose category is not in the English list gets index -1, never
                // matches, and is neither shown nor saved.
                if (categoryTypesEnglish.indexOf(categories.getString(i)) != category) continue;
                // A header is drawn only for a category with at least one commodity.
                if (!headerShown) {
                    addCategoryHeader(inflater, categoryTypes[category]);
                    headerShown = true;
                }
                View rowItem = inflater.inflate(R.layout.addentrytemplate_item, linearLayoutOuter, false);
                TextView textViewName = rowItem.findViewById(R.id.textViewCommodityName);
                textViewName.setText(utils.getTranslatedSingleText(names.getString(i), R.array.commoditiesListNewEnglish, R.array.commoditiesListNew));
                // The field order sell, buy, demand, supply must match the values array here and
                // the column order in saveItem.
                EditText[] fields = {rowItem.findViewById(R.id.editTextSell), rowItem.findViewById(R.id.editTextBuy),
                        rowItem.findViewById(R.id.editTextDemand), rowItem.findViewById(R.id.editTextSupply)};
                JSONArray[] values = {sell, buy, demand, supply};
                for (int field = 0; field < fields.length; field++) {
                    // Every value array must be at least as long as names; a shorter one makes
                    // getString throw JSONException.
                    fields[field].setText(values[field].getString(i));
                    // One shared watcher serves every field, since it only needs to know that
                    // something changed.
                    fields[field].addTextChangedListener(editWatcher);
                    if (!simpleFont) fields[field].setTypeface(tf);
                }
                if (!simpleFont) textViewName.setTypeface(tf);
                // Added in the same step as rows, which keeps the three lists aligned by index.
                commodityNames.add(names.getString(i));
                categoryNames.add(categories.getString(i));
                rows.add(fields);
                linearLayoutOuter.addView(rowItem);
            }
        }
        populatingItem = false;
    }

    private void addCategoryHeader(LayoutInflater inflater, String category) {
        TextView textViewCategory = new TextView(getContext());
        textViewCategory.setText(category.toUpperCase(Locale.ENGLISH));
        // getDimension returns pixels, hence the pixel unit, so the size keeps the scaling of the
        // dimension resource.
        textViewCategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize14sp));
        textViewCategory.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_black));
        textViewCategory.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.color_orange));
        int padding = getResources().getDimensionPixelSize(R.dimen.d5dp);
        textViewCategory.setPadding(padding, padding, padding, padding);
        if (!simpleFont) textViewCategory.setTypeface(tf);
        linearLayoutOuter.addView(textViewCategory);
        linearLayoutOuter.addView(inflater.inflate(R.layout.addentrytemplate_headers, linearLayoutOuter, false));
    }

    private final TextWatcher editWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Changes made during showMarket are ignored; any later change, even one typed back to
            // the old value, marks the sheet edited.
            if (!populatingItem) {
                itemEdited = true;
            }
        }
    };

    /**
     * Keeps the shown market as the station's entry in the local store, adding the entry the
     * first time.
     */
    private void saveItem() {
        // Rebuilds the four columns sell, buy, demand and supply from the fields in row order;
        // each text is trimmed but not checked to be a number.
        JSONArray[] columns = {new JSONArray(), new JSONArray(), new JSONArray(), new JSONArray()};
        for (EditText[] fields : rows) {
            for (int field = 0; field < fields.length; field++) {
                columns[field].put(fields[field].getText().toString().trim());
            }
        }
        MySQLiteHelper db = new MySQLiteHelper(getContext());
        // Reusing storedItem keeps its database identity, so an existing entry is updated rather
        // than added again.
        DBItems item = storedItem != null ? storedItem : new DBItems();
        long now = System.currentTimeMillis();
        item.setDateModified(now);
        item.setSystemName(systemName);
        item.setStationName(stationName);
        // The economy saved is the text on screen, as returned by getTranslatedEconomy.
        item.setEconomy(textViewEconomy.getText().toString());
        // Names and categories are written in display order, the same order as the value columns.
        item.setCommodity_names(new JSONArray(commodityNames).toString());
        item.setCategory_names(new JSONArray(categoryNames).toString());
        item.setSellPrice(columns[0].toString());
        item.setBuyPrice(columns[1].toString());
        item.setDemandArray(columns[2].toString());
        item.setSupplyArray(columns[3].toString());
        // dateModified keeps milliseconds while market_updated_at takes whole seconds: 5,250 ms
        // becomes 5.
        item.setMarket_updated_at(now / 1000);
        if (storedItem == null) {
            item.setDateCreated(now);
            db.addItem(item);
            // Remembered so that a second save in the same visit updates the entry just added.
            storedItem = item;
        } else {
            db.updateItem(item);
        }
    }

    /**
     * Forgets unsaved edits and any filling in progress; back leaves the screen without saving.
     */
    void setBooleansToFalse() {
        // With itemEdited cleared, a later save press writes nothing until the user edits again.
        itemEdited = false;
        populatingItem = false;
    }

    private ActionBar getActionBar() {
        return getActivity() != null ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    private void setTitle(String title) {
        SpannableString s = new SpannableString(title.toUpperCase(Locale.ENGLISH));
        s.setSpan(new TypefaceSpan(getActivity(), "fonts/Eurostile-Normal.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // getActionBar returns null when the fragment has no activity; the title is then skipped.
        if (getActionBar() != null) {
            getActionBar().setTitle(s);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears items left by the previous screen so only the save action shows, and sets the
        // title again.
        menu.clear();
        setTitle(getResources().getString(R.string.naveditprices));
        inflater.inflate(R.menu.menu_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.save_item) {
            utils.hideKeyboard(getView());
            // Only edits are kept: a market that was not changed stays the server's.
            if (itemEdited) {
                saveItem();
                itemEdited = false;
            }
            // The confirmation appears whether or not anything was written.
            utils.showSnackBar(getResources().getString(R.string.itemsaved), getResources().getString(R.string.ok), getView());
            return true;
        }
        // Returning false leaves every other item to the activity and other fragments.
        return false;
    }
}
