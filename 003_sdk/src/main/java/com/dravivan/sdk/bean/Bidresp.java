/*
 * Holds the winning bid of an ad response. The package-private constructor, which AdBean.toAdBean
 * calls, fills it field by field from the bid JSON; the public no-argument constructor leaves
 * every field at its declared default. Nested objects become a VideoResp, a NativeBean and a list
 * of OmVerification entries, and string arrays are read through AdBean.optStringList. The getters
 * return parsed values, several of them package-private for AdBean's URL and resource logic. A few
 * setters let callers overwrite the ids, type, price, expiry and bundle.
 */
package com.dravivan.sdk.bean;

import android.text.TextUtils;

import com.dravivan.sdk.ad.utils.Cache;
import com.dravivan.sdk.om.OmVerification;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The winning bid of an ad response (its {@code bid} object): what the creative is, how it is
 * rendered and measured, and the trackers fired for it. Strings are "" when absent and lists are
 * never null.
 */
public class Bidresp {

    /**
     * Lifetime of an ad, in seconds, when the bid names none.
     */
    private static final int DEFAULT_EXPIRE_SECONDS = 30 * 60;

    private String mAdRequestId = "";
    private String mPid = "";
    private String mAdType = "";
    private String mCrid = "";
    private String mDsp = "";
    private float mPrice;
    /**
     * This default also holds for beans made with the no-argument constructor, which live 1800 s
     * unless setExpire is called.
     */
    private int mExpire = DEFAULT_EXPIRE_SECONDS;
    private String mBundleId = "";
    private String mAdurl = "";
    private String mAdHtml = "";
    private int mMraid;
    private int mOrt;
    private String mLandingPage = "";
    /**
     * Every list starts as an immutable empty list, so the getters never return null, even on a
     * bean that was never parsed.
     */
    private List<String> mPreloadResources = Collections.emptyList();
    private List<String> mAsyncResources = Collections.emptyList();
    private String mTemplateUrl = "";
    private List<String> mTemplateResources = Collections.emptyList();
    /**
     * AdBean.getAdUrl appends this directly to the template URL to build the online page of a
     * hybrid ad.
     */
    private String mParams = "";
    private int mPreloadWebView;
    private int mImpStandard;
    private int mCheckAdActivity;
    /**
     * Defaults to -1 rather than 0, since only a negative value disables the visibility check.
     */
    private int mVisibleCheckInterval = -1;
    private boolean mCheckNetworkAvailable;
    private int mCountdown;
    private int mMulti;
    /**
     * mCat and mRangeRatio default to 1, the values at which, per their getters, the close button
     * keeps its normal size and the whole page takes taps.
     */
    private double mCat = 1;
    private int mRange;
    private double mRangeRatio = 1;
    private List<String> mImpTrackers = Collections.emptyList();
    private List<String> mClickTrackers = Collections.emptyList();
    private List<String> mLoadTrackers = Collections.emptyList();
    private List<OmVerification> mOmv = Collections.emptyList();
    private VideoResp mVideoResp;
    private NativeBean mNativeResp;

    public Bidresp() {
    }

