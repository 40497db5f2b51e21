/*
 * Parses an ad server response into a bean and holds it while the ad is cached and shown. toAdBean
 * reads the top-level fields and builds a Bidresp from "bid" and an InteractBean from "interact".
 * isValid then decides per ad type whether the bean can be shown, and getAdUrl picks the page to
 * load, preferring a local template path set later through replaceOnlineResToLocal. The resource
 * getters list what to download, and the download and report state lives in volatile and atomic
 * fields. getSourceJson writes the bean back as JSON that toAdBean can read again with its receive
 * time.
 */
package com.dravivan.sdk.bean;

import android.text.TextUtils;

import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.utils.log.DeveloperLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One ad as the ad server answered a load request: the response's own
 * fields, the winning {@link Bidresp}, the interactive entrance, and the SDK's state of the ad
 * (when it was received, the local page it loads once its template is cached, the download
 * counters, the report id).
 */
public class AdBean {

    private static final String TAG = "AdBean";
    /**
     * Key under which the SDK keeps the time it received the ad inside the stored JSON (campaign
     * cache), so a bean read back from the cache expires on the original schedule. The server
     * does not send it.
     */
    private static final String KEY_LOAD_TIME = "sdk_load_ts";

    /**
     * Raw response text, kept so getSourceJson can rebuild the JSON with the receive time added.
     */
    private String mSourceJson;
    /**
     * Defaults to "" rather than null; getUniqueId falls back to the bid's request id while it
     * stays empty.
     */
    private String mUniqueId = "";
    private int mBlack;
    private int mRefreshInterval;
    private Map<String, Object> mEventMap;
    private Bidresp mBidBean;
    private InteractBean mInteractBean;
    /**
     * Defaults to the moment the bean is created, which for a fresh response is when it was
     * parsed.
     */
    private long mLoadTime = System.currentTimeMillis();

    /**
     * getAdUrl reads this into a local once, so its empty check and the returned value see the
     * same string.
     */
    private volatile String mLocalAdUrl;
    private volatile String mLocalAdRequestId = "";
    private volatile boolean mCachedAd;
    /**
     * Handed out by getSuccess and getFailed; callers update them through AtomicInteger, so
     * concurrent increments are not lost.
     */
    private final AtomicInteger mSuccess = new AtomicInteger(0);
    private final AtomicInteger mFailed = new AtomicInteger(0);

    public AdBean() {
    }

