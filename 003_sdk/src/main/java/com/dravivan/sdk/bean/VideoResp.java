/*
 * Parses the video object of a bid once, at construction, into final fields: plain keys become
 * strings and ints, tracker lists become arrays, the tracking object becomes an enum-keyed map,
 * and the companion and icons become nested Companion and Icon instances. parseTracking is shared
 * by the video and its companion, so both read the same {"event": ["url", ...]} shape and drop
 * unknown names the same way. Nothing is fetched or fired here; the getters only hand out what was
 * parsed.
 */
package com.dravivan.sdk.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The video part of a bid (the ad response's {@code bid.video} object), shaped after a VAST
 * linear creative: media files, size, click-through, the trackers and the optional companion end
 * card and industry icons. Arrays are never null (empty when absent), and a missing companion
 * gives an empty {@link Companion}, so callers can read its fields directly.
 */
public class VideoResp {

    private final List<String> mMediaFiles;
    private final int mWidth;
    private final int mHeight;
    private final String mClickThroughUrl;
    private final String[] mClickTrackers;
    private final String[] mImpTrackers;
    private final String[] mError;
    /**
     * An EnumMap, so iterating it follows TrackEventType's declaration order, not the order of
     * keys in the JSON.
     */
    private final Map<TrackEventType, String[]> mTrackEvent;
    private final Companion mCompanion;
    private final Icon[] mIcon;

    VideoResp(JSONObject json) {
        mMediaFiles = Collections.unmodifiableList(AdBean.optStringList(json, "media_files"));
        mWidth = json.optInt("width", 0);
        mHeight = json.optInt("height", 0);
        mClickThroughUrl = json.optString("click_through", "");
        mClickTrackers = AdBean.optStringList(json, "click_trackers").toArray(new String[0]);
        mImpTrackers = AdBean.optStringList(json, "imp_trackers").toArray(new String[0]);
        mError = AdBean.optStringList(json, "error").toArray(new String[0]);
        // A missing or non-object "tracking" value gives null from optJSONObject, which
        // parseTracking turns into an empty map, so this field is never null.
        mTrackEvent = parseTracking(json.optJSONObject("tracking"));
        JSONObject companion = json.optJSONObject("companion");
        // Parsing an empty object instead of storing null means getCompanion never returns null,
        // and getStaticResource gives "" when no end card was sent.
        mCompanion = new Companion(companion == null ? new JSONObject() : companion);
        JSONArray icons = json.optJSONArray("icons");
        // A missing or non-array "icons" gives count 0, so the loop is skipped and mIcon ends as
        // an empty array.
        int count = icons == null ? 0 : icons.length();
        ArrayList<Icon> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Entries that are not objects (a string, a number, null) give null here and are
            // dropped, so [{...}, "x", {...}] yields two icons at indexes 0 and 1.
            JSONObject icon = icons.optJSONObject(i);
            if (icon != null) {
                list.add(new Icon(icon));
            }
        }
        mIcon = list.toArray(new Icon[0]);
    }

    /**
     * Media file URLs in the order the server sent them; the player uses the first.
     */
    List<String> getMediaFiles() {
        return mMediaFiles;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Where a tap on the video leads; "" when the video is not clickable.
     */
    public String getClickThroughUrl() {
        return mClickThroughUrl;
    }

    public String[] getClickTrackers() {
        return mClickTrackers;
    }

    /**
     * URLs fired once at the impression of the video.
     */
    public String[] getImpTrackers() {
        return mImpTrackers;
    }

    /**
     * VAST error URLs; a "[ERRORCODE]" macro in them is replaced when they are fired.
     */
    public String[] getError() {
        return mError;
    }

    /**
     * Tracking URLs of the linear part by event; events without URLs are absent.
     */
    public Map<TrackEventType, String[]> getTrackEvent() {
        return mTrackEvent;
    }

    public Companion getCompanion() {
        return mCompanion;
    }

    public Icon[] getIcon() {
        return mIcon;
    }

    /**
     * Reads a {"event name": ["url", ...]} object. Unknown event names are skipped.
     */
    private static Map<TrackEventType, String[]> parseTracking(JSONObject json) {
        Map<TrackEventType, String[]> map = new EnumMap<>(TrackEventType.class);
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            TrackEventType type;
            try {
                // valueOf is case-sensitive and exact, so "firstQuartile" matches while
                // "FirstQuartile" or "first_quartile" is skipped.
                type = TrackEventType.valueOf(key);
            } catch (IllegalArgumentException e) {
                continue;
            }
            List<String> urls = AdBean.optStringList(json, key);
            // An event with an empty list is left out of the map, so a key present in the result
            // always has at least one entry.
            if (!urls.isEmpty()) {
                map.put(type, urls.toArray(new String[0]));
            }
        }
        return map;
    }

    /**
     * The end card shown after the video: a static image, where a tap on it leads, and its
     * trackers (creativeView fires when it appears).
     */
    public static class Companion {

        private final String mStaticResource;
        private final String mClickThroughUrl;
        private final String[] mClickTrackers;
        private final Map<TrackEventType, String[]> mTrackEvent;

        /**
         * VideoResp's constructor always passes a non-null object, substituting an empty one when
         * the companion is absent, so no null check is needed here.
         */
        Companion(JSONObject json) {
            mStaticResource = json.optString("static_resource", "");
            mClickThroughUrl = json.optString("click_through", "");
            mClickTrackers = AdBean.optStringList(json, "click_trackers").toArray(new String[0]);
            mTrackEvent = parseTracking(json.optJSONObject("tracking"));
        }

        /**
         * Image URL of the end card; "" when the ad has none.
         */
        public String getStaticResource() {
            return mStaticResource;
        }

        public String getClickThroughUrl() {
            return mClickThroughUrl;
        }

        public String[] getClickTrackers() {
            return mClickTrackers;
        }

        public Map<TrackEventType, String[]> getTrackEvent() {
            return mTrackEvent;
        }
    }
}
