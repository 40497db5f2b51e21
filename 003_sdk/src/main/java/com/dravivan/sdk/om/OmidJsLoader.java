/*
 * Turns the OM script download into a string, or null whenever it is not usable. The Context
 * overload looks up the configured URL and its cache file, then hands the file to the File
 * overload, which reads it as UTF-8. Every failure, from no configuration to a read error, is
 * logged and becomes null, so callers only test for null.
 */
package com.dravivan.sdk.om;

import android.content.Context;
import android.text.TextUtils;

import com.dravivan.sdk.ad.utils.Cache;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.prefs.Preference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the OM SDK script that native (video) sessions need. The SDK ships no copy of it: the
 * script is the file downloaded from the configuration's OM script URL ("omJsUrl"). When there is
 * none yet, the loaders return null; the session that needs it then fails to start (OmSession
 * catches that) and a later session tries again.
 */
public final class OmidJsLoader {

    private static final String TAG = "OmidJsLoader";

    private OmidJsLoader() {
    }

    /**
     * The script in the downloaded file, or null when the file is missing, empty or unreadable.
     */
    public static String getOmidJs(File file) {
        // A missing path, a directory and a zero-length file all count as no script yet.
        if (file == null || !file.isFile() || file.length() == 0) {
            DeveloperLog.LogD(TAG, "getOmidJs, no script file: " + file);
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is presized to the file's length, capped at Integer.MAX_VALUE so the cast
            // cannot overflow; the loop still reads until end of stream, so a file that grows
            // while being read is read in full.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(file.length(), Integer.MAX_VALUE));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            String script = new String(out.toByteArray(), StandardCharsets.UTF_8);
            // A file of only whitespace gives null, just like a missing file.
            return TextUtils.isEmpty(script.trim()) ? null : script;
        } catch (Exception e) {
            DeveloperLog.LogD(TAG, "getOmidJs, read failed: " + e);
            return null;
        } finally {
            // The stream is closed on every path, and an error while closing is ignored, since the
            // result is already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The script of the configured OM script URL from the download cache, or null when no
     * configuration names one or it has not been downloaded yet.
     */
    public static String getOmidJs(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // A missing configuration and one without a script URL both give null.
            Configurations configurations = Preference.CONFIGURATION.getValue();
            String url = configurations == null ? null : configurations.getOmJsUrl();
            if (TextUtils.isEmpty(url)) {
                DeveloperLog.LogD(TAG, "getOmidJs, no OM script url configured");
                return null;
            }
            // Checking the cache first keeps a URL that has not been downloaded yet out of the
            // file read.
            if (!Cache.existCache(context, url)) {
                DeveloperLog.LogD(TAG, "getOmidJs, OM script not downloaded yet: " + url);
                return null;
            }
            // The File overload repeats its own checks, so a cache file that is empty or vanished
            // still gives null.
            return getOmidJs(Cache.getCacheFile(context, url, null));
        } catch (Exception e) {
            DeveloperLog.LogD(TAG, "getOmidJs, cache lookup failed: " + e);
            return null;
        }
    }
}
