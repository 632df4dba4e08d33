/*
 * Drives the system info and body info forms through AppDriver against the test data server and
 * reads the result screens' text views. Each lookup loads asynchronously, so a test waits on one
 * field before it checks the rest. One test points the app at a second server whose data lacks
 * Brevia, then pulls to refresh against the normal server. Other tests check the pie chart's
 * fonts, the placeholders for missing body values, and the dialogs for empty and unknown names.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import edserver.DataServer;

/** System info and body info, with the forms' empty-field and unknown-name paths. */
@RunWith(RobolectricTestRunner.class)
public class SystemAndBodyInfoTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the latest dialog's message text, or null if no dialog has been shown yet. The
     * idleUntil checks can then compare it without throwing.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void systemInfoShowsTheSystemsFacts() {
        MainActivity activity = AppDriver.start();
        Submit_SystemInfo form = AppDriver.open(activity, 1);
        AppDriver.typeAndPick(form.requireView().findViewById(R.id.actvOriginSystem), "BRE", "BREVIA");
        AppDriver.tapMenu(activity, R.id.save_item);

        View screen = AppDriver.shown(activity).requireView();
        // The faction is the field the test waits on; once it has arrived, the other fields are
        // read as already loaded.
        AppDriver.idleUntil("system info", () -> text(screen, R.id.textViewFaction).equals("BREVIA COOPERATIVE"));
        assertEquals("BREVIA", text(screen, R.id.textViewSystemName));
        // The distance shows two decimals with " LY" appended, and the population below is grouped
        // with commas.
        assertEquals("22.76 LY", text(screen, R.id.textViewDistanceFromSol));
        assertEquals("22.00", text(screen, R.id.tvX));
        assertEquals("350,000,000", text(screen, R.id.textViewPopulation));
        assertEquals("No", text(screen, R.id.textViewNeedsPermit));
        // Each station gets its own line, joined by "\n" with no trailing newline.
        assertEquals("VANTAGE ORBITAL\nBREVIA LANDING", text(screen, R.id.textViewStationsList));
        assertEquals("BREVIA 1", text(screen, R.id.textViewBodiesList));
    }

    @Test
    public void aPullAfterAFailedLoadShowsTheSystem() throws Exception {
        MainActivity activity = AppDriver.start();
        Submit_SystemInfo form = AppDriver.open(activity, 1);
        AppDriver.typeAndPick(form.requireView().findViewById(R.id.actvOriginSystem), "BRE", "BREVIA");

        // A server that doesn't know Brevia answers -1, which the screen reports as an error.
        Path data = Files.createTempFile("data", ".txt");
        // Replacing the start of Brevia's record with "#" leaves a data file in which Brevia
        // cannot be found.
        Files.writeString(data, Files.readString(AppDriver.DATA).replace("system|name=Brevia|", "#"));
        // Port 0 lets the server take any free port, which is read back through port().
        DataServer unknown = DataServer.start(0, data);
        try {
            // The edtradepad.server property tells the app which server to request from.
            System.setProperty("edtradepad.server", "http://127.0.0.1:" + unknown.port());
            AppDriver.tapMenu(activity, R.id.save_item);
            AppDriver.idleUntil("the error", () -> activity.getString(R.string.errormessage).equals(dialogMessage()));
        } finally {
            unknown.stop();
        }
        // The error dialog is dismissed before the retry on the same screen.
        ShadowDialog.getLatestDialog().dismiss();

        // Points the app back at the shared server, which still knows Brevia, before the retry.
        System.setProperty("edtradepad.server", "http://127.0.0.1:" + AppDriver.server().port());
        View screen = AppDriver.shown(activity).requireView();
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads its
        // private mListener. Calling onRefresh directly does what a pull would, without any touch
        // events.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipeContainer))).onRefresh();
        AppDriver.idleUntil("system info", () -> text(screen, R.id.textViewFaction).equals("BREVIA COOPERATIVE"));
    }

    /** Looks a body up through the body form and returns its screen once it has loaded. */
    private static View bodyInfo(String body) {
        // Each call starts a fresh activity. Every body looked up here lies in Azura, so the wait
        // is keyed on the system name.
        MainActivity activity = AppDriver.start();
        Submit_BodyInfo form = AppDriver.open(activity, 4);
        AppDriver.typeAndPick(form.requireView().findViewById(R.id.actvOriginBody), "AZ", body);
        AppDriver.tapMenu(activity, R.id.save_item);
        View screen = AppDriver.shown(activity).requireView();
        AppDriver.idleUntil("body info", () -> text(screen, R.id.textViewSystemName).equals("AZURA"));
        return screen;
    }

    @Test
    public void bodyInfoShowsTheBodyAndAPieOfItsMaterials() {
        View screen = bodyInfo("AZURA 1");
        assertEquals("HIGH METAL CONTENT WORLD", text(screen, R.id.textViewTypeName));
        assertEquals("310 LS", text(screen, R.id.textViewDta));
        assertEquals("12.5 D - TIDALLY LOCKED", text(screen, R.id.textViewRotationalPeriod));
        // Each material gets its own "NAME: n%" line, and the last line also ends with a newline.
        assertEquals("IRON: 22.4%\nNICKEL: 16.9%\nCHROMIUM: 10.1%\n", text(screen, R.id.textViewMaterials));
        LinearLayout chart = screen.findViewById(R.id.chart);
        assertTrue(chart.getChildAt(0) instanceof GraphicalView);

        // The pie's labels and legend are written in the app's font.
        List<Typeface> fonts = new ArrayList<>();
        // A view that has not been laid out has zero size, so it is laid out at 600 by 600 before
        // drawing.
        chart.getChildAt(0).layout(0, 0, 600, 600);
        // This Canvas subclass draws nothing. It only records the Paint typeface that comes with
        // each piece of text.
        chart.getChildAt(0).draw(new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                fonts.add(paint.getTypeface());
            }
        });
        // A non-empty list proves some text was drawn. A null typeface would mean that Paint
        // carried no font set.
        assertFalse(fonts.isEmpty());
        assertFalse(fonts.contains(null));
    }

    @Test
    public void aStarShowsItsLuminosityClassAndSubClass() {
        assertEquals("V, sub-class:Va", text(bodyInfo("AZURA A"), R.id.textViewLuminosity));
    }

    @Test
    public void bodyFieldsWithoutValuesReadNotRecordedAndSharesWithoutValuesAQuestionMark() {
        View screen = bodyInfo("AZURA 2");
        assertEquals("NOT RECORDED", text(screen, R.id.textViewVolcanism));
        assertEquals("NOT RECORDED", text(screen, R.id.textViewAge));
        // Without tidal locking the period has no " - TIDALLY LOCKED" suffix.
        assertEquals("2.1 D", text(screen, R.id.textViewRotationalPeriod));
        // A material whose share has no value shows "?" in place of the number.
        assertTrue(text(screen, R.id.textViewMaterials).endsWith("ARSENIC: ?%\n"));
    }

    @Test
    public void emptyAndUnknownNamesAreRefused() {
        MainActivity activity = AppDriver.start();
        Submit_SystemInfo systemForm = AppDriver.open(activity, 1);
        AutoCompleteTextView system = systemForm.requireView().findViewById(R.id.actvOriginSystem);
        system.setText("");
        AppDriver.tapMenu(activity, R.id.save_item);
        // An empty name is refused at once with missingfieldssystem, without waiting on any
        // request.
        assertEquals(activity.getString(R.string.missingfieldssystem), dialogMessage());

        system.setText("NOWHERE");
        AppDriver.tapMenu(activity, R.id.save_item);
        // An unknown name passes the form's check, and only the server's answer brings up
        // errormessage, so this check waits.
        AppDriver.idleUntil("the error dialog", () -> activity.getString(R.string.errormessage).equals(dialogMessage()));

        Submit_BodyInfo bodyForm = AppDriver.open(activity, 4);
        ((AutoCompleteTextView) bodyForm.requireView().findViewById(R.id.actvOriginBody)).setText("");
        AppDriver.tapMenu(activity, R.id.save_item);
        assertEquals(activity.getString(R.string.missingfieldsbody), dialogMessage());
    }
}
