/*
 * Immutable request settings for a native load, filled through the nested Builder and frozen by
 * build(). The builder drops null and duplicate required elements and clamps the ad choices corner
 * to the four known constants, so an instance only ever holds valid values. After the load,
 * findMissingElement checks a returned ad against the required list in its given order. Text
 * elements must be non-empty, and image elements must have a loaded drawable.
 */
package com.dravivan.sdk.ad.nativead;

import android.text.TextUtils;

import com.dravivan.sdk.ad.utils.AdSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Options of a native load. Build with {@link Builder}.
 */
public class NativeAdOptions {

    /**
     * The corners run clockwise from top left as 0 to 3, and setAdChoicesPlacement relies on this
     * contiguous range for its bounds check.
     */
    public static final int ADCHOICES_TOP_LEFT = 0;
    public static final int ADCHOICES_TOP_RIGHT = 1;
    public static final int ADCHOICES_BOTTOM_RIGHT = 2;
    public static final int ADCHOICES_BOTTOM_LEFT = 3;

    /**
     * The parts of a native ad a host can require.
     */
    public enum AdElement {
        TITLE,
        BODY,
        CALL_TO_ACTION,
        ICON,
        MEDIA
    }

    private final List<AdElement> mRequiredElements;
    private final AdSize mAdSize;
    private final int mAdChoicesPlacement;
    private final Map<String, Object> mLocalExtra;
    private final String mRequestId;
    private final SimpleNativeAdListener mLoadListener;

    private NativeAdOptions(Builder builder) {
        // Copied into an unmodifiable list, so a builder reused after build() cannot change the
        // rules of options already built, and readers of this object cannot add to it.
        mRequiredElements = Collections.unmodifiableList(new ArrayList<>(builder.mRequiredElements));
        mAdSize = builder.mAdSize;
        mAdChoicesPlacement = builder.mAdChoicesPlacement;
        mLocalExtra = builder.mLocalExtra;
        mRequestId = builder.mRequestId;
        mLoadListener = builder.mLoadListener;
    }

    /**
     * The size of the template view the SDK renders, or null for no template view.
     */
    public AdSize getAdSize() {
        return mAdSize;
    }

    /**
     * One of the ADCHOICES_ constants: the corner of the ad view that holds the SDK's logo.
     */
    public int getAdChoicesPlacement() {
        return mAdChoicesPlacement;
    }

    /**
     * Never null.
     */
    public Map<String, Object> getLocalExtra() {
        return mLocalExtra;
    }

    /**
     * The bid's request id, or null for a non-bidding load.
     */
    public String getRequestId() {
        return mRequestId;
    }

    public SimpleNativeAdListener getLoadListener() {
        return mLoadListener;
    }

    /**
     * The required-elements rule: an ad qualifies only if it has every required element. Returns
     * the first required element the ad lacks, or null when it has them all.
     */
    public AdElement findMissingElement(NativeAd nativeAd) {
        // Checks run in the order the elements were given to the builder: with TITLE then ICON
        // required and both missing, TITLE is returned.
        for (AdElement element : mRequiredElements) {
            // A null ad lacks every element. With any element required, the first one is returned;
            // with none required, the loop is skipped and the null result lets the ad pass.
            if (nativeAd == null || !hasElement(nativeAd, element)) {
                return element;
            }
        }
        return null;
    }

    private static boolean hasElement(NativeAd nativeAd, AdElement element) {
        switch (element) {
            case TITLE:
                return !TextUtils.isEmpty(nativeAd.getHeadline());
            case BODY:
                return !TextUtils.isEmpty(nativeAd.getBody());
            case CALL_TO_ACTION:
                return !TextUtils.isEmpty(nativeAd.getCallToAction());
            case ICON:
                // The icon counts only once its image is loaded.
                return nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null;
            case MEDIA:
                // Like the icon, a main image counts only once it is loaded.
                NativeAd.MediaContent media = nativeAd.getMediaContent();
                // A video counts as media even while the main image is not loaded; without video,
                // the main image must have a drawable.
                return media != null && (media.hasVideoContent()
                        || (media.getMainImage() != null && media.getMainImage().getDrawable() != null));
            // Only reached for a constant that has no case here, and such an element always counts
            // as present.
            default:
                return true;
        }
    }

    public static class Builder {
        /**
         * Kept free of nulls and duplicates by setRequiredElements; when empty, every ad
         * qualifies.
         */
        private final List<AdElement> mRequiredElements = new ArrayList<>();
        private AdSize mAdSize;
        /**
         * Top right is both the default and the fallback for values outside 0 to 3.
         */
        private int mAdChoicesPlacement = ADCHOICES_TOP_RIGHT;
        private final Map<String, Object> mLocalExtra = new HashMap<>();
        private String mRequestId;
        private SimpleNativeAdListener mLoadListener;

        /**
         * Replaces the required elements; null entries are skipped. None are required by default.
         */
        public Builder setRequiredElements(List<AdElement> requiredElements) {
            mRequiredElements.clear();
            if (requiredElements != null) {
                for (AdElement element : requiredElements) {
                    // The contains check keeps each element once: passing ICON twice gives one
                    // check, placed where ICON first appeared.
                    if (element != null && !mRequiredElements.contains(element)) {
                        mRequiredElements.add(element);
                    }
                }
            }
            return this;
        }

        /**
         * Asks the SDK to also render the ad into a template view of this size (dp).
         */
        public Builder setAdSize(AdSize adSize) {
            mAdSize = adSize;
            return this;
        }

        /**
         * One of the ADCHOICES_ constants; other values fall back to the top-right corner.
         */
        public Builder setAdChoicesPlacement(int adChoicesPlacement) {
            // Example: 2 is kept as bottom right, while 4 or -1 become top right (1).
            if (adChoicesPlacement >= ADCHOICES_TOP_LEFT && adChoicesPlacement <= ADCHOICES_BOTTOM_LEFT) {
                mAdChoicesPlacement = adChoicesPlacement;
            } else {
                mAdChoicesPlacement = ADCHOICES_TOP_RIGHT;
            }
            return this;
        }

        /**
         * Extra request parameters, e.g. "mediation". The map is copied.
         */
        public Builder setLocalExtra(Map<String, Object> localExtra) {
            // Clearing first makes each call replace rather than merge: two calls leave only the
            // second map's entries, and a null argument leaves the map empty.
            mLocalExtra.clear();
            if (localExtra != null) {
                mLocalExtra.putAll(localExtra);
            }
            return this;
        }

        /**
         * The request id of a won bid, so the load fetches that bid's ad.
         */
        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setLoadListener(SimpleNativeAdListener loadListener) {
            mLoadListener = loadListener;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
