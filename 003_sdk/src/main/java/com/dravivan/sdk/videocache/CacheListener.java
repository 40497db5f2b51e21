package com.dravivan.sdk.videocache;

import java.io.File;

/**
 * Progress of a file being cached by {@link HttpProxyCacheServer}, delivered on the UI thread.
 */
public interface CacheListener {

    /**
     * @param cacheFile         where the file is being written (its final place once complete)
     * @param url               the file's original URL, as registered
     * @param percentsAvailable share of the file on disk, 0 to 100; 100 means complete
     */
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
