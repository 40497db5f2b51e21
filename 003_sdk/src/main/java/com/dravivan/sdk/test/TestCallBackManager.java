/*
 * Keeps one manager per key in a process-wide concurrent map and turns test placement ids back
 * into real ones. Callers look a manager up by key through getAndCreate, which maps a null key to
 * the empty key, and strip a test suffix with deTestPlacementId before asking for the real
 * placement.
 */
package com.dravivan.sdk.test;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test hook, active only in the test environment (DravivanDebugUtils.testEnv). A test may give a
 * placement id a suffix after {@link #TEST_SEPARATOR} (e.g. "1234#run7") so that concurrent loads
 * of the same placement have their own keys; the SDK loads the real placement ("1234") and, when
 * a load finishes, tells the managers of both keys that they are idle. Managers live for the whole
 * process, one per key.
 */
public class TestCallBackManager {

    public static final String TEST_SEPARATOR = "#";

    private static final Map<String, TestCallBackManager> MANAGERS = new ConcurrentHashMap<>();

    private TestCallBackManager(String key) {
    }

    /**
     * The manager for this key, created on first use. A null key is treated as "".
     */
    public static TestCallBackManager getAndCreate(String key) {
        String k = key == null ? "" : key;
        // computeIfAbsent on the concurrent map builds at most one manager per key, so threads
        // racing on a first call for the same key get the same instance.
        return MANAGERS.computeIfAbsent(k, TestCallBackManager::new);
    }

    /**
     * The placement id without its test suffix: the part before the first {@link #TEST_SEPARATOR},
     * or the id itself when it has none.
     */
    public static String deTestPlacementId(String placementId) {
        if (placementId == null) {
            return null;
        }
        int index = placementId.indexOf(TEST_SEPARATOR);
        // The cut is at the first separator, so "1234#run7#b" gives "1234", "#x" gives "" and
        // "1234" comes back unchanged.
        return index < 0 ? placementId : placementId.substring(0, index);
    }

    /**
     * The key's load has gone idle. Nothing registers work for that point, so there is nothing to
     * run.
     */
    public void executeIdleCallBack() {
    }
}
