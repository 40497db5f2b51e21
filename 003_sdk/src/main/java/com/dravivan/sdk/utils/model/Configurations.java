/*
 * Immutable snapshot: the constructor reads each key once through opt accessors with the default
 * shown beside it, and the getters return the stored values unchanged. The resource list and the
 * placement map are wrapped unmodifiable, and null stands for an absent array so callers can tell
 * "not sent" from "sent empty". Placements are built through the Placement constructor, one per
 * object element, keyed by id in array order.
 */
package com.dravivan.sdk.utils.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK configuration the server returns to the init request. Every field has a default that
 * applies when the server leaves the key out. The JSON it was read from is kept, so the
 * configuration can be stored and read back as the server sent it.
 */
public class Configurations {

    private final String mSourceJson;

    /**
     * Values are kept as the server sent them, with no range checks, so a visibleRate of 2 or a
     * negative timeout is stored as it is.
     */
    private final int mDebug;
    private final int mTest;
    private final int mEnh2;
    private final int mGzip;
    private final int mSslTimeout;
    private final int mNetworkReadTimeout;
    private final int mFailTimeout;
    private final String mBiUrl;
    private final String mEventUrl;
    private final int mReportActive;
    private final long mServerTs;
    private final int mCrashCollectStatus;
    private final int mAnrTimeout;
    private final double mDurationRatio;
    private final List<String> mResources;
    private final Map<String, Placement> mPls;
    private final int mLayout;
    private final int mNoAdReport;
    private final int mNoFillCount;
    private final String mOmJsUrl;
    private final int mOrt;
    private final int mReqSoft;
    private final int mTouchClickTimeout;
    private final int mBannerCacheRatio;
    private final int mVideoCacheRatio;
    private final int mExoCacheRatio;
    private final int mVideoPlayer;
    private final double mVisibleRate;
    private final int mAdLoadTimeOut;
    private final int mAdCloseableTimeOut;

    /**
     * Reads every field from the init response object. A "pls" element that is not an object, or
     * has no id, is skipped; a missing "pls" or "resources" array leaves that field null.
     */
    public Configurations(JSONObject json) {
        // Re-serialized from the parsed object: it holds the same data, but not necessarily the
        // exact text of the response, such as its whitespace.
        this.mSourceJson = json.toString();

        // A key that is absent, or whose value cannot be read as the requested type (for example a
        // non-numeric string for an int), takes the second argument.
        this.mDebug = json.optInt("debug", 0);
        this.mTest = json.optInt("test", 0);
        // enh2 and gzip default to 1, so both stay on unless the server sends another value.
        this.mEnh2 = json.optInt("enh2", 1);
        this.mGzip = json.optInt("gzip", 1);
        // Millisecond defaults: 5000 for connect, 12000 for read, 6000 for the fail budget.
        this.mSslTimeout = json.optInt("sslTimeout", 5000);
        this.mNetworkReadTimeout = json.optInt("networkReadTimeout", 12000);
        this.mFailTimeout = json.optInt("failTimeout", 6000);
        // optString with an empty fallback: the result is never null, and an absent URL is an
        // empty string.
        this.mBiUrl = json.optString("biUrl", "");
        this.mEventUrl = json.optString("eventUrl", "");
        this.mReportActive = json.optInt("reportActive", 0);
        // Read as a long because epoch milliseconds exceed the int range.
        this.mServerTs = json.optLong("serverTs", 0L);
        this.mCrashCollectStatus = json.optInt("crashCollectStatus", 0);
        this.mAnrTimeout = json.optInt("anrTimeout", 0);
        // The one snake_case key; the server must send "duration_ratio" in that exact form.
        this.mDurationRatio = json.optDouble("duration_ratio", 0d);
        this.mLayout = json.optInt("layout", 0);
        this.mNoAdReport = json.optInt("noAdReport", 0);
        this.mNoFillCount = json.optInt("noFillCount", 0);
        this.mOmJsUrl = json.optString("omJsUrl", "");
        this.mOrt = json.optInt("ort", 0);
        this.mReqSoft = json.optInt("reqSoft", 0);
        // Five seconds by default.
        this.mTouchClickTimeout = json.optInt("touchClickTimeout", 5);
        // The three cache ratios default to 100, that is, the whole video.
        this.mBannerCacheRatio = json.optInt("bannerCacheRatio", 100);
        this.mVideoCacheRatio = json.optInt("videoCacheRatio", 100);
        this.mExoCacheRatio = json.optInt("exoCacheRatio", 100);
        this.mVideoPlayer = json.optInt("videoPlayer", 0);
        // Defaults to 0.7, that is, 70 percent of the ad visible and uncovered.
        this.mVisibleRate = json.optDouble("visibleRate", 0.7d);
        this.mAdLoadTimeOut = json.optInt("adLoadTimeOut", 0);
        this.mAdCloseableTimeOut = json.optInt("adCloseableTimeOut", 0);

        // An absent array gives null and an empty one gives an empty list. Elements are read as
        // strings and empty ones skipped, so ["a", "", "b"] gives [a, b].
        JSONArray resources = json.optJSONArray("resources");
        if (resources == null) {
            this.mResources = null;
        } else {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < resources.length(); i++) {
                String url = resources.optString(i, "");
                if (!url.isEmpty()) {
                    list.add(url);
                }
            }
            // Wrapped unmodifiable, so callers cannot change the list held by the configuration.
            this.mResources = Collections.unmodifiableList(list);
        }

