/*
 * download blocks on an OkHttp call, so it belongs off the UI thread. It writes to a part file
 * named after the final one, then renames it into place. getProxyUrl and isCached only check
 * whether the final file exists, so a file counts as cached only after that rename. Progress goes
 * through notifyProgress to the listener lists kept per URL, and a Download object lets another
 * thread stop the transfer. trim runs after every completed download.
 */
package com.dravivan.sdk.videocache;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.request.network.DravivanHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The SDK's video cache. Media files are downloaded once into the app's cache directory (a folder
 * of its own, one file per URL, named after the URL's MD5) and then played from there:
 * {@link #getProxyUrl(String)} hands out the local file's URL once the file is complete, and the
 * original URL until then. Progress is reported to the {@link CacheListener}s registered for the
 * URL. A download that stops half way keeps its part and continues from there next time when the
 * server supports ranges. The cache is kept under 512 MB by dropping the least recently used
 * files.
 */
public class HttpProxyCacheServer {

    private static final String TAG = "HttpProxyCacheServer";
    private static final String CACHE_DIR = "dravivan-video-cache";
    /**
     * Part files are the final name plus this suffix, which is how trim tells them apart.
     */
    private static final String TEMP_SUFFIX = ".download";
    /**
     * 536,870,912 bytes, and part files count toward it.
     */
    private static final long MAX_CACHE_SIZE = 512L * 1024 * 1024;
    /**
     * One read chunk is also the step at which cancellation and maxBytes are checked, so a stop
     * can overshoot by up to 16 KiB.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * volatile so the double-checked locking below never hands out a half-built instance.
     */
    private static volatile HttpProxyCacheServer sInstance;

    private final File mCacheRoot;
    /**
     * Keyed by the URL text exactly as passed, the same text that names the file. Copy-on-write
     * lists let notifyProgress iterate while other threads register or unregister.
     */
    private final ConcurrentHashMap<String, List<CacheListener>> mListeners = new ConcurrentHashMap<>();

    private HttpProxyCacheServer(File cacheRoot) {
        this.mCacheRoot = cacheRoot;
    }

    /**
     * The one cache of the process. The context is only used on the first call, for the cache
     * directory; without one the system's temporary directory is used.
     */
    public static HttpProxyCacheServer getInstance(Context context) {
        if (sInstance == null) {
            synchronized (HttpProxyCacheServer.class) {
                if (sInstance == null) {
                    File base = null;
                    if (context != null) {
                        // The application context is used when there is one, so the process-wide
                        // singleton never pins an Activity.
                        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                        base = app.getCacheDir();
                    }
                    if (base == null) {
                        base = new File(System.getProperty("java.io.tmpdir", "."));
                    }
                    sInstance = new HttpProxyCacheServer(new File(base, CACHE_DIR));
                }
            }
        }
        return sInstance;
    }

    /**
     * What a player should open for the URL: the cached file's URL (file://...) once the whole
     * file is cached, otherwise the URL itself.
     */
    public String getProxyUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        File file = getCacheFile(url);
        // Only the rename in fetch creates the final name, so existence means the download
        // finished.
        if (file.exists()) {
            // Marks it recently used, for the size limit.
            file.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(file).toString();
        }
        return url;
    }

    /**
     * Whether the whole file for the URL is on disk.
     */
    public boolean isCached(String url) {
        return !TextUtils.isEmpty(url) && getCacheFile(url).exists();
    }

    /**
     * Where the complete file for the URL is (or will be) kept.
     */
    private File getCacheFile(String url) {
        return new File(mCacheRoot, md5(url) + extensionOf(url));
    }

    /**
     * Adds a listener for the URL's progress. The same listener may be registered for several
     * URLs.
     */
    public void registerCacheListener(CacheListener cacheListener, String url) {
        if (cacheListener == null || TextUtils.isEmpty(url)) {
            return;
        }
        List<CacheListener> listeners = mListeners.get(url);
        // When two threads register the first listener for a URL at once, putIfAbsent picks one
        // list and the other thread adopts it, so no listener is lost.
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
            List<CacheListener> previous = mListeners.putIfAbsent(url, listeners);
            if (previous != null) {
                listeners = previous;
            }
        }
        // Registering the same listener twice for a URL is a no-op, so it hears each report once.
        if (!listeners.contains(cacheListener)) {
            listeners.add(cacheListener);
        }
    }

    /**
     * Removes the listener from every URL it was registered for. Reports already on their way to
     * the UI thread are not delivered to it.
     */
    public void unregisterCacheListener(CacheListener cacheListener) {
        if (cacheListener == null) {
            return;
        }
        // Lists emptied this way stay in the map.
        for (List<CacheListener> listeners : mListeners.values()) {
            listeners.remove(cacheListener);
        }
    }

    /**
     * A download in progress, which another thread may stop.
     */
    public static final class Download {
        private volatile boolean mCancelled;
        /**
         * fetch replaces this on each attempt, including the restart after a 416, so cancel always
         * reaches the request in flight.
         */
        private volatile Call mCall;

        public void cancel() {
            mCancelled = true;
            // Read once, as fetch may swap the call between the check and the cancel.
            Call call = mCall;
            if (call != null) {
                call.cancel();
            }
        }

        public boolean isCancelled() {
            return mCancelled;
        }
    }

    /**
     * Downloads the URL into the cache, blocking, at most maxBytes of it. Listeners hear the
     * progress and, once the file is whole, 100. Returns true when the file is complete in the
     * cache (also when it already was), false when it stopped at maxBytes or was cancelled.
     *
     * @throws IOException when the connection, the server (an error status) or the disk fails
     */
    public boolean download(String url, long maxBytes, Download download) throws IOException {
        if (TextUtils.isEmpty(url)) {
            throw new IOException("empty url");
        }
        File file = getCacheFile(url);
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            // Already cached: still reports 100, so listeners waiting on this call hear of
            // completion.
            notifyProgress(url, file, 100);
            return true;
        }
        // mkdirs can fail because another thread created the directory first, so existence is
        // checked again before giving up.
        if (!mCacheRoot.exists() && !mCacheRoot.mkdirs() && !mCacheRoot.exists()) {
            throw new IOException("cannot create " + mCacheRoot);
        }
        File temp = new File(file.getPath() + TEMP_SUFFIX);
        try {
            return fetch(url, file, temp, maxBytes, download, true);
        } catch (IOException e) {
            // Cancelling the call makes execute or the body read throw, and that is turned into
            // false when it was a requested cancel.
            if (download != null && download.isCancelled()) {
                DeveloperLog.LogD(TAG + " download cancelled: " + url);
                return false;
            }
            throw e;
        }
    }

    private boolean fetch(String url, File file, File temp, long maxBytes, Download download, boolean mayResume) throws IOException {
        long existing = temp.exists() ? temp.length() : 0;
        Request.Builder builder = new Request.Builder().url(url);
        if (existing > 0) {
            // With 3,000,000 bytes already on disk, the header asks for "bytes=3000000-".
            builder.header("Range", "bytes=" + existing + "-");
        }
        Call call = DravivanHttpClient.getDownloadOkHttpClient().newCall(builder.build());
        if (download != null) {
            // The call is published before the flag is read. A cancel that came earlier is seen
            // here, and one that comes later finds mCall and cancels the request itself.
            download.mCall = call;
            if (download.isCancelled()) {
                call.cancel();
                return false;
            }
        }
        try (Response response = call.execute()) {
            int code = response.code();
            // 416 means the range no longer fits the file. mayResume is false on the retry, so the
            // download restarts from zero at most once.
            if (code == 416 && existing > 0 && mayResume) {
                // The part on disk does not fit the file any more; start over.
                response.close();
                temp.delete();
                return fetch(url, file, temp, maxBytes, download, false);
            }
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("no body for " + url);
            }
            // Only a 206 continues the part; a 200 carries the whole file, so the part is
            // overwritten from the start.
            boolean append = code == 206 && existing > 0;
            long offset = append ? existing : 0;
            long length = body.contentLength();
            // A 206 body's length is what remains, so 3,000,000 on disk plus 7,000,000 sent gives
            // a total of 10,000,000; -1 means the total is unknown.
            long total = length >= 0 ? offset + length : -1;
            DeveloperLog.LogD(TAG + " download " + url + " from " + offset + ", total " + total);

            long written = offset;
            int lastPercent = -1;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp, append)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (download != null && download.isCancelled()) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    written += read;
                    if (total > 0) {
                        // Below 100 until the file is renamed into place.
                        int percent = (int) Math.min(99, written * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            notifyProgress(url, temp, percent);
                        }
                    }
                    // written includes the bytes that were already on disk, so a part already past
                    // maxBytes stops after one chunk. Reaching maxBytes exactly at the end of the
                    // file still completes it, but with an unknown total it always stops there,
                    // and the part is kept for a later resume.
                    if (written >= maxBytes && (total < 0 || written < total)) {
                        DeveloperLog.LogD(TAG + " preload size reached for " + url + ": " + written);
                        return false;
                    }
                }
            }
            // A body that ends early throws, and the part stays on disk to be resumed.
            if (total > 0 && written < total) {
                throw new IOException("connection closed at " + written + " of " + total);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("cannot move " + temp + " to " + file);
            }
            DeveloperLog.LogD(TAG + " cached " + url + " -> " + file);
            notifyProgress(url, file, 100);
            trim(file);
            return true;
        }
    }

    /**
     * Posts the progress to the URL's listeners on the UI thread. It is always posted, never run
     * in place, so a listener registered right after the download was started still hears it.
     */
    private void notifyProgress(final String url, final File file, final int percent) {
        // Posted with no delay.
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<CacheListener> listeners = mListeners.get(url);
                if (listeners == null) {
                    return;
                }
                for (CacheListener listener : listeners) {
                    try {
                        listener.onCacheAvailable(file, url, percent);
                    } catch (Exception e) {
                        CrashUtil.getSingleton().reportSDKException(e, TAG);
                    }
                }
            }
        }, 0);
    }

    /**
     * Drops the least recently used complete files until the cache fits its limit; the file just
     * written is kept.
     */
    private void trim(File keep) {
        File[] files = mCacheRoot.listFiles();
        // listFiles returns null when the directory is missing or cannot be read.
        if (files == null) {
            return;
        }
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        if (size <= MAX_CACHE_SIZE) {
            return;
        }
        // Oldest lastModified first; getProxyUrl and download refresh it, so the files deleted
        // first are the ones least recently used.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : files) {
            if (size <= MAX_CACHE_SIZE) {
                break;
            }
            // Part files may belong to downloads still running.
            if (f.equals(keep) || f.getName().endsWith(TEMP_SUFFIX)) {
                continue;
            }
            long length = f.length();
            // size only drops for files actually deleted, so when the only files left are parts
            // and keep, the cache can stay above the limit.
            if (f.delete()) {
                size -= length;
                DeveloperLog.LogD(TAG + " trimmed " + f.getName());
            }
        }
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking with 0xff keeps each byte non-negative, giving two lowercase hex digits
                // per byte, 32 in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is always there on Android; a stable fallback keeps names unique enough.
            return Integer.toHexString(text.hashCode());
        }
    }

    /**
     * ".mp4" and the like from the URL's path, so the cached file keeps its type; empty when
     * there is none.
     */
    private static String extensionOf(String url) {
        String path = url;
        // For ".../clip.MP4?t=1#x" the query is cut, which leaves ".mp4".
        int cut = indexOfAny(path, '?', '#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // A dot only in the host or a folder (".../v1.2/clip") or a trailing dot gives no
        // extension.
        if (dot <= slash || dot == path.length() - 1) {
            return "";
        }
        String ext = path.substring(dot + 1);
        // Anything over five characters, or with a character that is not a letter or digit such as
        // "mp4;x", gives no extension.
        if (ext.length() > 5) {
            return "";
        }
        for (int i = 0; i < ext.length(); i++) {
            if (!Character.isLetterOrDigit(ext.charAt(i))) {
                return "";
            }
        }
        return "." + ext.toLowerCase(Locale.US);
    }

    /**
     * The earlier of the two positions, or -1 when neither character is present.
     */
    private static int indexOfAny(String s, char a, char b) {
        int ia = s.indexOf(a);
        int ib = s.indexOf(b);
        if (ia < 0) {
            return ib;
        }
        if (ib < 0) {
            return ia;
        }
        return Math.min(ia, ib);
    }
}
