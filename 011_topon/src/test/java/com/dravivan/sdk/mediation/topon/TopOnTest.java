/*
 * Base for the TopOn adapter tests, run under Robolectric. Each test gets a freshly reset SDK and
 * init guard, an ad server started through TopOnHost, the app key and a new host, and the server
 * is stopped after the test. Subclasses drive adapters only through load, showClickAndClose and
 * events, each of which waits for the asynchronous outcome so that assertions run on settled
 * state. host.calls is shared by all three helpers, and each clears it before acting.
 */
package com.dravivan.sdk.mediation.topon;

import com.dravivan.sdk.example.TopOnHost;
import com.dravivan.sdk.testing.SdkTesting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stub.adserver.StandInAdServer;

/**
 * Each test starts as a new app would: the SDK and the adapters' init guard not initialised, the
 * app key "myKey" in the manifest, and the stand-in ad server serving the core example's
 * placements (1001 banner ... 1006 splash). {@link #host} plays TopOn.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TopOnTest {

    protected StandInAdServer server;
    protected TopOnHost host;

    @Before
    public void start() throws Exception {
        SdkTesting.reset();
        SdkTesting.resetInitGuard(ZDravivanInitManager.class);
        // The field can be replaced during a test (ZDravivanInitManagerTest starts a new server
        // after stopping this one), and the teardown stops whichever server it then holds.
        server = TopOnHost.startServer();
        SdkTesting.setAppKey("myKey");
        host = new TopOnHost();
    }

    @After
    public void stop() {
        // System properties are JVM-wide and outlive a test, so this one is cleared to keep one
        // test's setting from reaching the next.
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        server.stop();
    }

    /** TopOn's load or bid, waiting for its outcome; {@link TopOnHost#calls} holds only this. */
    protected void load(Object adapter, String placementId, boolean bid) {
        host.calls.clear();
        host.load(adapter, placementId, bid);
        // Returns once any of these calls is made (a load's success or error, or a bid's answer),
        // so the caller can assert right away.
        host.waitFor("onAdCacheLoaded", "onAdLoadError", "onC2SBiddingResultWithCache");
    }

    /**
     * TopOn shows the ad, and the page and the user play their part: impression, a tap on the
     * ad, close ({@link TopOnHost#play}). Returns the calls into TopOn this made.
     */
    protected List<String> showClickAndClose(Object adapter) {
        host.calls.clear();
        host.show(adapter);
        host.play(server.url() + "/landing");
        // This is the live host.calls list, not a copy, so the next helper call clears what a
        // caller still holds.
        return host.calls;
    }

    /** Waits for {@code n} BI events of that name; returns the properties of all so far. */
    protected List<JSONObject> events(String name, int n) {
        List<JSONObject> events = new ArrayList<>();
        SdkTesting.waitFor(() -> {
            // server.received returns every request so far, so the list is rebuilt on each poll;
            // otherwise the same event would be counted twice.
            events.clear();
            try {
                for (StandInAdServer.Received r : server.received("/bi")) {
                    // Each /bi body holds a data array, and only entries whose #event_name matches
                    // are kept, as their properties object.
                    JSONArray data = new JSONObject(r.body()).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        if (name.equals(data.getJSONObject(i).getString("#event_name"))) {
                            events.add(data.getJSONObject(i).getJSONObject("properties"));
                        }
                    }
                }
            } catch (Exception e) {
                // JSON errors are checked exceptions, so they are rethrown as an AssertionError,
                // which is unchecked.
                throw new AssertionError(e);
            }
            // The wait ends at n or more matches. With n = 1 and two matching events already sent,
            // both are returned.
            return events.size() >= n;
        }, SdkTesting.TIMEOUT_MS);
        return events;
    }
}