        JSONArray pls = json.optJSONArray("pls");
        if (pls == null) {
            this.mPls = null;
        } else {
            Map<String, Placement> map = new LinkedHashMap<>();
            for (int i = 0; i < pls.length(); i++) {
                // Elements that are not objects, such as strings or numbers, come back null here
                // and are skipped.
                JSONObject item = pls.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                Placement placement = new Placement(item);
                if (!placement.getId().isEmpty()) {
                    // A repeated id overwrites the earlier value but keeps its original position
                    // in the LinkedHashMap: ids a, b, a give the order a, b, with the second a's
                    // settings.
                    map.put(placement.getId(), placement);
                }
            }
            // Wrapped unmodifiable like the resource list; callers that try to change it get
            // UnsupportedOperationException.
            this.mPls = Collections.unmodifiableMap(map);
        }
    }

    /**
     * The JSON text this configuration was read from.
     */
    public String getSourceJson() {
        return mSourceJson;
    }

    /**
     * 1 turns the developer log on.
     */
    public int getDebug() {
        return mDebug;
    }

    /**
     * 1 marks a test app: events carry "test": 1.
     */
    public int getTest() {
        return mTest;
    }

    /**
     * 1 sends requests through OkHttp.
     */
    public int getEnh2() {
        return mEnh2;
    }

    /**
     * 1 lets requests ask for gzip responses; any other value drops Accept-Encoding.
     */
    public int getGzip() {
        return mGzip;
    }

    /**
     * Connect timeout of API requests, in milliseconds.
     */
    public int getSslTimeout() {
        return mSslTimeout;
    }

    /**
     * Read timeout of API requests, in milliseconds.
     */
    public int getNetworkReadTimeout() {
        return mNetworkReadTimeout;
    }

    /**
     * Whole-call budget of tracking requests, in milliseconds.
     */
    public int getFailTimeout() {
        return mFailTimeout;
    }

    /**
     * BI event upload URL; empty for the built-in one.
     */
    public String getBiUrl() {
        return mBiUrl;
    }

    /**
     * Server event upload URL; empty for the built-in one.
     */
    public String getEventUrl() {
        return mEventUrl;
    }

    /**
     * 1 reports the app's active (session) events.
     */
    public int getReportActive() {
        return mReportActive;
    }

    /**
     * Server time in epoch milliseconds when the response was made.
     */
    public long getServerTs() {
        return mServerTs;
    }

    /**
     * 1 turns crash collection on.
     */
    public int getCrashCollectStatus() {
        return mCrashCollectStatus;
    }

    /**
     * Main-thread stall, in milliseconds, reported as an ANR; 0 or below turns the watchdog off.
     */
    public int getAnrTimeout() {
        return mAnrTimeout;
    }

    /**
     * Share, from 0 to 1, of monitored requests whose phase timings are reported.
     */
    public double getDurationRatio() {
        return mDurationRatio;
    }

    /**
     * URLs to download at init, or null when the server sent none.
     */
    public List<String> getResources() {
        // Unmodifiable, so callers must copy the list before changing it, and check for null
        // before iterating.
        return mResources;
    }

    /**
     * Placements by id, in server order, or null when the server sent no "pls".
     */
    public Map<String, Placement> getPls() {
        return mPls;
    }

    /**
     * 1 defers banner loading until the banner is laid out.
     */
    public int getLayout() {
        return mLayout;
    }

    /**
     * 1 reports every load failure, no-fill ones included.
     */
    public int getNoAdReport() {
        return mNoAdReport;
    }

    /**
     * Failed ad requests allowed per 24 hours; 0 or below means no limit.
     */
    public int getNoFillCount() {
        return mNoFillCount;
    }

    /**
     * URL of the OM SDK script.
     */
    public String getOmJsUrl() {
        return mOmJsUrl;
    }

    /**
     * Orientation of full-screen ads: 0 as the app, 1 portrait, 2 landscape, 3 the ad's own.
     */
    public int getOrt() {
        return mOrt;
    }

    /**
     * 1 holds request callbacks through soft references.
     */
    public int getReqSoft() {
        return mReqSoft;
    }

    /**
     * Seconds after a click before it counts as failed if the app was not left.
     */
    public int getTouchClickTimeout() {
        return mTouchClickTimeout;
    }

    /**
     * Percent of a banner video that must be cached before the ad counts as loaded; -1 waits for
     * the player instead.
     */
    public int getBannerCacheRatio() {
        return mBannerCacheRatio;
    }

    /**
     * Percent of a non-banner video that must be cached before the ad counts as loaded; -1 waits
     * for the player instead.
     */
    public int getVideoCacheRatio() {
        return mVideoCacheRatio;
    }

    /**
     * Percent of a video that must be cached for a failed download to still play.
     */
    public int getExoCacheRatio() {
        return mExoCacheRatio;
    }

    /**
     * Which video player version to use.
     */
    public int getVideoPlayer() {
        return mVideoPlayer;
    }

    /**
     * Visible and uncovered share, from 0 to 1, that counts as a viewable impression.
     */
    public double getVisibleRate() {
        return mVisibleRate;
    }

    /**
     * Seconds a shown video may take to load before the close button appears; 0 turns it off.
     */
    public int getAdLoadTimeOut() {
        return mAdLoadTimeOut;
    }

    /**
     * Seconds before a shown ad becomes closable; 0 turns it off.
     */
    public int getAdCloseableTimeOut() {
        return mAdCloseableTimeOut;
    }

    @Override
    public String toString() {
        // Summarises only a few fields: placements print as their id set, resources as a count,
        // and every other field is left out.
        return "Configurations{debug=" + mDebug + ", test=" + mTest + ", serverTs=" + mServerTs
                + ", placements=" + (mPls == null ? "null" : mPls.keySet())
                + ", resources=" + (mResources == null ? 0 : mResources.size())
                + ", biUrl=" + mBiUrl + ", eventUrl=" + mEventUrl + "}";
    }
}
