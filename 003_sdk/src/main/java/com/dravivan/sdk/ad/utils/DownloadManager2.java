package com.dravivan.sdk.ad.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.IOUtil;
import com.dravivan.sdk.utils.async.MatExecutor;
import com.dravivan.sdk.utils.async.RejectRunnable;
import com.dravivan.sdk.utils.device.DeviceUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.request.network.AdRequest;
import com.dravivan.sdk.utils.request.network.Headers;
import com.dravivan.sdk.utils.request.network.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads ad resources into the {@link Cache} on the SDK's IO pool. A resource already cached is
 * not fetched again, and requests for a URL that is still downloading wait for that download
 * instead of starting another one.
 */
public final class DownloadManager2 {

    private static final String TAG = "DownloadManager2";

    /**
     * Told once per request when the resource is on disk (the file) or could not be fetched
     * (null). Called on an SDK worker thread, or on the calling thread when the URL is unusable.
     */
    public interface OnResDownloaded {
        void onCompleted(String url, File file);
    }

    /**
     * URL -> callbacks waiting for its download in flight (null entries stand for callers that
     * passed none).
     */
    private static final Map<String, List<OnResDownloaded>> PENDING = new HashMap<>();

    private DownloadManager2() {
    }

    /**
     * Makes sure the resource of the URL is cached, then tells the callback (which may be null).
     * http(s) URLs are downloaded; a file:// URL is answered with its file when it exists; other
     * URLs fail.
     */
    public static void downloadFile(final String url, OnResDownloaded callback) {
        // A null or empty URL fails immediately, and the callback receives the URL exactly as
        // passed, possibly null.
        if (TextUtils.isEmpty(url)) {
            notifyOne(callback, url, null);
            return;
        }
        if (url.startsWith("file://")) {
            // Local files are never copied into the cache. The callback gets the file itself, or
            // null when the path is missing or names a directory.
            String path = Uri.parse(url).getPath();
            File file = path == null ? null : new File(path);
            notifyOne(callback, url, file != null && file.isFile() ? file : null);
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            DeveloperLog.LogD(TAG + " unsupported url: " + url);
            notifyOne(callback, url, null);
            return;
        }
        // Lookup and insert share one lock, so two threads asking for the same URL cannot both
        // find no entry and start two downloads. Later callers, null callbacks included, only join
        // the list and return.
        synchronized (PENDING) {
            List<OnResDownloaded> waiting = PENDING.get(url);
            if (waiting != null) {
                waiting.add(callback);
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(callback);
            PENDING.put(url, waiting);
        }
        // Queued outside the lock so the executor call never blocks other requesters. Both
        // rejection and completion go through finish, so the URL's entry is always removed and a
        // later request can try again.
        MatExecutor.executeIO(new RejectRunnable() {
            @Override
            public void rejected() {
                DeveloperLog.LogD(TAG + " rejected: " + url);
                finish(url, null);
            }

            @Override
            public void run() {
                File file = null;
                // Throwable is caught so finish always runs. Otherwise the URL would stay in
                // PENDING and every later request for it would only join a list that is never
                // answered.
                try {
                    file = fetch(url);
                } catch (Throwable e) {
                    DeveloperLog.LogD(TAG + " download failed, url = " + url + ", error = " + e);
                }
                finish(url, file);
            }
        });
    }

    /**
     * Returns the cached file, downloading it first when needed; null when it cannot be had.
     */
    private static File fetch(String url) throws Throwable {
        Context context = ApplicationUtil.getInstance().getApplicationContext();
        File target = Cache.getCacheFile(context, url, null);
        if (target == null) {
            return null;
        }
        if (target.isFile() && target.length() > 0) {
            // Marks the resource as recently used for Cache.init's eviction.
            long now = System.currentTimeMillis();
            target.setLastModified(now);
            File dir = target.getParentFile();
            if (dir != null) {
                dir.setLastModified(now);
            }
            DeveloperLog.LogD(TAG + " cache hit: " + url);
            return target;
        }
        File dir = target.getParentFile();
        // The second exists() accepts a directory created meanwhile by another thread.
        if (dir == null || (!dir.exists() && !dir.mkdirs() && !dir.exists())) {
            return null;
        }
        long start = System.currentTimeMillis();
        // Resources may sit on any host, so only the user agent goes with them, not the SDK's
        // API headers.
        Headers headers = new Headers();
        String ua = DeviceUtil.getUserAgentStr(context);
        if (!TextUtils.isEmpty(ua)) {
            headers.set("User-Agent", headerSafe(ua));
        }
        Response response = null;
        InputStream in = null;
        OutputStream out = null;
        // The body is written next to the target under TMP_SUFFIX and renamed in only once
        // complete and non-empty, so the real name never shows a partial file. The finally block
        // deletes any temp file left behind.
        File tmp = new File(dir, target.getName() + Cache.TMP_SUFFIX);
        try {
            response = AdRequest.get().url(url).headers(headers).downloadFile(true).syncRequest();
            // Only 2xx counts, minus 204, which has no body. Any other code, including a 3xx that
            // reaches this point, yields null and leaves the cache untouched.
            if (response == null || response.code() < 200 || response.code() >= 300 || response.code() == 204) {
                DeveloperLog.LogD(TAG + " bad response, url = " + url + ", code = "
                        + (response == null ? -1 : response.code()));
                return null;
            }
            in = response.getBodyStream();
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
            }
            out.flush();
            // out is closed and cleared before the rename, so the data is fully written and the
            // finally block does not close it twice.
            IOUtil.closeQuietly(out);
            out = null;
            if (total == 0) {
                return null;
            }
            // A target still present here is not a usable file, because the hit check above
            // returned otherwise. It is removed first, since File.renameTo is not guaranteed to
            // replace an existing file.
            if (target.exists() && !target.delete()) {
                return null;
            }
            if (!tmp.renameTo(target)) {
                return null;
            }
            DeveloperLog.LogD(TAG + " downloaded " + total + " bytes in "
                    + (System.currentTimeMillis() - start) + " ms, url = " + url);
            return target;
        } finally {
            IOUtil.closeQuietly(out);
            IOUtil.closeQuietly(in);
            IOUtil.closeQuietly(response);
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * OkHttp refuses header values outside printable ASCII; those characters become '?'.
     */
    private static String headerSafe(String value) {
        // Example: "Agent é" becomes "Agent ?"; tab is kept because HTTP allows it inside header
        // values.
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            builder.append((c == '\t' || (c >= 0x20 && c < 0x7f)) ? c : '?');
        }
        return builder.toString();
    }

    /**
     * The whole list is taken under the lock and the callbacks run after the lock is released. A
     * slow callback then never holds PENDING, and a callback that calls downloadFile for the same
     * URL starts a fresh download.
     */
    private static void finish(String url, File file) {
        List<OnResDownloaded> waiting;
        synchronized (PENDING) {
            waiting = PENDING.remove(url);
        }
        if (waiting == null) {
            return;
        }
        for (OnResDownloaded callback : waiting) {
            notifyOne(callback, url, file);
        }
    }

    /**
     * An exception from one callback is logged and swallowed so the rest of the waiting list is
     * still told.
     */
    private static void notifyOne(OnResDownloaded callback, String url, File file) {
        if (callback == null) {
            return;
        }
        try {
            callback.onCompleted(url, file);
        } catch (Throwable e) {
            DeveloperLog.LogE(TAG + " callback error, url = " + url, e);
        }
    }
}
