/*
 * Answers web view requests from the SDK's download cache. An http(s) URL is looked up in Cache,
 * first as given and then without its fragment. A hit is wrapped in a 200 response whose MIME type
 * comes from the URL's extension: the own table first, then the platform's MimeTypeMap, then
 * application/octet-stream. Text types are marked UTF-8. Any miss or failure returns null, and the
 * web view then loads the request itself. The same extension parsing also backs isGifFile.
 */
package com.dravivan.sdk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.dravivan.sdk.ad.utils.Cache;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the ad resources the SDK has already downloaded (templates, scripts, images, videos that
 * DownloadManager2 put in the cache) to the web views, so a page does not fetch them again.
 */
public final class ResUtil {

    private static final String TAG = "ResUtil";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * Filled once in the static block and only read afterwards; the keys are lower-case to match
     * what getExtension returns, and they are checked before the platform's map.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("xml", "text/xml");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("ico", "image/x-icon");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("webm", "video/webm");
        MIME_TYPES.put("m3u8", "application/vnd.apple.mpegurl");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("woff", "font/woff");
        MIME_TYPES.put("woff2", "font/woff2");
        MIME_TYPES.put("ttf", "font/ttf");
        MIME_TYPES.put("otf", "font/otf");
    }

    private ResUtil() {
    }

    /**
     * The cached copy of an http(s) resource as a response for the web view, or null when the
     * SDK has none (the web view then loads it from the network). Called on the web view's
     * network thread.
     */
    public static WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Only the scheme check is case-insensitive; the original URL, not the lower-cased copy,
        // is what the cache is searched with.
        String lower = url.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return null;
        }
        try {
            Context context = ApplicationUtil.getInstance().getApplicationContext();
            // The view's own application context is used only when ApplicationUtil has none to
            // give.
            if (context == null && view != null) {
                context = view.getContext().getApplicationContext();
            }
            if (context == null) {
                return null;
            }
            File file = findCachedFile(context, url);
            if (file == null) {
                int hash = url.indexOf('#');
                if (hash > 0) {
                    file = findCachedFile(context, url.substring(0, hash));
                }
            }
            if (file == null) {
                return null;
            }
            String mimeType = getMimeType(url);
            // A null encoding leaves binary data such as images and video without a charset.
            String encoding = isText(mimeType) ? "UTF-8" : null;
            Map<String, String> headers = new HashMap<>();
            // Pages loaded from file:// templates fetch these with script; let them read the data.
            headers.put("Access-Control-Allow-Origin", "*");
            // The length is the file size at the moment of the request.
            headers.put("Content-Length", String.valueOf(file.length()));
            DeveloperLog.LogD(TAG, "serve from cache: " + url + " -> " + file.getPath());
            return new WebResourceResponse(mimeType, encoding, 200, "OK", headers, new FileInputStream(file));
        } catch (Throwable e) {
            DeveloperLog.LogD(TAG, "shouldInterceptRequest error for " + url + ": " + e);
            return null;
        }
    }

    private static File findCachedFile(Context context, String url) {
        // The cache must report the URL, and the file it maps to must also be a readable regular
        // file.
        if (!Cache.existCache(context, url)) {
            return null;
        }
        File file = Cache.getCacheFile(context, url, null);
        if (file == null || !file.isFile() || !file.canRead()) {
            return null;
        }
        return file;
    }

    /**
     * True when the URL's path names a GIF (".gif", any case), whatever query or fragment
     * follows.
     */
    public static boolean isGifFile(String url) {
        return "gif".equals(getExtension(url));
    }

    private static String getMimeType(String url) {
        String extension = getExtension(url);
        if (TextUtils.isEmpty(extension)) {
            return DEFAULT_MIME_TYPE;
        }
        String mimeType = MIME_TYPES.get(extension);
        if (mimeType == null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        // An extension that neither the table nor the platform knows, such as "bin2", is served as
        // application/octet-stream.
        return mimeType == null ? DEFAULT_MIME_TYPE : mimeType;
    }

    private static boolean isText(String mimeType) {
        // mimeType is never null here because getMimeType always falls back to the default; svg,
        // js and json are text although their types do not start with "text/".
        return mimeType.startsWith("text/") || mimeType.equals("application/javascript")
                || mimeType.equals("application/json") || mimeType.equals("image/svg+xml");
    }

    /**
     * The lower-case extension of the URL's last path segment, "" when it has none.
     */
    private static String getExtension(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String path = url;
        // The fragment is cut before the query, so a '?' inside a fragment goes away with the
        // fragment.
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            // The host alone is no file name: "https://example.com" has no extension.
            path = path.substring(scheme + 3);
            if (path.indexOf('/') < 0) {
                return "";
            }
        }
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }
}