    /**
     * Parses the body of an ad response. Returns null for an empty body or one that is not a JSON
     * object; a JSON object without a bid gives a bean that {@link #isValid} rejects (or a
     * blacklist answer, see {@link #getBlack()}).
     */
    public static AdBean toAdBean(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        // Any failure while parsing, including a body that is valid JSON but not an object (such
        // as "[1]"), lands in the catch below and yields null.
        try {
            JSONObject json = new JSONObject(response);
            AdBean bean = new AdBean();
            bean.mSourceJson = response;
            // Missing fields fall back to "", 0 or null, so a bare "{}" still gives a bean; it has
            // no bid and fails isValid.
            bean.mUniqueId = json.optString("unique_id", "");
            bean.mBlack = json.optInt("black", 0);
            bean.mRefreshInterval = json.optInt("refresh_interval", 0);
            bean.mEventMap = parseEventMap(json.optJSONObject("event_map"));
            long loadTime = json.optLong(KEY_LOAD_TIME, 0);
            // Only a positive stored time replaces the creation time; a fresh server answer has
            // none and keeps the current time.
            if (loadTime > 0) {
                bean.mLoadTime = loadTime;
            }
            JSONObject bid = json.optJSONObject("bid");
            if (bid != null) {
                bean.mBidBean = new Bidresp(bid);
                // A bid without its own request id is reported under the response's id.
                if (TextUtils.isEmpty(bean.mBidBean.getAdRequestId())) {
                    bean.mBidBean.setAdRequestId(bean.mUniqueId);
                }
            }
            JSONObject interact = json.optJSONObject("interact");
            if (interact != null) {
                bean.mInteractBean = new InteractBean(interact);
            }
            return bean;
        } catch (Throwable e) {
            DeveloperLog.LogE(TAG + " parse error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Whether the bean can be shown by a manager of the given ad type (1 banner, 2 interstitial,
     * 3 rewarded video, 4 native, 5 interactive, 6 splash). Every type needs a bid; native needs
     * its assets, interactive its entrance icon and page, the others a page URL (hybrid ads also
     * their media file). Expiry is not checked here.
     */
    public static boolean isValid(AdBean adBean, int adType) {
        if (adBean == null || adBean.mBidBean == null) {
            return false;
        }
        // Ad types are matched as literal numbers here. Any type other than 4 and 5, including an
        // unknown one, takes the default page-URL rule.
        switch (adType) {
            case 4:
                return adBean.mBidBean.getNativeResp() != null;
            case 5:
                // For type 5, getAdUrl returns the interactive page when it is set. With an empty
                // interactive page it falls back to the local or bid URL, so an icon plus a bid
                // adurl also passes.
                return adBean.mInteractBean != null
                        && !TextUtils.isEmpty(adBean.mInteractBean.getIconUrl())
                        && !TextUtils.isEmpty(adBean.getAdUrl(adType));
            default:
                if (TextUtils.isEmpty(adBean.getAdUrl(adType))) {
                    return false;
                }
                return !adBean.isHybrid() || !adBean.mBidBean.getMediaFiles().isEmpty();
        }
    }

    /**
     * Seconds an interactive placement waits before it loads again after this answer; 0 when the
     * answer names none (or there is no bean, as with a 204).
     */
    public static int getInteractRefreshIntervalSecond(AdBean adBean) {
        if (adBean == null) {
            return 0;
        }
        // A negative interval from the server is clamped, e.g. -5 becomes 0.
        return Math.max(0, adBean.mRefreshInterval);
    }

    /**
     * The page to load for the given ad type: the interactive page for type 5, else the cached
     * template once {@link #replaceOnlineResToLocal} has set it, else the bid's ad URL, else (for
     * a hybrid ad) the online template with the bid's parameters. Null when there is none.
     */
    public String getAdUrl(int adType) {
        // The interactive page wins only for AD_TYPE_INTERACT with a non-empty URL; other types,
        // or an empty page, go on to the shared order below.
        if (adType == DravivanAdNetworkManager.AD_TYPE_INTERACT && mInteractBean != null && !TextUtils.isEmpty(mInteractBean.getUrl())) {
            return mInteractBean.getUrl();
        }
        String local = mLocalAdUrl;
        if (!TextUtils.isEmpty(local)) {
            return local;
        }
        Bidresp bid = mBidBean;
        if (bid == null) {
            return null;
        }
        if (!TextUtils.isEmpty(bid.getAdurl())) {
            return bid.getAdurl();
        }
        if (isHybrid()) {
            // The two strings are joined without a separator, so any "?" must come from the bid's
            // params.
            return bid.getTemplateUrl() + bid.getParams();
        }
        return null;
    }

    /**
     * Points the ad at its downloaded template ("file://" path plus the bid's parameters).
     */
    public void replaceOnlineResToLocal(String localPath) {
        DeveloperLog.LogD(TAG + " replaceOnlineResToLocal, " + localPath);
        // Once set, getAdUrl returns this path ahead of the bid's URLs for every case except an
        // interactive page of type 5.
        mLocalAdUrl = localPath;
    }

    /**
     * A hybrid ad renders its HTML template with the SDK's own video player over it: the bid has
     * both a template and a video media file.
     */
    public boolean isHybrid() {
        Bidresp bid = mBidBean;
        return bid != null && !TextUtils.isEmpty(bid.getTemplateUrl()) && !bid.getMediaFiles().isEmpty();
    }

    /**
     * Files that must be cached before the ad counts as loaded: the video's media files, then the
     * bid's preload resources, without repeats. A new list on each call.
     */
    public List<String> getPreloadResources() {
        // A LinkedHashSet keeps first-seen order and drops repeats, e.g. media [a.mp4] and preload
        // [a.mp4, b.png] give [a.mp4, b.png].
        Set<String> urls = new LinkedHashSet<>();
        Bidresp bid = mBidBean;
        if (bid != null) {
            addNonEmpty(urls, bid.getMediaFiles());
            addNonEmpty(urls, bid.getPreloadResources());
        }
        return new ArrayList<>(urls);
    }

    /**
     * Files cached in the background, which never hold up the load. A new list on each call.
     */
    public List<String> getPreloadAsyncResources() {
        Set<String> urls = new LinkedHashSet<>();
        Bidresp bid = mBidBean;
        if (bid != null) {
            addNonEmpty(urls, bid.getAsyncResources());
        }
        return new ArrayList<>(urls);
    }

    /**
     * The template of a hybrid ad and the files it needs. A new list on each call.
     */
    public List<String> getTemplateResources() {
        Set<String> urls = new LinkedHashSet<>();
        Bidresp bid = mBidBean;
        if (bid != null) {
            // The template itself is listed first, ahead of its resources.
            if (!TextUtils.isEmpty(bid.getTemplateUrl())) {
                urls.add(bid.getTemplateUrl());
            }
            addNonEmpty(urls, bid.getTemplateResources());
        }
        return new ArrayList<>(urls);
    }

    public int getPreloadWebView() {
        Bidresp bid = mBidBean;
        return bid == null ? 0 : bid.getPreloadWebView();
    }

    public Bidresp getBidBean() {
        return mBidBean;
    }

    public void setBidBean(Bidresp bidBean) {
        mBidBean = bidBean;
    }

    public InteractBean getInteractBean() {
        return mInteractBean;
    }

    /**
     * 1 when the server blacklists this device.
     */
    public int getBlack() {
        return mBlack;
    }

    /**
     * Extra fields the server wants in every event of this ad; null when there are none.
     */
    public Map<String, Object> getEventMap() {
        return mEventMap;
    }

    /**
     * The server's id of this answer; the bid's request id when the answer has none.
     */
    public String getUniqueId() {
        if (!TextUtils.isEmpty(mUniqueId)) {
            return mUniqueId;
        }
        Bidresp bid = mBidBean;
        if (bid != null && !TextUtils.isEmpty(bid.getAdRequestId())) {
            return bid.getAdRequestId();
        }
        // Null, not "", when neither the answer nor the bid has an id; toString then prints
        // "null".
        return null;
    }

    public float getPrice() {
        Bidresp bid = mBidBean;
        return bid == null ? 0f : bid.getPrice();
    }

    /**
     * Orientation the ad asks for: 0 none, 1 portrait, 2 landscape.
     */
    public int getOrt() {
        Bidresp bid = mBidBean;
        return bid == null ? 0 : bid.getOrt();
    }

    /**
     * Where the ad leads when its own click URL cannot be opened; "" when none.
     */
    public String getLandingPageUrl() {
        Bidresp bid = mBidBean;
        return bid == null ? "" : bid.getLandingPage();
    }

    /**
     * Epoch milliseconds at which the SDK received the ad.
     */
    public long getLoadTime() {
        return mLoadTime;
    }

    /**
     * The response JSON this bean was parsed from, with the receive time added under
     * {@link #KEY_LOAD_TIME}; null for a bean not built from a response.
     */
    public String getSourceJson() {
        if (TextUtils.isEmpty(mSourceJson)) {
            return null;
        }
        try {
            // The source text is parsed again on each call, and put replaces any KEY_LOAD_TIME
            // stored earlier. A bean read from the cache and written back therefore keeps one
            // entry, equal to getLoadTime().
            JSONObject json = new JSONObject(mSourceJson);
            json.put(KEY_LOAD_TIME, mLoadTime);
            return json.toString();
        } catch (JSONException e) {
            // A stored text that no longer parses yields null, the same as a bean without a
            // source.
            return null;
        }
    }

    public AtomicInteger getSuccess() {
        return mSuccess;
    }

    public AtomicInteger getFailed() {
        return mFailed;
    }

    public boolean isCachedAd() {
        return mCachedAd;
    }

    public void setCachedAd(boolean cachedAd) {
        mCachedAd = cachedAd;
    }

    /**
     * The SDK-side id the manager reports this ad's events under ("" when reset).
     */
    public String getLocalAdRequestId() {
        return mLocalAdRequestId;
    }

    public void setLocalAdRequestId(String localAdRequestId) {
        // Null is stored as "", so getLocalAdRequestId never returns null.
        mLocalAdRequestId = localAdRequestId == null ? "" : localAdRequestId;
    }

    /**
     * The strings of a JSON array under the key; empty strings and other values are skipped.
     * Never null.
     */
    static List<String> optStringList(JSONObject json, String key) {
        // E.g. ["a", "", 3, "b"] gives [a, b]. A missing key, a value that is not an array or a
        // null json gives an empty list.
        List<String> list = new ArrayList<>();
        JSONArray array = json == null ? null : json.optJSONArray(key);
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (value instanceof String && !TextUtils.isEmpty((String) value)) {
                list.add((String) value);
            }
        }
        return list;
    }

    private static void addNonEmpty(Set<String> target, List<String> urls) {
        // urls must not be null; the Bidresp getters passed here return an empty list rather than
        // null.
        for (String url : urls) {
            if (!TextUtils.isEmpty(url)) {
                target.add(url);
            }
        }
    }

    private static Map<String, Object> parseEventMap(JSONObject json) {
        if (json == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // JSON null values are left out, so a key holding null reads the same as a missing
            // key. Other values, nested objects included, are kept as org.json returned them.
            if (value != null && value != JSONObject.NULL) {
                map.put(key, value);
            }
        }
        // Read-only view; an "event_map" object with no keys gives an empty map, not null.
        return Collections.unmodifiableMap(map);
    }

    @Override
    public String toString() {
        return "AdBean{uniqueId=" + getUniqueId() + ", black=" + mBlack + ", bid=" + mBidBean
                + ", interact=" + mInteractBean + ", localUrl=" + mLocalAdUrl + "}";
    }

    /**
     * The entrance of an interactive ad (the response's {@code interact} object): a small icon
     * the app shows, and the page a tap on it opens.
     */
    public static class InteractBean {

        private final String mIconUrl;
        private final String mUrl;

        /**
         * A missing "icon_url" or "url" gives "", which isValid treats as absent for type 5.
         */
        InteractBean(JSONObject json) {
            mIconUrl = json.optString("icon_url", "");
            mUrl = json.optString("url", "");
        }

        /** Image (PNG, JPEG or GIF) of the entrance. */
        public String getIconUrl() {
            return mIconUrl;
        }

        /** The interactive page. */
        public String getUrl() {
            return mUrl;
        }

        @Override
        public String toString() {
            return "InteractBean{icon=" + mIconUrl + ", url=" + mUrl + "}";
        }
    }
}
