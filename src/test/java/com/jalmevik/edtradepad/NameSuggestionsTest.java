/*
 * Robolectric tests that start MainActivity through AppDriver and check three things: that typing
 * in the station form's system field suggests systems and then that system's stations, that the
 * form still saves when its data server is already stopped, and that HttpUtil's post and get send
 * those request methods. For the last check, a local HttpServer records each request method and
 * answers "OK", and HttpUtil is pointed at it through the "edtradepad.server" system property.
 */
package com.jalmevik.edtradepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import edserver.DataServer;

/** Name suggestions in a form, a form whose lookup fails, and the HTTP helper's POST. */
@RunWith(RobolectricTestRunner.class)
public class NameSuggestionsTest {

    @Test
    public void systemLettersSuggestNamesAndThePickedSystemItsStations() {
        MainActivity activity = AppDriver.start();
        Submit_StationInfo form = AppDriver.open(activity, 2);
        AutoCompleteTextView system = form.requireView().findViewById(R.id.actvOriginSystem);
        AutoCompleteTextView station = form.requireView().findViewById(R.id.actvOriginStation);

        AppDriver.typeAndPick(system, "BR", "BREVIA");
        assertEquals(Arrays.asList("BREVIA"), AppDriver.items(system.getAdapter()));
        // Station suggestions arrive only after a system is picked, so the test waits until the
        // station adapter holds both names before it compares them.
        AppDriver.idleUntil("stations", () -> station.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("VANTAGE ORBITAL", "BREVIA LANDING"), AppDriver.items(station.getAdapter()));
    }

    @Test
    public void aFailedLookupLeavesTheFormUsable() throws Exception {
        // Port 0 lets the operating system choose a free port; the activity is wired to this
        // server and the server is then stopped, so every later lookup reaches a closed port.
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
        // A refused lookup must leave the adapter empty, not filled with stale or partial names.
        assertEquals(0, system.getAdapter().getCount());
        station.setText("HALLEY PORT");
        AppDriver.tapMenu(activity, R.id.save_item);
        assertTrue(AppDriver.shown(activity) instanceof Fragment_ViewPager);
    }

    @Test
    public void postSendsAPostAndGetAGet() throws Exception {
        MainActivity activity = AppDriver.start();
        // The handler runs on the server's threads and the callbacks may run on HttpUtil's, so
        // both lists are thread-safe copies written from outside the test thread.
        List<String> methods = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            methods.add(exchange.getRequestMethod());
            // The length 2 matches the two bytes of "OK" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        server.start();
        // The URLs below name another host; the assertions rely on this property routing both
        // requests to the local server.
        System.setProperty("edtradepad.server", "http://127.0.0.1:" + server.getAddress().getPort());
        List<String> answers = new CopyOnWriteArrayList<>();
        HttpUtil.HttpCallback callback = new HttpUtil.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                answers.add(result);
            }

            @Override
            public void onFailure() {
                answers.add("failure");
            }
        };
        new HttpUtil(activity, "Test").post("https://tradeserver.example/queries/test.php?a=1", callback);
        new HttpUtil(activity, "Test").get("https://tradeserver.example/queries/test.php?a=1", callback);
        // Polls at most 100 times at 50 ms, about five seconds, and stops as soon as both answers
        // are in.
        for (int i = 0; i < 100 && answers.size() < 2; i++) Thread.sleep(50);
        server.stop(0);
        assertEquals(Arrays.asList("OK", "OK"), answers);
        // The expected order assumes the post arrives before the get, as issued.
        assertEquals(Arrays.asList("POST", "GET"), methods);
    }
}
