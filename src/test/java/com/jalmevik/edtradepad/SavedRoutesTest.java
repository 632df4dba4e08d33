/*
 * Checks saved routes: the empty message before any are saved, saving two routes through each
 * row's popup menu, and refreshing their prices from a second local DataServer whose data is
 * edited. The app is pointed at that server through the edtradepad.server system property before
 * the download action. Back from a saved route must show the kept list without loading again.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import edserver.DataServer;

/** Saved routes: none yet, routes saved from the list, then their prices brought up to date. */
@RunWith(RobolectricTestRunner.class)
public class SavedRoutesTest {

    /**
     * Opens the row's popup, lets the main looper run 200 ms so the menu exists, then calls its
     * click listener directly with the save item.
     */
    private static void save(RecyclerView routes, int position) {
        routes.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgPopUp).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.saveroute));
    }

    @Test
    public void aSavedRouteGetsTheServersNewPrices() throws Exception {
        MainActivity activity = AppDriver.start();
        SavedRoutesSelect saved = AppDriver.open(activity, 9);
        TextView empty = saved.requireView().findViewById(android.R.id.empty);
        // Waits until the empty view is shown, since it appears only after the screen finds no
        // saved routes.
        AppDriver.idleUntil("no saved routes", () -> empty.isShown());
        assertEquals(activity.getString(R.string.tansrtv), empty.getText().toString());

        RecyclerView routes = RoutesTest.routesFromHalleyPort(activity, 5);
        AppDriver.rows(routes, R.id.textViewCommodity);
        // Polymers is saved first, so it is the first route the price update reaches.
        save(routes, 1);  // polymers, updated first
        save(routes, 0);  // gold

        saved = AppDriver.open(activity, 9);
        RecyclerView list = saved.requireView().findViewById(android.R.id.list);
        AppDriver.idleUntil("saved routes", () -> list.getAdapter().getItemCount() == 2);
        // The saved list shows gold first, 900 before 230, although polymers was saved first.
        assertEquals(Arrays.asList("Est. profit: 900 CR/t", "Est. profit: 230 CR/t"), AppDriver.rows(list, R.id.textViewProfit));

        // Vantage Orbital's market drops polymers (its line made a comment), so the first route
        // can't be updated; it now pays 10,100 for gold, and the second route is updated all the same.
        Path data = Files.createTempFile("data", ".txt");
        // Gold's sell price at the edited line goes from 9,900 to 10,100, which turns 900 CR/t
        // into 10,100 − 9,000 = 1,100.
        Files.writeString(data, Files.readString(AppDriver.DATA).replace("commodity=Gold|category=Metals|buy=0|sell=9900", "commodity=Gold|category=Metals|buy=0|sell=10100")
                .replace("market|system=Brevia|station=Vantage Orbital|commodity=Polymers", "#"));
        // Port 0 lets the server choose a free port, which is read back with port().
        DataServer newPrices = DataServer.start(0, data);
        try {
            System.setProperty("edtradepad.server", "http://127.0.0.1:" + newPrices.port());
            AppDriver.tapMenu(activity, R.id.download_item);
            // Gold now shows 1,100 CR/t while polymers keeps 230, since its market line is gone.
            AppDriver.idleUntil("new prices", () -> AppDriver.rows(list, R.id.textViewProfit).equals(Arrays.asList("Est. profit: 1,100 CR/t", "Est. profit: 230 CR/t")));
        } finally {
            // Stopped in finally so the server's port and thread do not outlive a failing test.
            newPrices.stop();
        }

        // Back from a saved route, the kept list shows without the loading indicator.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performClick();
        // Tapping a saved route opens its route results; back must return to the saved list.
        AppDriver.idleUntil("the route", () -> AppDriver.shown(activity) instanceof RoutesResults);
        activity.onBackPressed();
        assertEquals(View.GONE, AppDriver.shown(activity).requireView().findViewById(R.id.aviProgressIndicator).getVisibility());
    }
}