    /**
     * Every field is read with an opt call and a fallback, so a missing or mistyped key never
     * throws. Values of another JSON type are converted where org.json can, e.g. a numeric string
     * for price.
     */
    Bidresp(JSONObject json) {
        mAdRequestId = json.optString("request_id", "");
        mPid = json.optString("pid", "");
        mAdType = json.optString("ad_type", "");
        mCrid = json.optString("crid", "");
        mDsp = json.optString("dsp", "");
        // The double is narrowed to float; a missing or non-numeric price gives 0.
        mPrice = (float) json.optDouble("price", 0);
        int expire = json.optInt("expire", 0);
        // A zero, negative or missing expiry falls back to the default, e.g. 0 or -10 become 1800.
        mExpire = expire > 0 ? expire : DEFAULT_EXPIRE_SECONDS;
        mBundleId = json.optString("bundle", "");
        mAdurl = json.optString("adurl", "");
        mAdHtml = json.optString("ad_html", "");
        mMraid = json.optInt("mraid", 0);
        mOrt = json.optInt("ort", 0);
        mLandingPage = json.optString("landing_page", "");
        // Each list is wrapped read-only, so code holding a getter's result cannot change the bid.
        mPreloadResources = Collections.unmodifiableList(AdBean.optStringList(json, "preload_resources"));
        mAsyncResources = Collections.unmodifiableList(AdBean.optStringList(json, "async_resources"));
        mTemplateUrl = json.optString("template_url", "");
        mTemplateResources = Collections.unmodifiableList(AdBean.optStringList(json, "template_resources"));
        mParams = json.optString("params", "");
        mPreloadWebView = json.optInt("preload_webview", 0);
        mImpStandard = json.optInt("imp_standard", 0);
        mCheckAdActivity = json.optInt("check_ad_activity", 0);
        // A missing key gives -1, the no-check value, not 0.
        mVisibleCheckInterval = json.optInt("visible_check_interval", -1);
        mCheckNetworkAvailable = optFlag(json, "check_network");
        mCountdown = json.optInt("countdown", 0);
        mMulti = json.optInt("multi", 0);
        mCat = json.optDouble("cat", 1);
        mRange = json.optInt("range", 0);
        mRangeRatio = json.optDouble("range_ratio", 1);
        mImpTrackers = Collections.unmodifiableList(AdBean.optStringList(json, "imp_trackers"));
        mClickTrackers = Collections.unmodifiableList(AdBean.optStringList(json, "click_trackers"));
        mLoadTrackers = Collections.unmodifiableList(AdBean.optStringList(json, "load_trackers"));
        mOmv = Collections.unmodifiableList(parseOmv(json.optJSONArray("omv")));
        // video and native stay null when their objects are missing or are not JSON objects;
        // getMediaFiles and AdBean.isValid rely on that null.
        JSONObject video = json.optJSONObject("video");
        if (video != null) {
            mVideoResp = new VideoResp(video);
        }
        JSONObject nativeJson = json.optJSONObject("native");
        if (nativeJson != null) {
            mNativeResp = new NativeBean(nativeJson);
        }
    }

    /**
     * The request id the server gave this bid; sent with VAST error reports.
     */
    public String getAdRequestId() {
        return mAdRequestId;
    }

    public void setAdRequestId(String adRequestId) {
        // String setters store null as "", keeping the rule that these getters never return null.
        mAdRequestId = adRequestId == null ? "" : adRequestId;
    }

    public String getPid() {
        return mPid;
    }

    public void setPid(String pid) {
        mPid = pid == null ? "" : pid;
    }

    /**
     * The creative kind, e.g. "banner", "banner-video", "interstitial-banner",
     * "interstitial-video", "reward", "rewarded-banner", "splash-banner", "splash-video",
     * "native", "interact"; "" when absent, never null.
     */
    public String getAdType() {
        return mAdType;
    }

    public void setAdType(String adType) {
        mAdType = adType == null ? "" : adType;
    }

    /** Creative id. */
    public String getCrid() {
        return mCrid;
    }

