package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import edserver.DataServer;

/** Name suggestions in a form, and a form whose lookup fails. */
@RunWith(RobolectricTestRunner.class)
public class NameSuggestionsTest {

    @Test
    public void systemLettersSuggestNamesAndThePickedSystemItsStations() {
        MainActivity activity = AppDriver.start();
        Submit_StationInfo form = AppDriver.open(activity, 2);
        AutoCompleteTextView system = form.requireView().findViewById(R.id.actvOriginSystem);
        AutoCompleteTextView station = form.requireView().findViewById(R.id.actvOriginStation);

        // Two letters are enough to narrow the suggestions to a single system.
        AppDriver.typeAndPick(system, "BR", "BREVIA");
        assertEquals(Arrays.asList("BREVIA"), AppDriver.items(system.getAdapter()));
        // Picking the system loads its stations in the background. The wait ends only when both
        // have arrived.
        AppDriver.idleUntil("stations", () -> station.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("VANTAGE ORBITAL", "BREVIA LANDING"), AppDriver.items(station.getAdapter()));
    }

    @Test
    public void aFailedLookupLeavesTheFormUsable() throws Exception {
        // The app is started with this server's address and the server is then stopped, so every
        // lookup the form makes fails.
        DataServer stopped = DataServer.start(0, AppDriver.DATA);
        MainActivity activity = AppDriver.start(stopped);
        stopped.stop();
        Submit_StationInfo form = AppDriver.open(activity, 2);
        AutoCompleteTextView system = form.requireView().findViewById(R.id.actvOriginSystem);
        AutoCompleteTextView station = form.requireView().findViewById(R.id.actvOriginStation);

        system.setText("AZURA");
        // The stopped server refuses at once; no names come, and the typed names still go.
        Thread.sleep(500);
        AppDriver.idle();
        assertEquals(0, system.getAdapter().getCount());
        station.setText("HALLEY PORT");
        AppDriver.tapMenu(activity, R.id.save_item);
        // Saving with typed names still opens the station info, even though no lookup succeeded.
        assertTrue(AppDriver.shown(activity) instanceof Fragment_ViewPager);
    }
}
