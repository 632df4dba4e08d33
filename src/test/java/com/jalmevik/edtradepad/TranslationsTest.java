/*
 * Calls Utils directly, under Robolectric, to check how labels are turned into English and how
 * modules and missing values are formatted. The first test checks which language codes are
 * translated, and shows that the useenglishtext preference stops the translation. The second runs
 * under the German locale and checks module names, "None", empty text and a lowercase letter.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The translation rules the searches send their filters through. */
@RunWith(RobolectricTestRunner.class)
public class TranslationsTest {

    /**
     * GERMAN and ENGLISH are parallel arrays: a label found at an index in one maps to the same
     * index in the other.
     */
    private static final String[] GERMAN = {"Anarchie", "Demokratie"};
    private static final String[] ENGLISH = {"Anarchy", "Democracy"};

    @Test
    public void onlyRussianAndGermanLabelsAreTranslatedAndOnlyWithoutEnglishText() {
        Context context = RuntimeEnvironment.getApplication();
        Utils utils = new Utils(context);
        // "Demokratie" sits at index 1 of GERMAN, so "de" gives ENGLISH[1], "Democracy".
        assertEquals("Democracy", utils.getEnglishString("de", GERMAN, ENGLISH, "Demokratie"));
        // For "fr" the label comes back unchanged.
        assertEquals("Demokratie", utils.getEnglishString("fr", GERMAN, ENGLISH, "Demokratie"));
        // A label that is in neither array comes back as given, even for "ru".
        assertEquals("Oligarchie", utils.getEnglishString("ru", GERMAN, ENGLISH, "Oligarchie"));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("useenglishtext", true).apply();
        // With useenglishtext set to true, a Utils built afterwards leaves the German label as it
        // is.
        assertEquals("Demokratie", new Utils(context).getEnglishString("de", GERMAN, ENGLISH, "Demokratie"));
    }

    @Test
    @Config(qualifiers = "de")
    public void aModuleKeepsItsClassAndMissingValuesReadNoData() {
        Utils utils = new Utils(RuntimeEnvironment.getApplication());
        // The module comes back upper-cased, keeping its "5A" class.
        assertEquals("5A FRAME SHIFT DRIVE", utils.getTranslatedModule("5A Frame Shift Drive"));
        // Both "None" and the empty string read "NO DATA".
        assertEquals("NO DATA", utils.getTranslatedMlps("None"));
        assertEquals("NO DATA", utils.nullOrNone(""));
        assertEquals("L", utils.getTranslatedMlps("l"));
    }
}
