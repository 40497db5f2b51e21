// Stand-in for the Google Mobile Ads UnifiedNativeAdMapper (mediation API), which no registry serves whole: the
// native assets the AdMob plug-in sets, held for the host to read, and the view-tracking hooks it
// overrides. Plain stand-in, not the real library.
package com.google.android.gms.ads.mediation;

import android.view.View;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.Map;

/**
 * A network's native ad mapped onto the host's assets. The network fills it through the setters;
 * the host reads the getters and calls trackViews/untrackView around showing the ad. The
 * advertiser, the video flag and the media aspect ratio have no getter here and are not kept.
 */
public abstract class UnifiedNativeAdMapper {

    private String headline;
    private String body;
    private String callToAction;
    private NativeAd.Image icon;
    private View adChoicesContent;
    private View mediaView;
    private boolean overrideImpressionRecording;
    private boolean overrideClickHandling;

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getHeadline() {
        return headline;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setIcon(NativeAd.Image icon) {
        this.icon = icon;
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    /**
     * Drops the value; the real mapper keeps the advertiser and returns it from getAdvertiser.
     */
    public void setAdvertiser(String advertiser) {
    }

    public void setAdChoicesContent(View adChoicesContent) {
        this.adChoicesContent = adChoicesContent;
    }

    public View getAdChoicesContent() {
        return adChoicesContent;
    }

    public void setMediaView(View mediaView) {
        this.mediaView = mediaView;
    }

    public View getMediaView() {
        return mediaView;
    }

    /**
     * Drops the flag; the real mapper keeps it and returns it from hasVideoContent.
     */
    public void setHasVideoContent(boolean hasVideoContent) {
    }

    /**
     * Drops the ratio; the real mapper returns it from getMediaContentAspectRatio.
     */
    public void setMediaContentAspectRatio(float mediaContentAspectRatio) {
    }

    /**
     * True when the network records impressions itself, so the host records none.
     */
    public void setOverrideImpressionRecording(boolean overrideImpressionRecording) {
        this.overrideImpressionRecording = overrideImpressionRecording;
    }

    public boolean getOverrideImpressionRecording() {
        return overrideImpressionRecording;
    }

    /**
     * True when the network handles clicks itself, so the host handles none.
     */
    public void setOverrideClickHandling(boolean overrideClickHandling) {
        this.overrideClickHandling = overrideClickHandling;
    }

    public boolean getOverrideClickHandling() {
        return overrideClickHandling;
    }

    /**
     * Called by the host once the ad's views are on screen. The base class keeps nothing; a
     * network overrides it to bind its ad to the views.
     */
    public void trackViews(View containerView, Map<String, View> clickableAssetViews,
                           Map<String, View> nonClickableAssetViews) {
    }

    /**
     * Called by the host when it stops showing the ad's views. The base class keeps nothing.
     */
    public void untrackView(View view) {
    }
}