    /** The demand source that won. */
    public String getDsp() {
        return mDsp;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setPrice(float price) {
        mPrice = price;
    }

    /**
     * Seconds the ad may be shown after it was received.
     */
    public int getExpire() {
        return mExpire;
    }

    public void setExpire(int expire) {
        // The value is stored as given: unlike the constructor, this setter does not replace 0 or
        // less with the default.
        mExpire = expire;
    }

    /**
     * Package name of the advertised app; "" when the ad is not for an app.
     */
    public String getBundleId() {
        return mBundleId;
    }

    public void setBundleId(String bundleId) {
        mBundleId = bundleId == null ? "" : bundleId;
    }

    /**
     * URL of the creative page the web view loads.
     */
    public String getAdurl() {
        return mAdurl;
    }

    /**
     * Label of the HTML template the creative is rendered with; only reported with events.
     */
    public String getAdHtml() {
        return mAdHtml;
    }

    /**
     * 1 when the creative is an MRAID ad.
     */
    public int getMraid() {
        return mMraid;
    }

    /**
     * Requested orientation: 0 none, 1 portrait, 2 landscape.
     */
    int getOrt() {
        // Package-private getters like this one are read through AdBean, which returns a neutral
        // value when the bid is missing.
        return mOrt;
    }

    String getLandingPage() {
        return mLandingPage;
    }

    List<String> getPreloadResources() {
        return mPreloadResources;
    }

    List<String> getAsyncResources() {
        return mAsyncResources;
    }

    /**
     * URL of the HTML template of a hybrid (template + native video) ad; "" when none.
     */
    String getTemplateUrl() {
        // A non-empty value together with a media file marks the bid as hybrid in AdBean.isHybrid.
        return mTemplateUrl;
    }

    List<String> getTemplateResources() {
        return mTemplateResources;
    }

    /**
     * File name the template is cached under: a downloaded file with this name is the template,
     * and the ad then loads it from disk. "" when the ad has no template.
     */
    public String getTemplate() {
        // Without a template URL there is no cache name. Otherwise the name comes from
        // Cache.fileNameOf, so matching a downloaded file relies on the cache naming its files the
        // same way.
        if (TextUtils.isEmpty(mTemplateUrl)) {
            return "";
        }
        return Cache.fileNameOf(mTemplateUrl);
    }

    /**
     * Query string (starting with "?") appended to the local template path, e.g.
     * "?vid=1&lang=en".
     */
    public String getParams() {
        return mParams;
    }

    /**
     * 0: the template is downloaded first and loaded from disk; 1: the web view loads it online.
     */
    public int getPreloadWebView() {
        return mPreloadWebView;
    }

    /**
     * Impression rule of hybrid video ads: 0 when the view becomes visible, 1 when the player is
     * prepared.
     */
    public int getImpStandard() {
        return mImpStandard;
    }

    /**
     * Seconds after show() at which the SDK checks that its ad page is on top; 0 or less: no check.
     */
    public int getCheckAdActivity() {
        return mCheckAdActivity;
    }

    /**
     * Milliseconds after the impression at which visibility is measured and reported; negative:
     * no check.
     */
    public int getVisibleCheckInterval() {
        return mVisibleCheckInterval;
    }

    /**
     * Whether show() fails when the device is offline.
     */
    public boolean getCheckNetworkAvailable() {
        return mCheckNetworkAvailable;
    }

    /**
     * Seconds of the skip/close countdown (splash ads, OM skip offset); 0 when none.
     */
    public int getCountdown() {
        return mCountdown;
    }

    /**
     * 1 when an interstitial holds several creatives and is shown in the video page.
     */
    public int getMulti() {
        return mMulti;
    }

    /**
     * Factor the close button's tap area is enlarged by (capped at 8); 1 or less: normal size.
     */
    public double getCat() {
        return mCat;
    }

    /**
     * Width, in dp, of the band along the edges of an interstitial page where taps never reach the
     * ad; 0: none.
     */
    public int getRange() {
        return mRange;
    }

    /**
     * Share (0..1) of the interstitial page, centred, that takes taps; 1 or more: the whole page.
     */
    public double getRangeRatio() {
        return mRangeRatio;
    }

    /** URLs fired once at the impression. */
    public List<String> getImpTrackers() {
        return mImpTrackers;
    }

    /** URLs fired on each click. */
    public List<String> getClickTrackers() {
        return mClickTrackers;
    }

    /** URLs fired when the creative page starts loading. */
    public List<String> getLoadTrackers() {
        return mLoadTrackers;
    }

    /**
     * Open Measurement verification scripts.
     */
    public List<OmVerification> getOmv() {
        return mOmv;
    }

    /**
     * The video part; null when the ad has no video.
     */
    public VideoResp getVideoResp() {
        return mVideoResp;
    }

    /**
     * Media file URLs of the video; empty when there is none.
     */
    public List<String> getMediaFiles() {
        // The shared empty list is returned when there is no video part, so callers can iterate
        // without a null check.
        return mVideoResp == null ? Collections.<String>emptyList() : mVideoResp.getMediaFiles();
    }

    /**
     * The native assets; null when the ad is not native.
     */
    public NativeBean getNativeResp() {
        return mNativeResp;
    }

    /**
     * Accepts 0/1 as well as false/true.
     */
    private static boolean optFlag(JSONObject json, String key) {
        // E.g. true, 1, 2, "1" and "TRUE" give true; 0, 0.5 (intValue 0), "yes", a missing key and
        // JSON null give false.
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return false;
    }

    private static List<OmVerification> parseOmv(JSONArray array) {
        // Returns a new mutable list, which the constructor then wraps read-only.
        List<OmVerification> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not JSON objects are skipped. A missing vendor, url or params
            // becomes "", so an item can yield an OmVerification with empty fields.
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            list.add(new OmVerification(item.optString("vendor", ""), item.optString("url", ""),
                    item.optString("params", "")));
        }
        return list;
    }

    @Override
    public String toString() {
        // Prints only identifying and routing fields, not the trackers or resource lists.
        return "Bidresp{requestId=" + mAdRequestId + ", pid=" + mPid + ", adType=" + mAdType
                + ", crid=" + mCrid + ", dsp=" + mDsp + ", price=" + mPrice + ", expire=" + mExpire
                + ", adurl=" + mAdurl + ", mraid=" + mMraid + ", template=" + mTemplateUrl + "}";
    }
}
