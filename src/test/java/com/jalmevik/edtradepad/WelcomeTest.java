/*
 * Checks what the Welcome screen shows from the data server. With the normal data it shows how old
 * the market data is and opens no dialog. With a data file whose status is not OK, started on its
 * own server, an AlertDialog shows the status text while Welcome stays in the container.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import edserver.DataServer;

/** The Welcome screen reads the server's last update time and status. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void welcomeShowsTheLastUpdateOfTheData() {
        MainActivity activity = AppDriver.start();
        TextView lastUpdated = activity.findViewById(R.id.textViewWelcomeHide);
        // The data file says the data is 30 minutes old.
        AppDriver.idleUntil("last update", () -> lastUpdated.getText().toString().contains("AGO"));
        // The whole line is checked, so both the label and the upper-cased age are fixed.
        assertEquals("Market data last updated: 30 MINUTES AGO", lastUpdated.getText().toString());
        // With status=OK no dialog is shown.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aStatusOtherThanOkShowsItsNotice() throws Exception {
        Path data = Files.createTempFile("data", ".txt");
        // Replacing "status=OK" makes the status read "Maintenance at noon".
        Files.writeString(data, Files.readString(AppDriver.DATA).replace("status=OK", "status=Maintenance at noon"));
        DataServer server = DataServer.start(0, data);
        try {
            MainActivity activity = AppDriver.start(server);
            // The notice comes after the async load, so the test waits until the latest dialog is
            // an AlertDialog.
            AppDriver.idleUntil("status notice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals("Maintenance at noon", message.getText().toString());
            // The notice is shown on top of Welcome and does not replace it.
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WelcomeWeb);
        } finally {
            // The extra server is stopped even if an assertion fails.
            server.stop();
        }
    }
}
