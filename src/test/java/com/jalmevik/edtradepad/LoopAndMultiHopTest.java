package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Loop routes and multi-hop routes, picked leg by leg and saved as one route. */
@RunWith(RobolectricTestRunner.class)
public class LoopAndMultiHopTest {

    /** Taps a route of the list and waits for what comes next. */
    static void pick(MainActivity activity, RecyclerView list, int position) {
        // The rows are read before the tap because findViewHolderForAdapterPosition gives null for
        // a row that is not laid out yet.
        AppDriver.rows(list, R.id.textViewCommodity);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cardView).performClick();
        AppDriver.idle();
    }

    /** Fills the multi-hop form from Halley Port in Azura towards the target system. */
    private static View multiHopFromHalleyPort(MainActivity activity, String typed, String target) {
        // Drawer item 8 is the multi-hop form. The station is picked with no letters typed, after
        // the system pick has filled its suggestions.
        View form = AppDriver.open(activity, 8).requireView();
        AppDriver.typeAndPick(form.findViewById(R.id.actvOriginSystem), "AZ", "AZURA");
        AppDriver.typeAndPick(form.findViewById(R.id.actvOriginStation), "", "HALLEY PORT");
        AppDriver.typeAndPick(form.findViewById(R.id.actvTargetSystem), typed, target);
        return form;
    }

    /**
     * Waits for the results screen, then returns each leg's commodity in row order, one entry per
     * leg.
     */
    static List<String> legCommodities(MainActivity activity) {
        // Picking the last leg is what switches to the results screen, so this wait also waits for
        // the route to end.
        AppDriver.idleUntil("route results", () -> AppDriver.shown(activity) instanceof RoutesResults);
        ViewGroup legs = activity.findViewById(R.id.llRoutesResultsInflator);
        List<String> commodities = new ArrayList<>();
        for (int i = 0; i < legs.getChildCount(); i++) {
            commodities.add(((TextView) legs.getChildAt(i).findViewById(R.id.textViewCommodity)).getText().toString());
        }
        return commodities;
    }

    @Test
    public void twoPicksMakeOneLoopRoute() {
        MainActivity activity = AppDriver.start();
        // Drawer item 6 is the loop variant of the route form; the first pick is the outbound leg.
        RecyclerView out = RoutesTest.routesFromHalleyPort(activity, 6);
        assertEquals("GOLD", AppDriver.rows(out, R.id.textViewCommodity).get(0));
        pick(activity, out, 0);

        // The way back: from Vantage Orbital to Halley Port only.
        RecyclerView back = RoutesTest.waitForRoutes(activity);
        assertEquals(Arrays.asList("HALLEY PORT"), AppDriver.rows(back, R.id.textViewTo));
        assertEquals(Arrays.asList("SEMICONDUCTORS"), AppDriver.rows(back, R.id.textViewCommodity));
        pick(activity, back, 0);
        assertEquals(Arrays.asList("GOLD", "SEMICONDUCTORS"), legCommodities(activity));

        SavedRoutesSelect saved = AppDriver.open(activity, 9);
        RecyclerView routes = saved.requireView().findViewById(android.R.id.list);
        // Saved routes load in the background, so the rows are read only once there is at least
        // one.
        AppDriver.idleUntil("saved routes", () -> routes.getAdapter().getItemCount() > 0);
        assertEquals(Arrays.asList("LOOP ROUTE"), AppDriver.rows(routes, R.id.textViewRouteType));
        // The average is over the legs: (900 gold + 350 semiconductors) / 2 = 625.
        assertEquals(Arrays.asList("Avg. profit: 625 CR/t"), AppDriver.rows(routes, R.id.textViewProfit));
    }

    @Test
    public void multiHopLegsArePickedUntilTheTarget() {
        MainActivity activity = AppDriver.start();
        multiHopFromHalleyPort(activity, "DE", "DELPHIS");
        AppDriver.tapMenu(activity, R.id.save_item);
        RecyclerView first = RoutesTest.waitForRoutes(activity);
        // Multi-hop lists also show how far each route's end lies from the target.
        assertTrue(activity.findViewById(R.id.textViewDistanceFromTarget).isShown());
        assertEquals("GOLD", AppDriver.rows(first, R.id.textViewCommodity).get(0));
        pick(activity, first, 0);

        // From Brevia only Delphis comes nearer to the target; reaching it ends the route.
        RecyclerView second = RoutesTest.waitForRoutes(activity);
        assertEquals(Arrays.asList("TIDEWATER HUB"), AppDriver.rows(second, R.id.textViewTo));
        pick(activity, second, 0);
        assertEquals(Arrays.asList("GOLD", "SEMICONDUCTORS"), legCommodities(activity));
    }

    @Test
    public void aMultiHopLegWithNothingInReachEndsTheRoute() {
        MainActivity activity = AppDriver.start();
        View form = multiHopFromHalleyPort(activity, "CO", "CORDANE");
        // Within 20 ly no route comes nearer to Cordane, and the one towards it (gold to the
        // carrier) is 27 ly long, so neither query leaves a leg to pick.
        ((EditText) form.findViewById(R.id.editTextMaxJumpDistance)).setText("20");
        ((CheckBox) form.findViewById(R.id.checkBoxIncludeFleetCarriers)).setChecked(true);
        AppDriver.tapMenu(activity, R.id.save_item);
        // This wait is the only check: the route has to end on the results screen rather than wait
        // for a leg that cannot be picked.
        AppDriver.idleUntil("route results", () -> AppDriver.shown(activity) instanceof RoutesResults);
    }
}
