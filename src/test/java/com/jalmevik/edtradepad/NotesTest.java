/*
 * Exercises the notes screens end to end: writing notes on the form at drawer position 16, then
 * listing, filtering, editing and deleting them on the screen at position 17. writeNote reuses a
 * single form view and clears it before each note. notesList waits for an exact row count. The
 * database is read back at the end to show that the delete reached storage.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Writing notes and listing, filtering, editing and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /**
     * Clears the form first so that fields from the previous note are not carried into this one,
     * then picks system and station from suggestions and saves with the menu action.
     */
    private static void writeNote(MainActivity activity, View form, String system, String station, String note) {
        form.findViewById(R.id.imageButtonClear).performClick();
        AppDriver.typeAndPick(form.findViewById(R.id.actvOriginSystem), system.substring(0, 2), system);
        AppDriver.typeAndPick(form.findViewById(R.id.actvOriginStation), "", station);
        ((EditText) form.findViewById(R.id.editTextNotes)).setText(note);
        AppDriver.tapMenu(activity, R.id.save_item);
    }

    /**
     * Waits for exactly count rows, so a list still holding too few or too many rows keeps the
     * wait going.
     */
    private static ListView notesList(MainActivity activity, int count) {
        ListView list = AppDriver.shown(activity).requireView().findViewById(android.R.id.list);
        AppDriver.idleUntil(count + " notes", () -> list.getAdapter().getCount() == count);
        return list;
    }

    @Test
    public void notesAreWrittenFilteredEditedAndDeleted() {
        MainActivity activity = AppDriver.start();
        View form = AppDriver.open(activity, 16).requireView();
        // Saving the untouched form must show the missing-fields dialog instead of storing a note.
        AppDriver.tapMenu(activity, R.id.save_item);
        Dialog missing = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.missingfieldsnotes), ((TextView) missing.findViewById(android.R.id.message)).getText().toString());
        missing.dismiss();

        writeNote(activity, form, "AZURA", "HALLEY PORT", "Gold is cheap here");
        writeNote(activity, form, "BREVIA", "VANTAGE ORBITAL", "Sells anacondas");

        SearchNotesWeb notes = AppDriver.open(activity, 17);
        ListView list = notesList(activity, 2);
        assertEquals(Arrays.asList("HALLEY PORT Station (in AZURA System)\n[NOTES: Gold is cheap here]",
                "VANTAGE ORBITAL Station (in BREVIA System)\n[NOTES: Sells anacondas]"), AppDriver.items(list.getAdapter()));
        // The filter box lives in the action bar's custom view, not in the list fragment's view.
        AutoCompleteTextView filter = activity.getSupportActionBar().getCustomView().findViewById(R.id.searchBox);
        filter.setText("anaconda");
        AppDriver.idle();
        // Only the Brevia note contains "anaconda", so one row is left.
        assertEquals(1, list.getAdapter().getCount());

        // Tapping the one filtered row opens the editor holding that note's text.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        View editor = AppDriver.shown(activity).requireView();
        assertEquals("Sells anacondas", ((EditText) editor.findViewById(R.id.editTextNotes)).getText().toString());
        ((EditText) editor.findViewById(R.id.editTextNotes)).setText("Sells anacondas and pythons");
        AppDriver.tapMenu(activity, R.id.save_item);
        activity.onBackPressed();

        // The count is still 2 after the edit, so saving replaced the note rather than adding one.
        list = notesList(activity, 2);
        // The edited note stays at index 1, after the Halley Port note.
        assertEquals("VANTAGE ORBITAL Station (in BREVIA System)\n[NOTES: Sells anacondas and pythons]", list.getAdapter().getItem(1));
        ((SearchNotesWeb) AppDriver.shown(activity)).onContextItemSelected(new RoboMenuItem(R.id.deleteItem) {
            // The faked context menu info gives position 0, so the delete targets the first row,
            // the Halley Port note.
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        assertEquals(Arrays.asList("VANTAGE ORBITAL Station (in BREVIA System)\n[NOTES: Sells anacondas and pythons]"),
                AppDriver.items(list.getAdapter()));
        // A fresh helper reads the table back, so this checks the database and not only the
        // adapter.
        assertEquals(1, new MySQLiteHelperNotes(activity).getAllItems("notes").size());
    }
}
