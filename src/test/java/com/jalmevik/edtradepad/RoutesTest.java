/*
 * Covers trade routes from Halley Port in Azura: ordering, the kept search history, totals under a
 * credit limit, commodity exclusion, pinning to Welcome and the 500-entry history cap.
 * routesFromHalleyPort and waitForRoutes are package-level helpers that SavedRoutesTest and
 * SearchHistoryTest reuse. Settings such as cargo capacity are written to default preferences
 * before the search that reads them.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Trade routes: the list, the credit limit, the filters, pinning and the search history. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    /** Fills the route form with Halley Port in Azura and submits it; returns the route list. */
    static RecyclerView routesFromHalleyPort(MainActivity activity, int drawerPosition) {
        // drawerPosition lets callers choose the form; every caller in these tests passes 5.
        Submit_CalculateRoutes form = AppDriver.open(activity, drawerPosition);
        AppDriver.typeAndPick(form.requireView().findViewById(R.id.actvOriginSystem), "AZ", "AZURA");
        AppDriver.typeAndPick(form.requireView().findViewById(R.id.actvOriginStation), "", "HALLEY PORT");
        AppDriver.tapMenu(activity, R.id.save_item);
        // Returns the list only once it has rows, so callers can read rows right away.
        return waitForRoutes(activity);
    }

    static RecyclerView waitForRoutes(MainActivity activity) {
        RecyclerView list = AppDriver.shown(activity).requireView().findViewById(android.R.id.list);
        // Waits for a non-empty list, so a search with no routes would never satisfy this wait.
        AppDriver.idleUntil("routes", () -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void routesAreListedBestFirstAndTheSearchIsKept() {
        MainActivity activity = AppDriver.start();
        RecyclerView list = routesFromHalleyPort(activity, 5);

        // Brevia Landing buys polymers too, but it is planetary, which the form leaves out.
        assertEquals(Arrays.asList("GOLD", "POLYMERS"), AppDriver.rows(list, R.id.textViewCommodity));
        assertEquals(Arrays.asList("VANTAGE ORBITAL", "VANTAGE ORBITAL"), AppDriver.rows(list, R.id.textViewTo));
        // Gold pays 900 CR/t and polymers 230, so the better route comes first.
        assertEquals(Arrays.asList("900 CR/t", "230 CR/t"), AppDriver.rows(list, R.id.textViewEstProfit));
        // A search also writes one history entry, keyed by the origin station.
        List<DBItemsNotes> history = new MySQLiteHelperNotes(activity).getAllItems("searchhistory");
        assertEquals(1, history.size());
        assertEquals("HALLEY PORT", history.get(0).getStationName());

        // Back from a route's station info, the kept routes show without the loading indicator.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performClick();
        // Tapping a route opens the station info pager; back must return to the kept list.
        AppDriver.idleUntil("the station info", () -> AppDriver.shown(activity) instanceof Fragment_ViewPager);
        activity.onBackPressed();
        // The indicator being gone shows that the routes were restored, not loaded again.
        assertEquals(View.GONE, AppDriver.shown(activity).requireView().findViewById(R.id.aviProgressIndicator).getVisibility());
    }

    @Test
    public void theCreditLimitGivesTotalsCappedByCargoAndSupply() {
        MainActivity activity = AppDriver.start();
        // A 4,000-ton cargo capacity is stored before the search so it caps the totals below.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("crcargocapacity", 4000).apply();
        RecyclerView list = routesFromHalleyPort(activity, 5);

        // Tapping the credit limit text opens a dialog with one input field.
        AppDriver.shown(activity).requireView().findViewById(R.id.textViewCRCreditLimit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's field is found by walking its view tree for the first EditText.
        EditText limit = findEditText(dialog.getWindow().getDecorView());
        limit.setText("1000000");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Waits until some total contains "=", the form used once a credit limit applies.
        AppDriver.idleUntil("totals", () -> AppDriver.rows(list, R.id.textViewEstProfit).stream().anyMatch(total -> total.contains("=")));

        // 1,000,000 CR buy 111 tons of gold at 9,000; polymers at 100 would be 10,000 tons, the
        // cargo holds 4,000 and Halley Port has 3,000. The best total comes first.
        assertEquals(Arrays.asList("3000x230 CR = 690,000 CR", "111x900 CR = 99,900 CR"), AppDriver.rows(list, R.id.textViewEstProfit));
    }

    /**
     * Depth-first search in child order that returns the first EditText, or null when the tree has
     * none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void excludingACommodityDropsItsRoutes() {
        MainActivity activity = AppDriver.start();
        Submit_CalculateRoutes form = AppDriver.open(activity, 5);
        String[] filter = activity.getResources().getStringArray(R.array.commoditiesListForFilter);
        // Gold is ticked at its index in the same array that supplies the exclusion filter's
        // entries.
        AppDriver.tick(form.requireView().findViewById(R.id.spinnerExcludeCommodity), Arrays.asList(filter).indexOf("Gold"));
        // The form is opened again here, and the exclusion ticked above still applies to this
        // search.
        RecyclerView list = routesFromHalleyPort(activity, 5);

        assertEquals(Arrays.asList("POLYMERS"), AppDriver.rows(list, R.id.textViewCommodity));
    }

    @Test
    public void aLongPressPinsTheRouteToWelcome() {
        MainActivity activity = AppDriver.start();
        RecyclerView list = routesFromHalleyPort(activity, 5);

        // Reading the rows first means the list is laid out before the view holder at position 1
        // is looked up.
        AppDriver.rows(list, R.id.textViewCommodity);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardView).performLongClick();
        AppDriver.idle();
        // The pin menu opens over the list; its second item pins into slot 2.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking the second menu item pins the polymers route into slot 2.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        AppDriver.idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("POLYMERS", prefs.getString("commodity2", ""));
        assertEquals("VANTAGE ORBITAL (in BREVIA)", prefs.getString("to2", ""));
        // The pinned flag is set along with the slot's commodity and destination.
        assertTrue(prefs.getBoolean("pinned", false));
        // The search filled two slots; pinning into the second adds no row to Welcome.
        assertEquals(2, prefs.getInt("numberOfRoutes", 0));
    }

    @Test
    public void theSearchHistoryKeepsAtMost500Searches() {
        MainActivity activity = AppDriver.start();
        MySQLiteHelperNotes notes = new MySQLiteHelperNotes(activity);
        // Fills the history with exactly 500 entries, SYSTEM 0 being the first added.
        for (int i = 0; i < 500; i++) {
            DBItemsNotes search = new DBItemsNotes();
            search.setSystemName("SYSTEM " + i);
            search.setStationName("STATION " + i);
            search.setNotes("||");
            notes.addItem(search, "searchhistory");
        }
        // One more search would make 501 entries.
        routesFromHalleyPort(activity, 5);

        List<DBItemsNotes> history = new MySQLiteHelperNotes(activity).getAllItems("searchhistory");
        assertEquals(500, history.size());
        // The first entry added, SYSTEM 0, is dropped, and the new Halley Port search is kept.
        assertFalse(history.stream().anyMatch(h -> h.getSystemName().equals("SYSTEM 0")));
        assertTrue(history.stream().anyMatch(h -> h.getStationName().equals("HALLEY PORT")));
    }
}
