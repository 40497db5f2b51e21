/*
 * Maps a URL to a coarse resource-type label for event parameters: it strips the query and
 * fragment, takes the text after the last dot of the last path segment, and matches it
 * case-insensitively against fixed extension groups.
 */
package com.dravivan.sdk.utils.event;

import java.util.Locale;

/**
 * Values used in event parameters.
 */
public final class EventId {

    private EventId() {
    }

    /**
     * Kind of resource a URL points to, from the extension of its path (query and fragment
     * ignored): "video", "image", "html", "js", "css", "font", or "other" (also for null).
     */
    public static String getResourceType(String url) {
        if (url == null) {
            return "other";
        }
        String path = url;
        // Both cuts happen at the first occurrence, so everything after the first '#' or '?' is
        // ignored. For example, "/v.mp4?s=a.png" keeps "/v.mp4" and yields "video".
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < slash) {
            return "other";
        }
        // The extension is lower-cased with Locale.ROOT, so "IMG.JPG" gives "jpg" under any
        // default locale. A trailing dot leaves an empty extension, which falls to "other".
        String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "mp4":
            case "webm":
            case "m3u8":
            case "3gp":
            case "mkv":
            case "mov":
                return "video";
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
            case "webp":
            case "bmp":
            case "svg":
                return "image";
            case "html":
            case "htm":
                return "html";
            case "js":
                return "js";
            case "css":
                return "css";
            case "ttf":
            case "otf":
            case "woff":
            case "woff2":
                return "font";
            default:
                return "other";
        }
    }
}
