/*
 * Tests the settings screen at drawer position 19: the commander name shown in the drawer, a
 * default carried into the route form, and a round trip of the notes database through export and
 * import. Dialog fields are found by walking view trees, and the document picker is answered
 * through Robolectric's record of started activities.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings and the export and import of the notes and routes database. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Depth-first search returning the first EditText in child order, or null when there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Taps the name, types into the dialog's only field and confirms it, then idles so the drawer
     * updates.
     */
    private static void nameCommander(MainActivity activity, View settings, String name) {
        settings.findViewById(R.id.textViewCmdrName).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    @Test
    public void theCommanderNameReachesTheDrawerAndDefaultsReachTheRouteForm() {
        MainActivity activity = AppDriver.start();
        View settings = AppDriver.open(activity, 19).requireView();
        // Surrounding spaces are trimmed and letters upper-cased before the name reaches the
        // drawer.
        nameCommander(activity, settings, " Ada Lovelace ");
        assertEquals("ADA LOVELACE", ((TextView) activity.findViewById(R.id.textViewUserName)).getText().toString());
        // An empty name is refused with a toast, and the drawer keeps the previous name.
        nameCommander(activity, settings, "");
        assertEquals(activity.getString(R.string.commandererror), ShadowToast.getTextOfLatestToast());
        assertEquals("ADA LOVELACE", ((TextView) activity.findViewById(R.id.textViewUserName)).getText().toString());

        ((EditText) settings.findViewById(R.id.editTextNumberEntries)).setText("25");
        View form = AppDriver.open(activity, 5).requireView();
        // The 25 typed into the number-of-entries field appears as the route form's max jump
        // distance.
        assertEquals("25", ((EditText) form.findViewById(R.id.editTextMaxJumpDistance)).getText().toString());
    }

    /** Answers the document picker that the screen started with a file. */
    private static void pickDocument(MainActivity activity, File file) {
        // Takes the intent the screen started for a result and returns the given file's URI to it
        // as if picked.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppDriver.idle();
    }

    @Test
    public void anImportBringsBackWhatWasExported() throws Exception {
        MainActivity activity = AppDriver.start();
        // As on a device, data/<package> in Android's data directory is the app's own directory.
        Path link = Paths.get(System.getenv("ANDROID_DATA"), "data", activity.getPackageName());
        // The link from data/<package> to the app's data directory lets the export and import find
        // the database under Android's data path.
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, activity.getDataDir().toPath());
        MySQLiteHelperNotes notes = new MySQLiteHelperNotes(activity);
        DBItemsNotes note = new DBItemsNotes();
        note.setSystemName("AZURA");
        note.setStationName("HALLEY PORT");
        note.setNotes("Gold is cheap here");
        notes.addItem(note, "notes");

        View settings = AppDriver.open(activity, 19).requireView();
        // An empty temp file is the export target, so a non-zero length afterwards shows data was
        // written.
        File export = File.createTempFile("export", ".db");
        settings.findViewById(R.id.textViewBackup).performClick();
        pickDocument(activity, export);
        assertEquals("Export successful", ShadowToast.getTextOfLatestToast());
        assertTrue(export.length() > 0);

        // The note is deleted before restoring, so finding it again proves the import brought it
        // back.
        notes.deleteItem(notes.getAllItems("notes").get(0), "notes");
        settings.findViewById(R.id.textViewRestore).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Confirming the restore dialog starts the picker that is answered next.
        AppDriver.idle();
        pickDocument(activity, export);
        assertEquals("Import successful", ShadowToast.getTextOfLatestToast());
        // A new helper reads the restored table, so the check is against the database on disk.
        assertEquals("Gold is cheap here", new MySQLiteHelperNotes(activity).getAllItems("notes").get(0).getNotes());
    }
}
