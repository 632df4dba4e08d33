/*
 * Robolectric tests that go through the app from picking a station to what it shows and stores.
 * pickStation is the shared path: it opens the station form at a drawer position, picks the system
 * after typing its first two letters, picks the station, and saves. Position 2 leads to the
 * three-page station info pager, covering details, market and outfitting, and position 18 leads to
 * the AddEditItemWeb price editor. Further tests check that edits survive reopening and view
 * recreation, that saving works over an items table left by version 2, and that sortByDate keeps
 * same-named stations from two systems.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Station info on its three pages, and editing a station's prices. */
@RunWith(RobolectricTestRunner.class)
public class StationInfoTest {

    /**
     * Casts the found view to TextView, so the id must name a TextView in that root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void pickStation(MainActivity activity, int drawerPosition, String system, String station) {
        Submit_StationInfo form = AppDriver.open(activity, drawerPosition);
        // substring(0, 2) needs a system name of at least two characters; "AZURA" is typed as
        // "AZ".
        AppDriver.typeAndPick(form.requireView().findViewById(R.id.actvOriginSystem), system.substring(0, 2), system);
        // The station is picked with nothing typed, so the choice comes from the picked system's
        // stations.
        AppDriver.typeAndPick(form.requireView().findViewById(R.id.actvOriginStation), "", station);
        AppDriver.tapMenu(activity, R.id.save_item);
    }

    /** The row of the edit screen that shows a commodity. */
    private static View editRow(View screen, String commodity) {
        // Rows without a commodity name view are skipped; returning null when nothing matches lets
        // idleUntil treat null as "market not loaded yet".
        ViewGroup rows = screen.findViewById(R.id.linearLayoutOuter);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.textViewCommodityName);
            if (name != null && name.getText().toString().equals(commodity)) return rows.getChildAt(i);
        }
        return null;
    }

    @Test
    public void stationInfoShowsDetailsMarketAndOutfitting() {
        MainActivity activity = AppDriver.start();
        pickStation(activity, 2, "AZURA", "HALLEY PORT");
        assertTrue(AppDriver.shown(activity) instanceof Fragment_ViewPager);
        MyPagerAdapter pages = (MyPagerAdapter) ((ViewPager) activity.findViewById(R.id.fragment_viewpager)).getAdapter();

        View details = pages.getRegisteredFragment(0).requireView();
        // Details fill in asynchronously, so the test waits on the faction text before reading the
        // other fields.
        AppDriver.idleUntil("station details", () -> text(details, R.id.textViewFaction).equals("AZURA TRADE GUILD"));
        assertEquals("HALLEY PORT", text(details, R.id.textViewStationName));
        assertEquals("L", text(details, R.id.textViewMaxLandingPad));
        assertEquals("320 LS", text(details, R.id.textViewDistanceToStar));
        assertEquals("Yes", text(details, R.id.textViewHasShipyard));
        assertEquals("No", text(details, R.id.textViewHasBlackMarket));
        assertEquals("SIDEWINDER\nCOBRA MK III\nPYTHON", text(details, R.id.textViewSellingShips));

        ViewGroup market = pages.getRegisteredFragment(1).requireView().findViewById(R.id.linearLayoutOuter);
        // Market children come in threes per category, with the clickable header at 3*k and its
        // expanded rows at 3*k+1; for k = 7 that gives header 21 and rows 22.
        market.getChildAt(3 * 7).performClick();  // Metals, the 8th category
        ViewGroup metals = (ViewGroup) market.getChildAt(3 * 7 + 1);
        assertEquals("GOLD", text(metals.getChildAt(1), R.id.textViewCommodityName));
        // The buy price is shown with a grouping separator, so 9000 reads "9,000".
        assertEquals("9,000", text(metals.getChildAt(1), R.id.textViewBuy));
        assertEquals("500", text(metals.getChildAt(1), R.id.textViewSupply));

        ViewGroup outfitting = pages.getRegisteredFragment(2).requireView().findViewById(R.id.linearLayoutOuter);
        // The outfitting page loads later, and a non-empty last-updated text marks that its groups
        // are in place.
        AppDriver.idleUntil("outfitting", () -> !text(pages.getRegisteredFragment(2).requireView(), R.id.textViewLastUpdated).isEmpty());
        // The same three-per-group layout applies: 3*17 = 51 is the header and 52 holds its
        // modules.
        outfitting.getChildAt(3 * 17).performClick();  // Frame Shift Drive, the 18th module group
        ViewGroup drives = (ViewGroup) outfitting.getChildAt(3 * 17 + 1);
        assertEquals("5A FRAME SHIFT DRIVE", text(drives.getChildAt(1), R.id.textViewModuleName));
        assertEquals("5,103,950 CR", text(drives.getChildAt(1), R.id.textViewModulePrice));
    }

    @Test
    public void editedPricesAreKeptAndShownWhenReopened() throws JSONException {
        MainActivity activity = AppDriver.start();
        pickStation(activity, 18, "BREVIA", "VANTAGE ORBITAL");
        AddEditItemWeb editor = (AddEditItemWeb) AppDriver.shown(activity);
        AppDriver.idleUntil("the market", () -> editRow(editor.requireView(), "GOLD") != null);
        // 9900 is the price that comes from the data source before any edit.
        assertEquals("9900", ((EditText) editRow(editor.requireView(), "GOLD").findViewById(R.id.editTextSell)).getText().toString());
        ((EditText) editRow(editor.requireView(), "GOLD").findViewById(R.id.editTextSell)).setText("9950");
        ((EditText) editRow(editor.requireView(), "POLYMERS").findViewById(R.id.editTextDemand)).setText("2500");
        AppDriver.tapMenu(activity, R.id.save_item);

        // Going back and saving again reopens the editor for the same station, which must now show
        // the stored 9950 and 2500 instead of the original values.
        activity.onBackPressed();
        AppDriver.idle();
        AppDriver.tapMenu(activity, R.id.save_item);
        AddEditItemWeb reopened = (AddEditItemWeb) AppDriver.shown(activity);
        assertEquals("9950", ((EditText) editRow(reopened.requireView(), "GOLD").findViewById(R.id.editTextSell)).getText().toString());
        assertEquals("2500", ((EditText) editRow(reopened.requireView(), "POLYMERS").findViewById(R.id.editTextDemand)).getText().toString());

        // A view made again, as on coming back to the screen, saves each commodity once.
        activity.getSupportFragmentManager().beginTransaction().detach(reopened).commitNow();
        // Detach and attach with commitNow rebuild the fragment's view synchronously, so
        // requireView below returns the fresh view.
        activity.getSupportFragmentManager().beginTransaction().attach(reopened).commitNow();
        ((EditText) editRow(reopened.requireView(), "GOLD").findViewById(R.id.editTextSell)).setText("9960");
        AppDriver.tapMenu(activity, R.id.save_item);
        DBItems stored = new MySQLiteHelper(activity).getAllItems().get(0);
        // Sell prices and commodity names are stored as parallel JSON arrays; equal lengths show
        // that the recreated view added no duplicate entries. get(0) assumes this station is the
        // only stored item.
        assertEquals(new JSONArray(stored.getSellPrice()).length(), new JSONArray(stored.getCommodityNames()).length());
    }

    @Test
    public void pricesAreSavedInADatabaseKeptFromVersionTwo() {
        // The items table as version 2 of the app left it.
        File path = RuntimeEnvironment.getApplication().getDatabasePath("DBItems");
        // The databases directory may not exist yet in a fresh test application, and opening the
        // file would fail without it.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY AUTOINCREMENT, datecreated INTEGER, datemodified INTEGER, station_name TEXT, system_name TEXT, economy TEXT, "
                + "commodity_name TEXT, demand TEXT, supply TEXT, buy_price TEXT, sell_price TEXT, notes TEXT, coord_x NUMERIC, coord_y NUMERIC, coord_z NUMERIC)");
        // Recording version 2 makes the app's helper find an existing version 2 database instead
        // of creating a new one.
        old.setVersion(2);
        // Closed so the app can open the file itself.
        old.close();

        MainActivity activity = AppDriver.start();
        pickStation(activity, 18, "BREVIA", "VANTAGE ORBITAL");
        AddEditItemWeb editor = (AddEditItemWeb) AppDriver.shown(activity);
        AppDriver.idleUntil("the market", () -> editRow(editor.requireView(), "GOLD") != null);
        ((EditText) editRow(editor.requireView(), "GOLD").findViewById(R.id.editTextSell)).setText("9950");
        AppDriver.tapMenu(activity, R.id.save_item);
        // Uppercasing with a fixed locale makes the check independent of the stored case and of
        // the device locale.
        assertEquals("VANTAGE ORBITAL", new MySQLiteHelper(activity).getAllItems().get(0).getStationName().toUpperCase(Locale.ENGLISH));
    }

    @Test
    public void sortingByDateKeepsStationsOfOneNameInTwoSystems() {
        // Works on the database directly, without the UI.
        MySQLiteHelper db = new MySQLiteHelper(RuntimeEnvironment.getApplication());
        String[] systems = {"BREVIA", "AZURA"};
        for (int i = 0; i < systems.length; i++) {
            DBItems item = new DBItems();
            // BREVIA gets 2 and AZURA gets 1, so AZURA coming first means sortByDate orders by
            // ascending modification date, and a size of 2 means neither same-named station was
            // dropped.
            item.setDateModified(systems.length - i);
            item.setSystemName(systems[i]);
            item.setStationName("VANTAGE ORBITAL");
            db.addItem(item);
        }
        List<DBItems> sorted = db.sortByDate();
        assertEquals(2, sorted.size());
        assertEquals("AZURA", sorted.get(0).getSystemName());
    }
}
