package com.dravivan.sdk.videocache.preload;

/**
 * Outcome of a {@link PreloadHelper#load} that went wrong; progress and success are reported to
 * the cache server's {@link com.dravivan.sdk.videocache.CacheListener}s. Delivered on the UI
 * thread.
 */
public interface PreloadListener {

    /**
     * The download failed: no connection, an HTTP error status, or the disk.
     */
    void failed(String errorReason);
}
