/*
 * Wraps a DravivanAds NativeAd as a TopOn CustomNativeAd. bindNativeAd must run first, since every
 * getter reads the bound ad. The text getters return null, and isNativeExpress returns false, on
 * any exception, including when no ad is bound. getAdMediaView and getCustomAdContainer build
 * views from the stored context. prepare registers the shown asset views for interaction, and
 * destroy releases the media and the ad.
 */
package com.dravivan.sdk.mediation.topon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.nativead.api.ATNativePrepareInfo;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.dravivan.sdk.ad.nativead.NativeAd;
import com.dravivan.sdk.ad.nativead.view.MediaView;
import com.dravivan.sdk.ad.nativead.view.NativeAdView;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.ArrayList;
import java.util.List;

public class ZDravivanNativeAd extends CustomNativeAd {

    /**
     * Null until bindNativeAd is called.
     */
    private NativeAd nativeAd;
    /**
     * Created by getAdMediaView; prepare registers views only once it exists.
     */
    private MediaView mediaView;
    private NativeAdView nativeAdView;
    private Context context;

    public ZDravivanNativeAd(Context context) {
        this.context = context;
    }

    public void bindNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    /**
     * A missing icon makes getIcon return null, and the resulting exception is caught, so the URL
     * is null.
     */
    @Override
    public String getIconImageUrl() {
        try {
            return this.nativeAd.getIcon().getUrl();
        } catch (Exception e) {
            DeveloperLog.LogD("getIconImageUrl, Exception = " + e);
            return null;
        }
    }

    @Override
    public String getTitle() {
        try {
            return this.nativeAd.getHeadline();
        } catch (Exception e) {
            DeveloperLog.LogD("getTitle, Exception = " + e);
            return null;
        }
    }

    @Override
    public String getDescriptionText() {
        try {
            return this.nativeAd.getBody();
        } catch (Exception e) {
            DeveloperLog.LogD("getBody, Exception = " + e);
            return null;
        }
    }

    @Override
    public String getCallToActionText() {
        try {
            return this.nativeAd.getCallToAction();
        } catch (Exception e) {
            DeveloperLog.LogD("getCallToActionText, Exception = " + e);
            return null;
        }
    }

    /**
     * Treated as express exactly when the ad has a template view.
     */
    @Override
    public boolean isNativeExpress() {
        try {
            return this.nativeAd.getTemplateView() != null;
        } catch (Exception e) {
            DeveloperLog.LogD("getCallToActionText, Exception = " + e);
            return false;
        }
    }

    /**
     * Each call builds a new NativeAdView bound to the ad and replaces the stored one.
     */
    @Override
    public ViewGroup getCustomAdContainer() {
        try {
            NativeAdView adView = new NativeAdView(context);
            adView.setNativeAd(this.nativeAd);
            nativeAdView = adView;
            return adView;
        } catch (Exception e) {
            DeveloperLog.LogD("getCallToActionText, Exception = " + e);
            return null;
        }
    }

    @Override
    public View getAdMediaView(Object... object) {
        try {
            // The previous media view's content is cleared before a new view takes the media, so
            // only the latest view holds it.
            if (mediaView != null) {
                mediaView.setMediaContent(null);
            }

            this.mediaView = new MediaView(context);
            this.mediaView.setMediaContent(this.nativeAd.getMediaContent());
            return this.mediaView;
        } catch (Exception e) {
            DeveloperLog.LogD("getAdMediaView, Exception = " + e);
            return null;
        }
    }

    /**
     * Registration happens only after getAdMediaView has created a media view and an ad is bound;
     * otherwise prepare does nothing. Icon, title, description and call-to-action views are added
     * in that order, and any that are null are skipped.
     */
    @Override
    public void prepare(View view, ATNativePrepareInfo nativePrepareInfo) {
        if (view == null) {
            return;
        }
        List<View> list = new ArrayList<>();
        if (nativePrepareInfo.getIconView() != null) {
            list.add(nativePrepareInfo.getIconView());
        }
        if (nativePrepareInfo.getTitleView() != null) {
            list.add(nativePrepareInfo.getTitleView());
        }
        if (nativePrepareInfo.getDescView() != null) {
            list.add(nativePrepareInfo.getDescView());
        }
        if (nativePrepareInfo.getCtaView() != null) {
            list.add(nativePrepareInfo.getCtaView());
        }
        if (mediaView != null && nativeAd != null) {
            nativeAd.registerViewForInteraction(view, mediaView, list);
        }
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void registerListener(View container, List<View> clickViews, FrameLayout.LayoutParams layoutParams) {
        super.registerListener(container, clickViews, layoutParams);
    }

    /**
     * The base class is destroyed first, then the media view's content is cleared and the SDK ad
     * is destroyed. The fields keep their references afterwards.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (mediaView != null) {
            mediaView.setMediaContent(null);
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }
}
