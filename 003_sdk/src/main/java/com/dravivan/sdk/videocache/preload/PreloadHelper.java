package com.dravivan.sdk.videocache.preload;

import android.text.TextUtils;

import com.dravivan.sdk.utils.async.MatExecutor;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.videocache.HttpProxyCacheServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fills the {@link HttpProxyCacheServer} ahead of playback: each URL is downloaded once, in the
 * background, up to the preload size. Loading a URL that is already on its way only adds the
 * listener. Progress goes to the cache server's listeners; failures to the {@link PreloadListener}s
 * of the load.
 */
public class PreloadHelper {

    private static final String TAG = "PreloadHelper";

    /**
     * Bytes to fetch per URL. Unlimited until set, so a file is fetched whole.
     */
    private volatile long mPreloadSize = Long.MAX_VALUE;

    private final Map<String, Task> mTasks = new ConcurrentHashMap<>();

    private static final class Task {
        final HttpProxyCacheServer.Download download = new HttpProxyCacheServer.Download();
        final List<PreloadListener> listeners = new CopyOnWriteArrayList<>();
    }

    private PreloadHelper() {
    }

    private static final class Holder {
        private static final PreloadHelper INSTANCE = new PreloadHelper();
    }

    public static PreloadHelper getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Bytes to fetch per URL from now on; 0 or less means the whole file.
     */
    public void setPreloadSize(long preloadSize) {
        this.mPreloadSize = preloadSize > 0 ? preloadSize : Long.MAX_VALUE;
    }

    /**
     * Starts fetching the URL into the server's cache, unless it is already being fetched. A file
     * already cached is reported complete to the server's listeners at once.
     */
    public void load(final HttpProxyCacheServer server, final String url, PreloadListener listener) {
        if (server == null || TextUtils.isEmpty(url)) {
            fail(listener, "preload: no cache server or empty url");
            return;
        }
        final Task task;
        synchronized (mTasks) {
            Task running = mTasks.get(url);
            if (running != null) {
                if (listener != null) {
                    running.listeners.add(listener);
                }
                return;
            }
            task = new Task();
            if (listener != null) {
                task.listeners.add(listener);
            }
            mTasks.put(url, task);
        }
        final long size = mPreloadSize;
        try {
            MatExecutor.executeIO(new Runnable() {
                @Override
                public void run() {
                    runTask(server, url, size, task);
                }
            });
        } catch (Exception e) {
            // The pool refused the task.
            finish(url, task);
            failAll(task, "preload not started: " + e.getMessage());
        }
    }

    /**
     * Forgets the load's listeners for the URL, so they hear no failure any more. With
     * cancelDownload the download stops too (what it fetched stays for a later load); without,
     * it goes on filling the cache.
     */
    public void stopPreload(String url, boolean cancelDownload) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Task task;
        synchronized (mTasks) {
            task = cancelDownload ? mTasks.remove(url) : mTasks.get(url);
        }
        if (task == null) {
            return;
        }
        task.listeners.clear();
        if (cancelDownload) {
            DeveloperLog.LogD(TAG + " stop " + url);
            task.download.cancel();
        }
    }

    private void runTask(HttpProxyCacheServer server, String url, long size, Task task) {
        try {
            boolean complete = server.download(url, size, task.download);
            DeveloperLog.LogD(TAG + " preload " + url + " complete=" + complete);
        } catch (IOException e) {
            if (!task.download.isCancelled()) {
                DeveloperLog.LogD(TAG + " preload failed " + url + ": " + e.getMessage());
                failAll(task, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, TAG);
            failAll(task, e.toString());
        } finally {
            finish(url, task);
        }
    }

    private void finish(String url, Task task) {
        synchronized (mTasks) {
            if (mTasks.get(url) == task) {
                mTasks.remove(url);
            }
        }
    }

    /**
     * Posted; listeners that stopPreload dropped in the meantime are not told.
     */
    private void failAll(final Task task, final String reason) {
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (PreloadListener listener : task.listeners) {
                    try {
                        listener.failed(reason);
                    } catch (Exception e) {
                        CrashUtil.getSingleton().reportSDKException(e, TAG);
                    }
                }
            }
        }, 0);
    }

    private static void fail(final PreloadListener listener, final String reason) {
        if (listener == null) {
            return;
        }
        // Posted, so the caller finishes setting up before it hears the failure.
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.failed(reason);
            }
        }, 0);
    }
}
