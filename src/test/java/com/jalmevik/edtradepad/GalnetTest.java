/*
 * Opens the Galnet screen and checks which address its WebView loaded, once with default settings
 * and once on a device set to German.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Galnet: the news page in a WebView, in German on a German device. */
@RunWith(RobolectricTestRunner.class)
public class GalnetTest {

    /**
     * Position 15 of the drawer is the Galnet screen; the shadow reports the last URL given to the
     * WebView.
     */
    private static String loadedPage() {
        MainActivity activity = AppDriver.start();
        WebView page = AppDriver.open(activity, 15).requireView().findViewById(R.id.webView);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void galnetLoadsTheNewsPage() {
        assertEquals("https://community.elitedangerous.com/galnet", loadedPage());
    }

    @Test
    @Config(qualifiers = "de")
    public void aGermanDeviceGetsTheGermanPage() {
        assertEquals("https://community.elitedangerous.com/de", loadedPage());
    }
}
