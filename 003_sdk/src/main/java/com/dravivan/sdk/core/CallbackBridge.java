/*
 * Keeps a static concurrent map from placement id to the ads manager that owns it, so an ad page
 * started by an intent can reach its manager without holding a reference. Registration, lookup and
 * removal each ignore an empty id, and one placement holds one manager at a time.
 */
package com.dravivan.sdk.core;

import android.text.TextUtils;

import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lets an ad page reach the manager that opened it. A manager registers itself under its
 * placement id just before it starts the page; the page looks it up with the "placementId" extra
 * of its intent. The entry is removed when the manager is destroyed.
 */
public final class CallbackBridge {

    private static final String TAG = "CallbackBridge";

    /**
     * ConcurrentHashMap lets registration, lookup and removal run from different threads without a
     * lock; it rejects null keys and values, which the guards in each method keep out.
     */
    private static final Map<String, AbstractAdsManager> MANAGERS = new ConcurrentHashMap<>();

    private CallbackBridge() {
    }

    /**
     * Registers the manager for the placement, replacing any earlier one. An empty id or a null
     * manager is ignored.
     */
    public static void addListenerToMap(String placementId, AbstractAdsManager adsManager) {
        if (TextUtils.isEmpty(placementId) || adsManager == null) {
            return;
        }
        MANAGERS.put(placementId, adsManager);
        DeveloperLog.LogD(TAG, "add, placementId=" + placementId + ", manager=" + adsManager.hashCode());
    }

    /**
     * The manager registered for the placement, or null when there is none (or the id is empty).
     */
    public static AbstractAdsManager getListener(String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return null;
        }
        return MANAGERS.get(placementId);
    }

    public static void removeListenerFromMap(String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        MANAGERS.remove(placementId);
        DeveloperLog.LogD(TAG, "remove, placementId=" + placementId);
    }
}
