package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Commodity, ship, module and element searches against the data file. */
@RunWith(RobolectricTestRunner.class)
public class SearchesTest {

    /** Opens a search form with Halley Port in Azura as origin and the given jump range. */
    private static View form(MainActivity activity, int drawerPosition, String jump) {
        // Forms without an origin station field skip that step. The station is picked from an
        // empty prefix once the system is set.
        View form = AppDriver.open(activity, drawerPosition).requireView();
        AppDriver.typeAndPick(form.findViewById(R.id.actvOriginSystem), "AZ", "AZURA");
        if (form.findViewById(R.id.actvOriginStation) != null) {
            AppDriver.typeAndPick(form.findViewById(R.id.actvOriginStation), "", "HALLEY PORT");
        }
        // With null the form keeps its own range. The element form is given none.
        if (jump != null) {
            ((EditText) form.findViewById(R.id.editTextMaxJumpDistance)).setText(jump);
        }
        return form;
    }

    /**
     * Submits with the save item and waits for at least one row, so a search that finds nothing
     * fails in the wait, not in an assert.
     */
    private static List<String> results(MainActivity activity, int textViewId) {
        AppDriver.tapMenu(activity, R.id.save_item);
        RecyclerView list = AppDriver.shown(activity).requireView().findViewById(android.R.id.list);
        AppDriver.idleUntil("results", () -> list.getAdapter().getItemCount() > 0);
        return AppDriver.rows(list, textViewId);
    }

    @Test
    public void commoditySearchListsWhereToSellBestPriceFirst() {
        MainActivity activity = AppDriver.start();
        // Drawer position 11 is the commodity form, with an 80 LY range.
        View form = form(activity, 11, "80");
        // The commodity is suggested after the origin's lookup, in the form's own order.
        AppDriver.typeAndPick(form.findViewById(R.id.actvCommodity), "Go", "GOLD");
        ((Spinner) form.findViewById(R.id.spinnerBuyOrSell)).setSelection(1);  // Sell
        ((Spinner) form.findViewById(R.id.spinnerMlps)).setSelection(1);  // M

        // Far Reach pays most; Cordane Relay, a fleet carrier, and Ember Settlement, which sells, are absent.
        assertEquals(Arrays.asList("At FAR REACH", "At VANTAGE ORBITAL"), results(activity, R.id.textViewStation));
        // After results() the shown screen is the results list, read again for prices in the same
        // row order: 10,500 at Far Reach above 9,900.
        RecyclerView list = AppDriver.shown(activity).requireView().findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Sell: 10,500 CR", "Sell: 9,900 CR"), AppDriver.rows(list, R.id.textViewPrice));
    }

    @Test
    public void shipSearchListsTheStationsSellingTheShipInRange() {
        MainActivity activity = AppDriver.start();
        View form = form(activity, 12, "10");
        ((TextView) form.findViewById(R.id.actvShipType)).setText("Sidewinder");

        // Vantage Orbital sells it too, 13.34 LY away.
        assertEquals(Arrays.asList("At HALLEY PORT"), results(activity, R.id.textViewStation));
    }

    @Test
    public void moduleSearchListsTheStationsSellingTheGroupNearestFirst() {
        MainActivity activity = AppDriver.start();
        // Stored before the form opens, so the form starts from it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("crmlps", 1).apply();
        View form = form(activity, 13, "20");
        // The saved landing pad choice, M, is shown again.
        assertEquals(1, ((Spinner) form.findViewById(R.id.spinnerMlps)).getSelectedItemPosition());
        AppDriver.typeAndPick(form.findViewById(R.id.actvModuleType), "Fr", "FRAME SHIFT DRIVE");

        // Ridge Station sells one too, 26.55 LY away.
        assertEquals(Arrays.asList("At HALLEY PORT", "At VANTAGE ORBITAL"), results(activity, R.id.textViewStation));
        RecyclerView list = AppDriver.shown(activity).requireView().findViewById(android.R.id.list);
        // Each row lists the classes that station sells in the group, so the second station gives
        // two.
        assertEquals(Arrays.asList("5A", "5A, 5B"), AppDriver.rows(list, R.id.textViewDigits));
    }

    @Test
    public void elementSearchListsTheBodiesHoldingItNearestFirst() {
        MainActivity activity = AppDriver.start();
        View form = form(activity, 14, null);
        ((TextView) form.findViewById(R.id.actvElementType)).setText("Iron");

        // No range is set, so all four bodies come back.
        assertEquals(Arrays.asList("At AZURA 1", "At BREVIA 1", "At DELPHIS 3 A", "At FARROW 5"), results(activity, R.id.textViewBodyName));
    }
}
