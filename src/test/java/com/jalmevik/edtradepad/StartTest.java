/*
 * Starts the app and checks the drawer, the user labels and the Welcome screen, then walks the
 * back button through its cases. With the drawer open, back shows no toast and Welcome stays. From
 * a screen opened in the drawer, back returns to Welcome. On Welcome, the first press only shows
 * the pressback toast and the second finishes the activity.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Start and back: the drawer closes, a screen goes, and the app exits on a second press. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheDrawerAndWelcomeAndBackAsksForASecondPress() {
        MainActivity activity = AppDriver.start();

        ListView drawerList = activity.findViewById(R.id.drawerList);
        // The drawer holds 20 entries and the last one, index 19, is Settings, the entry opened
        // further down.
        assertEquals(20, drawerList.getAdapter().getCount());
        assertEquals("Settings", drawerList.getAdapter().getItem(19));
        assertEquals("CMDR", ((TextView) activity.findViewById(R.id.textViewUserLabel)).getText().toString());
        assertEquals("JAMESON", ((TextView) activity.findViewById(R.id.textViewUserName)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WelcomeWeb);

        // With the drawer open, back only starts closing it (its animation is left out here).
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        drawer.openDrawer(GravityCompat.START, false);
        // No toast means this press went to the drawer and not to the exit check.
        activity.onBackPressed();
        assertNull(ShadowToast.getLatestToast());
        assertTrue(AppDriver.shown(activity) instanceof WelcomeWeb);
        // Closing without animation shuts the drawer at once, so the next press reaches the
        // activity.
        drawer.closeDrawer(GravityCompat.START, false);
        AppDriver.open(activity, 19);
        // Back from Settings returns to Welcome without asking for a second press.
        activity.onBackPressed();
        assertTrue(AppDriver.shown(activity) instanceof WelcomeWeb);

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.pressback), ShadowToast.getTextOfLatestToast());
        // After the first press on Welcome the activity is still alive. Only a second press within
        // the toast's window finishes it.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
