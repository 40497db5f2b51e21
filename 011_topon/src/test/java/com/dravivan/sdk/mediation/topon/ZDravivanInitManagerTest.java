/*
 * Checks ZDravivanInitManager's one-time init. Two inits in a row both succeed but send one /init
 * request, which carries the manifest's app key in its query and top_on in its body and is
 * followed by an adapter_init_success BI event. An init that fails while the server is down
 * reports 135 and is tried again by the next call. Constructing ZDravivanATInitConfig starts the
 * init by itself, so a later init() sends nothing.
 */
package com.dravivan.sdk.mediation.topon;

import static org.junit.Assert.assertEquals;

import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.InitImp;
import com.dravivan.sdk.testing.SdkTesting;
import com.dravivan.sdk.utils.error.InternalError;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZDravivanInitManagerTest extends TopOnTest {

    /**
     * Callbacks may run on a thread other than the test's, which polls the list's size while they
     * add to it.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    private void init() {
        // n is the count before this call, so the wait ends on this call's own callback. For the
        // second init, n is 1 and the wait lasts until there are 2 results.
        int n = results.size();
        ZDravivanInitManager.getInstance().init(host.app, true, new InitCallback() {
            @Override
            public void onSuccess() {
                results.add("onSuccess");
            }

            @Override
            public void onError(InternalError result) {
                results.add("onError " + result.getErrorCode());
            }
        });
        SdkTesting.waitFor(() -> results.size() > n, SdkTesting.TIMEOUT_MS);
    }

    @Test
    public void initsOnceWithTheManifestsAppKey() throws Exception {
        init();
        // Already initialised, so this call succeeds without a new /init request.
        init();

        assertEquals(List.of("onSuccess", "onSuccess"), results);
        assertEquals(1, server.received("/init").size());
        assertEquals("myKey", server.received("/init").get(0).query().get("app_key"));
        assertEquals("top_on", new JSONObject(server.received("/init").get(0).body()).getString("mediation"));
        assertEquals("myKey", events("adapter_init_success", 1).get(0).getString("app_key"));
    }

    @Test
    public void aFailedInitIsTriedAgain() throws Exception {
        server.stop();
        init();
        // The new server is stored in the field so the teardown stops it. Its received list starts
        // empty, so the 1 below counts only the retry, not the attempt made against the stopped
        // server.
        server = SdkTesting.startServer();
        init();

        assertEquals(List.of("onError 135", "onSuccess"), results);
        assertEquals(1, server.received("/init").size());
    }

    @Test
    public void theInitConfigStartsTheInit() {
        new ZDravivanATInitConfig(host.app, true);
        // Waiting until InitImp reports init before calling init() makes the count of 1 show that
        // init() added no request of its own.
        SdkTesting.waitFor(InitImp::isInit, SdkTesting.TIMEOUT_MS);

        init();
        assertEquals(1, server.received("/init").size());
    }
}
