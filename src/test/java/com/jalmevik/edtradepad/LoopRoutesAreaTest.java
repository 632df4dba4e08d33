/*
 * Drives the area loop search through Robolectric and checks its results, the details screen and
 * swipe removal. loopsAround fills the form opened from drawer position 7 with a system, a radius
 * and a minimum profit of 0, saves it, and waits for either loop rows or a filled empty view. Both
 * tests start the activity with AppDriver.start before calling it.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Loop routes in an area around a system. */
@RunWith(RobolectricTestRunner.class)
public class LoopRoutesAreaTest {

    private static RecyclerView loopsAround(MainActivity activity, String system, String areaRadius) {
        Submit_CalculateLoopRoutesArea form = AppDriver.open(activity, 7);
        // Only the first two letters are typed to bring up suggestions, and the full name is then
        // picked from them, so system must be at least two characters long or substring throws.
        AppDriver.typeAndPick(form.requireView().findViewById(R.id.actvOriginSystem), system.substring(0, 2), system);
        ((EditText) form.requireView().findViewById(R.id.editTextAreaRadius)).setText(areaRadius);
        ((EditText) form.requireView().findViewById(R.id.editTextMinProfit)).setText("0");
        AppDriver.tapMenu(activity, R.id.save_item);
        RecyclerView list = AppDriver.shown(activity).requireView().findViewById(android.R.id.list);
        TextView empty = AppDriver.shown(activity).requireView().findViewById(android.R.id.empty);
        // Waits on either outcome because an area with no loops fills the empty view instead of
        // the list; without the empty check such a search would wait until AppDriver gives up.
        AppDriver.idleUntil("loops", () -> list.getAdapter().getItemCount() > 0 || empty.isShown() && empty.length() > 0);
        return list;
    }

    @Test
    public void theBestLoopComesFirstWithItsTotalProfit() throws Exception {
        MainActivity activity = AppDriver.start();
        RecyclerView loops = loopsAround(activity, "AZURA", "30");

        // Halley Port and Vantage Orbital: gold out for 900, semiconductors back for 350.
        assertEquals(Arrays.asList("SEMICONDUCTORS"), AppDriver.rows(loops, R.id.textViewCommodity1));
        assertEquals(Arrays.asList("GOLD"), AppDriver.rows(loops, R.id.textViewCommodity2));
        // The total is the sum of both legs: 900 + 350 = 1,250 CR/t.
        assertEquals(Arrays.asList("Profit: 1,250 CR/t"), AppDriver.rows(loops, R.id.textViewProfit));

        // Opening the first loop must show the details screen, and its first leg is the
        // semiconductors one.
        loops.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performClick();
        AppDriver.idleUntil("details", () -> AppDriver.shown(activity) instanceof CalculateLoopRoutesAreaDetails);
        TextView leg = AppDriver.shown(activity).requireView().findViewById(R.id.textViewCommodity);
        assertEquals("SEMICONDUCTORS", leg.getText().toString());

        activity.onBackPressed();
        RecyclerView again = AppDriver.shown(activity).requireView().findViewById(android.R.id.list);
        // Swiping away the only row must leave the adapter with zero items.
        AppDriver.swipeLeft(again, 0);
        assertEquals(0, again.getAdapter().getItemCount());
    }

    @Test
    public void aLoopIsFoundFromItsStationInTheAreaWhenTheOtherComesFirstInTheData() {
        MainActivity activity = AppDriver.start();
        // Vantage Orbital in Brevia is in the area; Halley Port, listed before it, lies 13 LY out.
        RecyclerView loops = loopsAround(activity, "BREVIA", "1");
        // The same 1,250 CR/t loop appears with a radius of 1, so it is found from Vantage Orbital
        // even though Halley Port comes first in the data.
        assertEquals(Arrays.asList("Profit: 1,250 CR/t"), AppDriver.rows(loops, R.id.textViewProfit));
    }
}
