/*
 * Holds one CampaignManager per placement id for the whole process. getOrCreateManager looks up or
 * creates the entry while holding a lock on the map, then calls startPollIfNeeded after the lock
 * is released. releaseManager removes the entry under the same lock, then calls release on what it
 * removed. After a release, the next getOrCreateManager for that id builds a new manager.
 */
package com.dravivan.sdk.db;

import android.content.Context;
import android.text.TextUtils;

import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one {@link CampaignManager} per placement and starts its polling once that is possible.
 */
public final class CampaignPollingManager {

    private static final String TAG = "CampaignPollingManager";
    /**
     * This is a ConcurrentHashMap, but it is also locked as a whole. That lock makes the
     * get-then-put in getOrCreateManager atomic, so two threads can never create two managers for
     * one placement.
     */
    private static final Map<String, CampaignManager> MANAGERS = new ConcurrentHashMap<>();

    private CampaignPollingManager() {
    }

    /**
     * The placement's campaign manager, created when missing. Each call also tries to start its
     * polling (see {@link CampaignManager#isPollNotStarted()}). Null without a context or id.
     */
    public static CampaignManager getOrCreateManager(Context context, String placementId) {
        if (context == null || TextUtils.isEmpty(placementId)) {
            return null;
        }
        CampaignManager manager;
        synchronized (MANAGERS) {
            manager = MANAGERS.get(placementId);
            if (manager == null) {
                manager = new CampaignManager(context, placementId);
                MANAGERS.put(placementId, manager);
                DeveloperLog.LogD(TAG + " created manager, placementId = " + placementId);
            }
        }
        // This runs on every lookup, not only on creation, and outside the lock, so starting
        // polling never blocks lookups of other placements.
        manager.startPollIfNeeded();
        return manager;
    }

    /**
     * Stops the placement's polling and forgets its manager (called when the placement's ads
     * manager is destroyed). The stored campaigns stay.
     */
    public static void releaseManager(String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        CampaignManager manager;
        synchronized (MANAGERS) {
            // Removing under the same lock keeps a release from interleaving with a concurrent
            // create for the same id.
            manager = MANAGERS.remove(placementId);
        }
        if (manager != null) {
            // release is called after the lock is dropped, and only when an entry existed.
            // Releasing an unknown or already released id does nothing.
            manager.release();
        }
    }
}
