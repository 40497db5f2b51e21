/*
 * Adapts a zDravivan NativeAd into AdMob's unified native mapper so AdMob mediation can render it.
 * The constructor forwards the ad's video lifecycle events to nativeCallback. On the
 * SingleThreadExecutor it copies text and icon assets, then posts to the main handler to build the
 * AdChoices and media views. It reports completion through Callback. trackViews later registers
 * every asset view, plus the mediaView built in that posted step, with the zDravivan ad, so it
 * relies on that step having run.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.dravivan.sdk.ad.nativead.view.NativeAdView;
import com.dravivan.sdk.ad.nativead.view.MediaView;
import com.dravivan.sdk.ad.nativead.NativeAd;
import com.dravivan.sdk.ad.nativead.VideoController;
import com.dravivan.sdk.ad.video.VideoOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZDravivanNativeAdMapper extends UnifiedNativeAdMapper {

    /**
     * Package-visible and never assigned in this class; video events that arrive while it is null
     * are dropped.
     */
    MediationNativeAdCallback nativeCallback;
    private NativeAd nativeAd;
    /**
     * Stays null until the main-handler runnable runs; trackViews passes whatever value it holds
     * at that moment.
     */
    private MediaView mediaView;

    /**
     * Returns before any asset is set. Only exceptions thrown synchronously in the try reach
     * onError. Failures inside the two runnables run later, outside this try, so they never report
     * onError.
     */
    public ZDravivanNativeAdMapper(Context context, NativeAd nativeAd, Callback callback) {
        this.nativeAd = nativeAd;
        // Impressions and clicks are left to the zDravivan ad bound in trackViews, so AdMob does
        // not record its own.
        setOverrideImpressionRecording(true);
        setOverrideClickHandling(true);
        try {
            // The lifecycle listener is registered only for video content, so image-only ads never
            // send video events.
            if (nativeAd.getMediaContent().hasVideoContent()) {
                VideoController controller = nativeAd.getMediaContent().getVideoController();
                controller.setVideoLifecycleCallbacks(new VideoOptions.VideoAdListener() {
                    @Override
                    public void onVideoStart() {
                        // Both start and play are reported to AdMob as onVideoPlay.
                        if (nativeCallback != null) {
                            nativeCallback.onVideoPlay();
                        }

                    }

                    @Override
                    public void onVideoPlay() {
                        if (nativeCallback != null) {
                            nativeCallback.onVideoPlay();
                        }
                    }

                    @Override
                    public void onVideoPause() {
                        if (nativeCallback != null) {
                            nativeCallback.onVideoPause();
                        }
                    }

                    @Override
                    public void onVideoEnd() {
                        if (nativeCallback != null) {
                            nativeCallback.onVideoComplete();
                        }
                    }

                    @Override
                    public void onVideoMute(boolean isMute) {
                        if (nativeCallback != null) {
                            // The single mute flag is split into AdMob's separate mute and unmute
                            // callbacks.
                            if (isMute)
                            {
                                nativeCallback.onVideoMute();
                            }else {
                                nativeCallback.onVideoUnmute();
                            }
                        }
                    }
                });
            }

            SingleThreadExecutor.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    // The drawable may be null even when a URI exists, in which case the image
                    // passed to setIcon carries only the URI.
                    final Drawable drawableIcon = nativeAd.getIcon() != null ? nativeAd.getIcon().getDrawable() : null;
                    if (nativeAd.getHeadline() != null) {
                        setHeadline(nativeAd.getHeadline());
                    }
                    if (nativeAd.getBody() != null) {
                        setBody(nativeAd.getBody());
                    }
                    if (nativeAd.getCallToAction() != null) {
                        setCallToAction(nativeAd.getCallToAction());
                    }
                    // The icon is set only when the ad has one with a URI, with a fixed scale of 1.
                    if (nativeAd.getIcon() != null && nativeAd.getIcon().getUri() != null)
                    setIcon(new ZDravivanImage(drawableIcon, nativeAd.getIcon().getUri(), 1));
                    // Uses isEmpty, so an empty advertiser string is skipped, while headline, body
                    // and call to action are skipped only when null.
                    if (!TextUtils.isEmpty(nativeAd.getAdvertiser())) {
                        setAdvertiser(nativeAd.getAdvertiser());
                    }
                    // Views must be created on the main thread
                    SingleThreadExecutor.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // A NativeAdView bound to this ad is supplied as the AdChoices
                            // content.
                            NativeAdView adChoicesView = new NativeAdView(context);
                            adChoicesView.setNativeAd(nativeAd);
                            setAdChoicesContent(adChoicesView);

                            mediaView = new MediaView(context);
                            // The aspect ratio is passed on only for video; otherwise it is left
                            // unset.
                            setHasVideoContent(nativeAd.getMediaContent().hasVideoContent());
                            if (nativeAd.getMediaContent().hasVideoContent()) {
                                setMediaContentAspectRatio(nativeAd.getMediaContent().getAspectRatio());
                            }
                            setMediaView(mediaView);

                            // Fires only after every asset and view has been set, so the mapper is
                            // complete once onSuccess is seen.
                            if (callback != null) callback.onSuccess();
                        }
                    });
                }
            });

        } catch (Exception ignore) {
            if (callback != null) callback.onError();
        }


    }


    @Override
    public void trackViews(View containerView,
                           Map<String, View> clickableAssetViews,
                           Map<String, View> nonClickableAssetViews) {
        // The super call runs first, then the zDravivan ad is bound to the same container.
        super.trackViews(containerView, clickableAssetViews, nonClickableAssetViews);
        try {
            if (nativeAd != null) {
                // Clickable and non-clickable views go into one list, so all of them are
                // registered as interactive. For example, 3 clickable and 2 non-clickable assets
                // give a list of 5.
                List<View> clicks = new ArrayList<>();
                if (clickableAssetViews != null) {
                    for (String key : clickableAssetViews.keySet()) {
                        clicks.add(clickableAssetViews.get(key));
                    }
                }
                if (nonClickableAssetViews != null) {
                    for (String key : nonClickableAssetViews.keySet()) {
                        clicks.add(nonClickableAssetViews.get(key));
                    }
                }
                // Receives null for mediaView if this runs before the main-handler step.
                nativeAd.registerViewForInteraction(containerView, mediaView, clicks);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void untrackView(@NonNull View view) {
        // Only defers to the superclass; nothing is done on the zDravivan ad here.
        super.untrackView(view);
    }

    /**
     * An immutable image holder that returns exactly the drawable, URI and scale it was built
     * with.
     */
    public class ZDravivanImage extends com.google.android.gms.ads.formats.NativeAd.Image {

        private final Drawable drawable;
        private final Uri imageUri;
        private final double scale;

        public ZDravivanImage(Drawable drawable, Uri imageUri, double scale) {
            this.drawable = drawable;
            this.imageUri = imageUri;
            this.scale =scale;
        }

        @Override
        public double getScale() {
            return scale;
        }

        @Nullable
        @Override
        public Drawable getDrawable() {
            return drawable;
        }

        @Nullable
        @Override
        public Uri getUri() {
            return imageUri;
        }
    }

    /**
     * Signals when the mapper has finished populating or failed, which the caller waits for before
     * using it.
     */
    public interface Callback {
        void onSuccess();
        void onError();
    }
}
