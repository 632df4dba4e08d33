/*
 * Fills in the station search form: the origin system and station, a 30 LY jump, a 2000 limit, one
 * station service and three economies. It checks what the multi-selection spinners wrote to the
 * default preferences, then submits through the save menu item. It waits for the result list,
 * checks the three stations and their order, and swipes one row away.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Station search with its multi-selection filters, and swiping a result away. */
@RunWith(RobolectricTestRunner.class)
public class StationSearchTest {

    @Test
    public void searchListsTheStationsThatPassTheFiltersNearestFirst() throws Exception {
        MainActivity activity = AppDriver.start();
        Submit_StationSearch form = AppDriver.open(activity, 3);
        // Typing "AZ" brings up suggestions, and "AZURA" is picked from them. The empty text on
        // the station field then picks from that field's own suggestions.
        AppDriver.typeAndPick(form.requireView().findViewById(R.id.actvOriginSystem), "AZ", "AZURA");
        AppDriver.typeAndPick(form.requireView().findViewById(R.id.actvOriginStation), "", "HALLEY PORT");
        ((EditText) form.requireView().findViewById(R.id.editTextMaxJumpDistance)).setText("30");
        ((EditText) form.requireView().findViewById(R.id.editTextMaxDfs)).setText("2000");
        AppDriver.tick(form.requireView().findViewById(R.id.spinnerStationServices), 3);  // Refuel
        AppDriver.tick(form.requireView().findViewById(R.id.spinnerEconomies), 4, 2, 3);  // Industrial, Extraction, High Tech

        // The multi-selection reports its ticks in item order, whatever order they were ticked in.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The economies were ticked in the order 4, 2, 3 but are stored as the sorted list "[2, 3,
        // 4]".
        assertEquals("[2, 3, 4]", prefs.getString("economies", ""));
        // The names field wraps each name in brackets and joins them with "|", in the same item
        // order as the numbers.
        assertEquals("[Extraction]|[High Tech]|[Industrial]", prefs.getString("economiesstring", ""));
        assertEquals("[Refuel]", prefs.getString("stationservicesstring", ""));

        AppDriver.tapMenu(activity, R.id.save_item);
        RecyclerView list = AppDriver.shown(activity).requireView().findViewById(android.R.id.list);
        // The search answers asynchronously, so the test idles until the adapter has at least one
        // row before reading them.
        AppDriver.idleUntil("stations", () -> list.getAdapter().getItemCount() > 0);
        assertEquals(Arrays.asList("HALLEY PORT", "QUARRY OUTPOST", "VANTAGE ORBITAL"), AppDriver.rows(list, R.id.textViewStation));

        // Swiping the third row, VANTAGE ORBITAL, left removes only that row. The other two keep
        // their order.
        AppDriver.swipeLeft(list, 2);
        assertEquals(Arrays.asList("HALLEY PORT", "QUARRY OUTPOST"), AppDriver.rows(list, R.id.textViewStation));
    }
}
