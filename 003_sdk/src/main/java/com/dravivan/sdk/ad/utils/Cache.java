/*
 * Keeps downloaded ad resources on disk, one directory per URL named by the URL's MD5, with the
 * file inside named from the URL, and trims that store. getCacheFile builds a location from
 * getCacheDir, Encrypter.md5, and either fileNameOf or sanitize. existCache checks that location.
 * init walks the top-level per-URL directories and evicts them by their lastModified time and
 * total size. Eviction depends on users touching a directory's timestamp when they reuse it, as
 * DownloadManager2.fetch does, and partial writes carry TMP_SUFFIX so they never sit at the path
 * existCache checks.
 */
package com.dravivan.sdk.ad.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Disk cache of downloaded ad resources (templates, images, videos, scripts) under the app's
 * cache directory. A resource lives at {@code <cacheDir>/dravivan_res/<md5 of its URL>/<file name
 * from its URL>}, so each URL has its own place and the file keeps its name (a template is
 * recognised by its name, and pages can be loaded from it directly).
 */
public final class Cache {

    private static final String TAG = "Cache";
    private static final String DIR_NAME = "dravivan_res";
    /**
     * Suffix of a file still being written; it never counts as cached.
     */
    static final String TMP_SUFFIX = ".download";
    /**
     * Resources not used for this long are removed at init.
     */
    private static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * Above this size the least recently used resources are removed at init.
     */
    private static final long MAX_SIZE_BYTES = 200L * 1024 * 1024;
    /**
     * sanitize stops copying once the result reaches this length, so a 150-character segment keeps
     * only its first 100 characters.
     */
    private static final int MAX_NAME_LENGTH = 100;

    private Cache() {
    }

    /**
     * Runs after each init: creates the cache directory and evicts resources unused for 7 days,
     * then the least recently used ones while the cache is above 200 MB.
     */
    public static void init() {
        Context context = ApplicationUtil.getInstance().getApplicationContext();
        File root = getCacheDir(context);
        if (root == null) {
            return;
        }
        try {
            // listFiles returns null when root is not a listable directory, for example when
            // getCacheDir could not create it.
            File[] entries = root.listFiles();
            if (entries == null) {
                return;
            }
            // Age is taken from each top-level entry's lastModified, which fetch refreshes on a
            // cache hit. Entries past MAX_AGE_MS are deleted and left out of the size total.
            long now = System.currentTimeMillis();
            List<File> kept = new ArrayList<>();
            long total = 0;
            for (File entry : entries) {
                if (now - entry.lastModified() > MAX_AGE_MS) {
                    deleteRecursively(entry);
                } else {
                    kept.add(entry);
                    total += sizeOf(entry);
                }
            }
            if (total > MAX_SIZE_BYTES) {
                // Oldest first, so the loop removes the least recently used entries until the
                // total is at or below the limit. Example: 250 MB kept with an oldest entry of 60
                // MB leaves 190 MB after one deletion, and the loop stops.
                Collections.sort(kept, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                for (File entry : kept) {
                    if (total <= MAX_SIZE_BYTES) {
                        break;
                    }
                    total -= sizeOf(entry);
                    deleteRecursively(entry);
                }
            }
            DeveloperLog.LogD(TAG + " init, size = " + total);
        } catch (Exception e) {
            // Any failure while walking or deleting ends eviction with only a log line, and
            // entries already removed stay removed.
            DeveloperLog.LogD(TAG + " init error: " + e);
        }
    }

    /**
     * The root directory of the cache, created when missing; null without a context.
     */
    public static File getCacheDir(Context context) {
        if (context == null) {
            return null;
        }
        File root = new File(context.getCacheDir(), DIR_NAME);
        // A creation failure is only logged and the path is still returned. The second exists()
        // accepts a directory created by another thread between the first check and mkdirs.
        if (!root.exists() && !root.mkdirs() && !root.exists()) {
            DeveloperLog.LogD(TAG + " cannot create " + root);
        }
        return root;
    }

    /**
     * Whether the resource of this URL has been downloaded completely.
     */
    public static boolean existCache(Context context, String url) {
        File file = getCacheFile(context, url, null);
        // A zero-length file counts as absent. This matches fetch, which never renames an empty
        // download into place.
        return file != null && file.isFile() && file.length() > 0;
    }

    /**
     * Where the resource of this URL is (or will be) kept. The file may not exist yet. A null
     * file name uses the name taken from the URL. Null without a context or URL.
     */
    public static File getCacheFile(Context context, String url, String fileName) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        File root = getCacheDir(context);
        if (root == null) {
            return null;
        }
        // A caller-given name is only sanitized, not parsed as a URL. The directory always comes
        // from the URL, so one URL with different file names shares one directory.
        String name = TextUtils.isEmpty(fileName) ? fileNameOf(url) : sanitize(fileName);
        return new File(new File(root, Encrypter.md5(url)), name);
    }

    /**
     * The file name a URL's resource is stored under: the last segment of its path, limited to
     * letters, digits, '.', '-' and '_' ("index" when nothing is left).
     */
    public static String fileNameOf(String url) {
        if (TextUtils.isEmpty(url)) {
            return "index";
        }
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment == null) {
            return "index";
        }
        return sanitize(segment);
    }

    private static String sanitize(String name) {
        StringBuilder builder = new StringBuilder(name.length());
        // Disallowed characters become '_' rather than being dropped, so "my file (1).png" becomes
        // "my_file__1_.png".
        for (int i = 0; i < name.length() && builder.length() < MAX_NAME_LENGTH; i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_') {
                builder.append(c);
            } else {
                builder.append('_');
            }
        }
        String result = builder.toString();
        // "." and ".." would name a directory, not a file.
        if (result.isEmpty() || result.replace(".", "").isEmpty()) {
            return "index";
        }
        return result;
    }

    /**
     * Recursive sum of file lengths; a directory that cannot be listed counts as 0.
     */
    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Children go first because File.delete fails on a non-empty directory. A failed delete is
     * only logged and the walk goes on.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete() && file.exists()) {
            DeveloperLog.LogD(TAG + " cannot delete " + file);
        }
    }
}
