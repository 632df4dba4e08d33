package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.PopupMenu;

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

/** J12 saved routes: a route saved from the list, then its prices brought up to date. */
@RunWith(RobolectricTestRunner.class)
public class SavedRoutesTest {

    @Test
    public void aSavedRouteGetsTheServersNewPrices() throws Exception {
        MainActivity activity = AppDriver.start();
        RecyclerView routes = RoutesTest.routesFromHalleyPort(activity, 5);
        AppDriver.rows(routes, R.id.textViewCommodity);
        routes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgPopUp).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.saveroute));

        SavedRoutesSelect saved = AppDriver.open(activity, 9);
        RecyclerView list = saved.requireView().findViewById(android.R.id.list);
        AppDriver.idleUntil("saved routes", () -> list.getAdapter().getItemCount() > 0);
        assertEquals(Arrays.asList("Est. profit: 900 CR/t"), AppDriver.rows(list, R.id.textViewProfit));

        // Vantage Orbital now pays 10,100 for gold.
        Path data = Files.createTempFile("data", ".txt");
        Files.writeString(data, Files.readString(AppDriver.DATA).replace("commodity=Gold|category=Metals|buy=0|sell=9900", "commodity=Gold|category=Metals|buy=0|sell=10100"));
        DataServer newPrices = DataServer.start(0, data);
        try {
            System.setProperty("edtradepad.server", "http://127.0.0.1:" + newPrices.port());
            AppDriver.tapMenu(activity, R.id.download_item);
            AppDriver.idleUntil("new prices", () -> AppDriver.rows(list, R.id.textViewProfit).equals(Arrays.asList("Est. profit: 1,100 CR/t")));
        } finally {
            newPrices.stop();
        }
    }
}
