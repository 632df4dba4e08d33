/*
 * Covers the search history screen at drawer position 10: one entry comes from a real route search
 * and one is added straight to the database with a target system and commodity. The test filters
 * the list, copies a station name through the long-press menu, reruns a search into the route
 * form, then clears the filter and deletes an entry. longPressItem fakes the context menu item,
 * since a real long press is not used.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Search history: listed, filtered, a search run again, names copied and an entry deleted. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    /** The long-press menu's item for the row at position. */
    private static RoboMenuItem longPressItem(int id, int position) {
        // Overrides getMenuInfo so the fragment sees the given row position, as if that row had
        // been long-pressed.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void pastSearchesAreListedFilteredRerunCopiedAndDeleted() {
        MainActivity activity = AppDriver.start();
        // The real search adds the Halley Port entry, which has no target or commodity.
        RoutesTest.routesFromHalleyPort(activity, 5);
        DBItemsNotes older = new DBItemsNotes();
        older.setSystemName("BREVIA");
        older.setStationName("VANTAGE ORBITAL");
        // The notes field holds the target system and commodity, separated by two bars, as the
        // listed text and the filled form below show.
        older.setNotes("AZURA||GOLD");
        new MySQLiteHelperNotes(activity).addItem(older, "searchhistory");

        SearchNotesWeb history = AppDriver.open(activity, 10);
        ListView list = history.requireView().findViewById(android.R.id.list);
        AppDriver.idleUntil("the history", () -> list.getAdapter().getCount() == 2);
        // An entry with a target lists as "TO (in AZURA System)" with the commodity in brackets;
        // one without shows only its origin.
        assertEquals(Arrays.asList("HALLEY PORT (in AZURA System)", "VANTAGE ORBITAL (in BREVIA System) TO  (in AZURA System) (GOLD)"),
                AppDriver.items(list.getAdapter()));

        AutoCompleteTextView filter = activity.getSupportActionBar().getCustomView().findViewById(R.id.searchBox);
        filter.setText("vantage");
        AppDriver.idle();
        assertEquals(1, list.getAdapter().getCount());

        // Position 0 is counted in the filtered list, so it is the Vantage Orbital entry.
        history.onContextItemSelected(longPressItem(R.id.copyStationNameToClip, 0));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("VANTAGE ORBITAL", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Tapping the search opens the route form filled in with it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Submit_CalculateRoutes form = (Submit_CalculateRoutes) AppDriver.shown(activity);
        assertEquals("VANTAGE ORBITAL", ((TextView) form.requireView().findViewById(R.id.actvOriginStation)).getText().toString());
        assertEquals("AZURA", ((TextView) form.requireView().findViewById(R.id.actvTargetSystem)).getText().toString());
        assertEquals("GOLD", ((TextView) form.requireView().findViewById(R.id.actvCommodity)).getText().toString());

        activity.onBackPressed();
        AppDriver.idle();
        // The filter is cleared so that position 0 refers to the full list.
        filter.setText("");
        AppDriver.idle();
        history.onContextItemSelected(longPressItem(R.id.deleteItem, 0));
        assertEquals(1, list.getAdapter().getCount());
        // The delete is checked in the database as well as in the adapter.
        assertEquals(1, new MySQLiteHelperNotes(activity).getAllItems("searchhistory").size());
    }
}
