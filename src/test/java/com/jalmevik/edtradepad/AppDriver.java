package com.jalmevik.edtradepad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import edserver.DataServer;

/** Drives the app as a user would, against the stand-in data server on 127.0.0.1. */
final class AppDriver {

    /**
     * Relative to the working directory, the project root when Maven runs the tests.
     */
    static final Path DATA = Paths.get("stubs/server/data.txt");
    /**
     * One server is shared by every test in the JVM.
     */
    private static DataServer server;

    private AppDriver() {
    }

    /** The stand-in on the project's data file, started once for all tests. */
    static DataServer server() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port, which port() reports.
                server = DataServer.start(0, DATA);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    static MainActivity start() {
        return start(server());
    }

    static MainActivity start(DataServer dataServer) {
        return launch(dataServer).get();
    }

    /** Starts the app as the launcher does, with its server setting pointing at dataServer. */
    static ActivityController<MainActivity> launch(DataServer dataServer) {
        // Must be set before the activity is built, since the app takes its server setting as it
        // starts.
        System.setProperty("edtradepad.server", "http://127.0.0.1:" + dataServer.port());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Runs only tasks already queued on the main looper; answers from other threads need
        // idleUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the server's answers arrive. */
    static void idleUntil(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 15 s, then fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens a screen from the drawer and returns the fragment it shows. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T open(MainActivity activity, int position) {
        activity.onNavigationDrawerItemSelected(position);
        idle();
        // The cast is unchecked; a wrong T fails with ClassCastException in the caller.
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static Fragment shown(MainActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the toolbar item, such as the forms' "go". */
    static void tapMenu(MainActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** Swipes a row of a result list to the left, as ItemTouchHelper reports a finished swipe. */
    static void swipeLeft(RecyclerView list, int position) throws ReflectiveOperationException {
        // Rows need views before ItemTouchHelper's callback can be given a holder.
        layOutTall(list);
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // Reads ItemTouchHelper's private mCallback field, so this depends on that field's
                // name.
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i)))
                        .onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
            }
        }
        idle();
    }

    /** Lays a result list out tall enough to hold every row as a view. */
    private static void layOutTall(RecyclerView list) {
        idle();
        // Rows that lie beyond 20000 px have no view holder, and findViewHolderForAdapterPosition
        // then returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
    }

    /** The text of one view of every row of a result list, in list order. */
    static List<String> rows(RecyclerView list, int textViewId) {
        layOutTall(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(textViewId)).getText().toString());
        }
        return texts;
    }

    /** Ticks items of a multi-selection spinner in its dialog, in the order given. */
    static void tick(MultiSelectionSpinner spinner, int... positions) {
        spinner.performClick();
        // The latest dialog is the one the spinner click just opened.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int position : positions) {
            choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
        }
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<>();
        // String.valueOf turns a null item into "null" instead of throwing.
        for (int i = 0; i < adapter.getCount(); i++) items.add(String.valueOf(adapter.getItem(i)));
        return items;
    }

    /** Types into a name field and, once the server's suggestions arrive, picks one. */
    static void typeAndPick(AutoCompleteTextView field, String typed, String pick) {
        field.requestFocus();
        field.setText(typed);
        // Waits for the server's answer, since names arrive asynchronously.
        idleUntil("suggestion " + pick, () -> items(field.getAdapter()).contains(pick));
        // The position counts within the adapter's filtered items, which is what the item listener
        // expects.
        int position = items(field.getAdapter()).indexOf(pick);
        // What a tap on the suggestion does: the text is replaced without filtering again, then
        // the field's listener hears which item was picked.
        field.setText(pick, false);
        field.getOnItemClickListener().onItemClick(null, field, position, position);
        idle();
    }
}
