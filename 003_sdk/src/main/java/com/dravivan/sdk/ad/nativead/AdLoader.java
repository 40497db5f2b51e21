/*
 * Bundles what one native load needs, a context, a placement id and the native and video options,
 * and hands all of it to the DravivanAdNetworkManager singleton on each loadAd. Options that are
 * missing are replaced by defaults when the loader is built, so the manager never receives null
 * options. The loader keeps no result of its own.
 */
package com.dravivan.sdk.ad.nativead;

import android.content.Context;

import com.dravivan.sdk.ad.video.VideoOptions;
import com.dravivan.sdk.core.DravivanAdNetworkManager;

/**
 * Loads native ads of one placement. Build with {@link Builder}; results go to the load listener
 * of the NativeAdOptions. Each loadAd call loads one new ad.
 */
public class AdLoader {

    private final Context mContext;
    private final String mPlacementId;
    private final NativeAdOptions mNativeAdOptions;
    private final VideoOptions mVideoOptions;

    private AdLoader(Builder builder) {
        mContext = builder.mContext;
        mPlacementId = builder.mPlacementId;
        // A null or unset option becomes the output of an empty builder, that is, the defaults.
        mNativeAdOptions = builder.mNativeAdOptions != null ? builder.mNativeAdOptions : new NativeAdOptions.Builder().build();
        mVideoOptions = builder.mVideoOptions != null ? builder.mVideoOptions : new VideoOptions.Builder().build();
    }

    public void loadAd() {
        // The same context and options go with every call, so repeated loadAd calls request
        // further ads with identical settings.
        DravivanAdNetworkManager.getInstance().loadNativeAd(mContext, mPlacementId, mNativeAdOptions, mVideoOptions);
    }

    public static class Builder {
        private final Context mContext;
        private final String mPlacementId;
        private NativeAdOptions mNativeAdOptions;
        private VideoOptions mVideoOptions;

        /**
         * context is used for the views the SDK builds (template and media); an activity is kept
         * only weakly.
         */
        public Builder(Context context, String placementId) {
            mContext = context;
            mPlacementId = placementId;
        }

        public Builder setNativeAdOptions(NativeAdOptions nativeAdOptions) {
            mNativeAdOptions = nativeAdOptions;
            return this;
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            mVideoOptions = videoOptions;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
