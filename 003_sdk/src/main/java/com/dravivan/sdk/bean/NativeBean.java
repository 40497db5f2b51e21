/*
 * Reads the native assets of a bid from a JSON object once, at construction, and the getters
 * return what was read without further work. Each text or URL field falls back to "" when its key
 * is missing. Both tracker lists are wrapped read-only, so callers of the getters cannot add or
 * remove URLs. The constructor is package-private, so only classes in the bean package create
 * instances.
 */
package com.dravivan.sdk.bean;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * The native assets of a bid (the ad response's {@code bid.native} object): the texts, the icon,
 * the main image or video, the click URL and the trackers. Strings are "" when absent and lists
 * are never null.
 */
public class NativeBean {

    private final String mTitle;
    private final String mDesc;
    private final String mCtaText;
    private final String mAdvertiser;
    private final String mIconUrl;
    private final String mImageUrl;
    private final String mVideoUrl;
    private final String mClickUrl;
    private final List<String> mClickTrackers;
    private final List<String> mImpTrackers;

    NativeBean(JSONObject json) {
        mTitle = json.optString("title", "");
        mDesc = json.optString("desc", "");
        mCtaText = json.optString("cta_text", "");
        mAdvertiser = json.optString("advertiser", "");
        mIconUrl = json.optString("icon_url", "");
        mImageUrl = json.optString("image_url", "");
        mVideoUrl = json.optString("video_url", "");
        mClickUrl = json.optString("click_url", "");
        // The wrappers are read-only views over the lists AdBean.optStringList returned; this
        // class keeps no other reference to those lists.
        mClickTrackers = Collections.unmodifiableList(AdBean.optStringList(json, "click_trackers"));
        mImpTrackers = Collections.unmodifiableList(AdBean.optStringList(json, "imp_trackers"));
    }

    /** Headline. */
    public String getTitle() {
        return mTitle;
    }

    /** Body text. */
    public String getDesc() {
        return mDesc;
    }

    /** Call-to-action label, e.g. "Install". */
    public String getCtaText() {
        return mCtaText;
    }

    /** The advertiser's name. */
    public String getAdvertiser() {
        return mAdvertiser;
    }

    /**
     * URL of the small icon image, which is separate from the main image that getImageUrl returns.
     */
    public String getIconUrl() {
        return mIconUrl;
    }

    /** The main image. */
    public String getImageUrl() {
        return mImageUrl;
    }

    /** The main video, played in place of the image when set. */
    public String getVideoUrl() {
        return mVideoUrl;
    }

    /** Where a tap on the ad leads; "" to use the bean's landing page. */
    public String getClickUrl() {
        return mClickUrl;
    }

    /** URLs fired on each click. */
    public List<String> getClickTrackers() {
        return mClickTrackers;
    }

    /** URLs fired once at the impression. */
    public List<String> getImpTrackers() {
        return mImpTrackers;
    }

    @Override
    public String toString() {
        // Lists the title and the three media URLs only; the description, CTA, advertiser, click
        // URL and trackers are omitted.
        return "NativeBean{title=" + mTitle + ", icon=" + mIconUrl + ", image=" + mImageUrl
                + ", video=" + mVideoUrl + "}";
    }
}
