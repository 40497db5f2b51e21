/*
 * Adapts a Dravivan NativeAd to MAX's MaxNativeAd. When MAX calls prepareViewForInteraction with
 * its rendered ad view, the wrapped ad records a display the first time that view is attached to a
 * window. It also registers the view's icon, title, body and call-to-action views with the
 * Dravivan ad as click targets.
 */
package com.dravivan.sdk;

import android.view.View;

import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.dravivan.sdk.ad.nativead.NativeAd;
import com.dravivan.sdk.ad.nativead.view.MediaView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a Dravivan NativeAd so MAX can bind it to its own native ad view.
 */
public class MaxZDravivanNativeAd extends MaxNativeAd {
    private NativeAd nativeAd;

    public MaxZDravivanNativeAd(MaxNativeAd.Builder builder, NativeAd nativeAd) {
        super(builder);
        this.nativeAd = nativeAd;
    }

    public void prepareViewForInteraction(final MaxNativeAdView maxNativeAdView) {
        // The listener removes itself after the first attach, so recordDisplay runs at most once
        // for each prepareViewForInteraction call, even if the view is later detached and attached
        // again.
        maxNativeAdView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                nativeAd.recordDisplay();
                maxNativeAdView.removeOnAttachStateChangeListener(this);
            }

            public void onViewDetachedFromWindow(View v) {
            }
        });

        // The four views are collected in the order icon, title, body, call-to-action and handed
        // over together with the media view in one registerViewForInteraction call.
        List<View> clickViews = new ArrayList<>();
        clickViews.add(maxNativeAdView.getIconImageView());
        clickViews.add(maxNativeAdView.getTitleTextView());
        clickViews.add(maxNativeAdView.getBodyTextView());
        clickViews.add(maxNativeAdView.getCallToActionButton());

        // The media view is passed only when it is a Dravivan MediaView; otherwise null is
        // registered.
        MediaView mediaView = null;
        View viewMedia = getMediaView();
        if (viewMedia instanceof MediaView) {
            mediaView = (MediaView) viewMedia;
        }
        nativeAd.registerViewForInteraction(maxNativeAdView, mediaView, clickViews);
    }
}
