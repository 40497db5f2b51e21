/*
 * Adds a video-ready flag to the page load flags inherited from ThreadSafeBoolean and combines
 * them into two readiness checks: one for the web page alone and one for the page plus the video.
 */
package com.dravivan.sdk.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Load flags of an ad view. The web page counts as loaded once both the page-finished callback
 * (setLoadFinish) and the page's own window load event (setOnLoad) have arrived; a new page start
 * clears the first flag, so a reload has to reach both again. Hybrid views add a third flag for
 * the native video.
 *
 * Each flag is read and written atomically, but the combined checks read the flags one after the
 * other, so another thread may change one between two reads.
 */
public class AdCacheSafeBoolean extends ThreadSafeBoolean {

    /**
     * Starts false, so isWebViewAndVideoLoaded stays false until setVideoAdLoad(true) is called,
     * even when the page itself is fully loaded.
     */
    private final AtomicBoolean isVideoAdLoad = new AtomicBoolean(false);

    public boolean isVideoAdLoad() {
        return isVideoAdLoad.get();
    }

    public void setVideoAdLoad(boolean videoAdLoad) {
        isVideoAdLoad.set(videoAdLoad);
    }

    /**
     * Both the page-finished flag and the window load flag are set.
     */
    public boolean isWebViewLoaded() {
        return isLoadFinish() && isOnLoad();
    }

    /**
     * The web page is loaded and the video is ready too.
     */
    public boolean isWebViewAndVideoLoaded() {
        return isWebViewLoaded() && isVideoAdLoad();
    }
}
