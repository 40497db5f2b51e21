/*
 * Holds one loaded native ad's text and media assets and links host views to its manager.
 * Registration stores the container view, hooks one shared click listener onto every click view
 * and passes the container to the manager's impression check; recordDisplay later repeats that
 * check with the stored view. The mDestroyed flag gates everything: after destroy, clicks, logo
 * taps, registration and recordDisplay do nothing, and the teardown runs only once. The nested
 * Image, ImageContent and MediaContent classes describe the assets and derive sizes and the aspect
 * ratio from the loaded drawable.
 */
package com.dravivan.sdk.ad.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dravivan.sdk.ad.nativead.view.MediaView;
import com.dravivan.sdk.ad.video.VideoOptions;
import com.dravivan.sdk.core.imp.nativead.NativeImp;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A loaded native ad: its assets, and the hooks that tie the host's views to it. Created by the
 * SDK and delivered through {@link SimpleNativeAdListener#onAdLoadSuccess}.
 * <p>
 * Show the assets in your own views and call {@link #registerViewForInteraction}; the impression
 * is counted once the registered view is visible, and taps on the registered click views open the
 * ad. When the load asked for a size ({@link NativeAdOptions.Builder#setAdSize}), a ready-made
 * {@link #getTemplateView() template view} is available instead.
 */
public class NativeAd {

    /**
     * Receives clicks, logo taps and impression checks for this ad, and is destroyed with it.
     */
    private final NativeImp mManager;
    private final String mHeadline;
    private final String mBody;
    private final String mCallToAction;
    private final String mAdvertiser;
    private final ImageContent mIcon;
    private final MediaContent mMediaContent;
    private final int mAdChoicesPlacement;
    /**
     * Written by setTemplateView and cleared by destroy; volatile makes each write visible to a
     * reader on another thread.
     */
    private volatile View mTemplateView;

    /**
     * The container from the last registration; null before any registration and after destroy.
     * recordDisplay passes it again.
     */
    private View mRegisteredView;
    /**
     * Views currently holding mClickListener, with no duplicates, kept so they can be unhooked on
     * the next registration or on destroy.
     */
    private final List<View> mClickViews = new ArrayList<>();
    /**
     * Set once by destroy and never cleared.
     */
    private volatile boolean mDestroyed = false;

    /**
     * One listener shared by all click views; the tapped view is passed on to the manager.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap that arrives after destroy never reaches the destroyed manager.
            if (mDestroyed) {
                return;
            }
            mManager.performClick(v);
        }
    };

    /**
     * Used by the SDK's native manager. icon and mediaContent may be null.
     */
    public NativeAd(NativeImp manager, String headline, String body, String callToAction, String advertiser,
                    ImageContent icon, MediaContent mediaContent, int adChoicesPlacement) {
        mManager = manager;
        mHeadline = headline;
        mBody = body;
        mCallToAction = callToAction;
        mAdvertiser = advertiser;
        mIcon = icon;
        mMediaContent = mediaContent;
        mAdChoicesPlacement = adChoicesPlacement;
    }

    public String getHeadline() {
        return mHeadline;
    }

    public String getBody() {
        return mBody;
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    /**
     * The advertiser's name; null or "" when the ad names none.
     */
    public String getAdvertiser() {
        return mAdvertiser;
    }

    /**
     * Null when the ad has no icon.
     */
    public ImageContent getIcon() {
        return mIcon;
    }

    /**
     * The main image or video, or null when the ad has neither. Show it with a {@link MediaView}.
     */
    public MediaContent getMediaContent() {
        return mMediaContent;
    }

    /**
     * The view the SDK rendered at the requested size, or null when no size was requested. It
     * registers itself for impressions and clicks when it is attached to a window.
     */
    public View getTemplateView() {
        return mTemplateView;
    }

    /**
     * Used by the SDK's native manager once the template is built.
     */
    public void setTemplateView(View templateView) {
        mTemplateView = templateView;
    }

    /**
     * One of the NativeAdOptions.ADCHOICES_ constants: the corner that holds the SDK's logo.
     */
    public int getAdChoicesPlacement() {
        return mAdChoicesPlacement;
    }

    /**
     * Opens the SDK's information page, as a tap on the logo does.
     */
    public void clickLogo() {
        if (!mDestroyed) {
            mManager.clickLogo();
        }
    }

    /**
     * Ties the ad to the host's views. view is the view the ad is shown in: the impression is
     * counted once it is visible enough. Taps on clickViews and mediaView open the ad. A later call
     * replaces the earlier registration. Call on the UI thread.
     *
     * @param mediaView  may be null; when it shows no media yet it gets this ad's media
     * @param clickViews may be null or hold nulls
     */
    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickViews) {
        if (mDestroyed) {
            DeveloperLog.LogW("NativeAd registerViewForInteraction after destroy, ignored");
            return;
        }
        if (view == null) {
            DeveloperLog.LogW("NativeAd registerViewForInteraction, view is null");
            return;
        }
        try {
            // The previous listeners are cleared first, so a view left out of the new list no
            // longer opens the ad.
            unregisterClickViews();
            mRegisteredView = view;
            if (clickViews != null) {
                for (View clickView : clickViews) {
                    addClickView(clickView);
                }
            }
            if (mediaView != null) {
                // A media view that already shows media keeps it; only an empty one receives this
                // ad's media.
                if (mediaView.getMediaContent() == null && mMediaContent != null) {
                    mediaView.setMediaContent(mMediaContent);
                }
                // Hooked even when it keeps its own media; addClickView skips it if clickViews
                // already held it.
                addClickView(mediaView);
            }
            // The impression check starts here; a later recordDisplay passes the same container
            // again.
            mManager.onAdsShowed(view);
        } catch (Exception e) {
            // The exception is reported instead of thrown; listeners hooked before the failure
            // stay in place.
            CrashUtil.getSingleton().reportSDKException(e, "NativeAd-registerViewForInteraction");
        }
    }

    /**
     * Tells the SDK that the registered view is on screen. The impression is still counted only
     * once that view is visible enough, and only once per ad. Before registration this does
     * nothing: registering starts the same check.
     */
    public void recordDisplay() {
        // Read once into a local, so the null check and the call use the same view.
        View view = mRegisteredView;
        if (mDestroyed || view == null) {
            DeveloperLog.LogD("NativeAd recordDisplay, no registered view yet");
            return;
        }
        mManager.onAdsShowed(view);
    }

    /**
     * Releases the ad: the click views are unregistered, the template view is taken off the screen
     * and the manager is destroyed. The ad cannot be used afterwards.
     */
    public void destroy() {
        // A second call returns here, so the manager is destroyed only once.
        if (mDestroyed) {
            return;
        }
        // Set before the teardown, so taps and calls arriving during it are already ignored.
        mDestroyed = true;
        try {
            unregisterClickViews();
            mRegisteredView = null;
            // The volatile field is read once, so the parent check and the removal act on the same
            // view.
            View template = mTemplateView;
            // Only a view that sits inside a ViewGroup is removed; one that was never added is
            // simply dropped.
            if (template != null && template.getParent() instanceof ViewGroup) {
                ((ViewGroup) template.getParent()).removeView(template);
            }
            mTemplateView = null;
            // Runs last, once the host's views no longer lead to the ad.
            mManager.destroy();
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "NativeAd-destroy");
        }
    }

    private void addClickView(View clickView) {
        // Null entries and repeats are skipped; for example, a media view also listed in
        // clickViews is hooked once.
        if (clickView == null || mClickViews.contains(clickView)) {
            return;
        }
        clickView.setOnClickListener(mClickListener);
        mClickViews.add(clickView);
    }

    private void unregisterClickViews() {
        for (View clickView : mClickViews) {
            // Clears whatever click listener the view holds at this moment, not only this ad's.
            clickView.setOnClickListener(null);
        }
        mClickViews.clear();
    }

    /**
     * An image asset.
     */
    public abstract static class Image {

        /**
         * The loaded image, or null when it could not be loaded.
         */
        public abstract Drawable getDrawable();

        /**
         * The image URL, or null when the ad has none.
         */
        public abstract Uri getUri();

        /**
         * Pixel scale of the drawable; 1 means no density scaling.
         */
        public abstract double getScale();
    }

    /**
     * An image asset with its URL and, once loaded, its drawable.
     */
    public static class ImageContent extends Image {

        private final String mUrl;
        private final Drawable mDrawable;

        public ImageContent(String url, Drawable drawable) {
            mUrl = url;
            mDrawable = drawable;
        }

        public String getUrl() {
            return mUrl;
        }

        @Override
        public Drawable getDrawable() {
            return mDrawable;
        }

        @Override
        public Uri getUri() {
            // A null or empty URL gives null instead of an empty Uri.
            return TextUtils.isEmpty(mUrl) ? null : Uri.parse(mUrl);
        }

        @Override
        public double getScale() {
            // Fixed at 1 for every ImageContent, whatever its drawable.
            return 1d;
        }

        /**
         * In pixels; 0 when the image is not loaded.
         */
        public int getWidth() {
            // getIntrinsicWidth returns -1 for a drawable with no intrinsic size, such as a
            // ColorDrawable; max turns that into 0.
            return mDrawable == null ? 0 : Math.max(mDrawable.getIntrinsicWidth(), 0);
        }

        /**
         * In pixels; 0 when the image is not loaded.
         */
        public int getHeight() {
            // Same clamp as getWidth: -1 for a drawable with no intrinsic height becomes 0.
            return mDrawable == null ? 0 : Math.max(mDrawable.getIntrinsicHeight(), 0);
        }
    }

    /**
     * The main media of the ad: a video when it has one, otherwise the main image. A video ad may
     * also carry an image, shown until the video plays.
     */
    public static class MediaContent {

        /**
         * Used for a video whose main image has no usable size: 16 / 9 ≈ 1.78.
         */
        private static final float DEFAULT_VIDEO_ASPECT_RATIO = 16f / 9f;

        private final ImageContent mMainImage;
        private final String mVideoUrl;
        private final VideoOptions mVideoOptions;
        /**
         * Created with the content, one per MediaContent, so every view that shows this media gets
         * the same controller.
         */
        private final VideoController mVideoController = new VideoController();

        /**
         * mainImage and videoUrl may be null; videoOptions null means the defaults.
         */
        public MediaContent(ImageContent mainImage, String videoUrl, VideoOptions videoOptions) {
            mMainImage = mainImage;
            mVideoUrl = videoUrl;
            // Null becomes the output of an empty VideoOptions builder, so getVideoOptions never
            // returns null.
            mVideoOptions = videoOptions != null ? videoOptions : new VideoOptions.Builder().build();
        }

        public ImageContent getMainImage() {
            return mMainImage;
        }

        public boolean hasVideoContent() {
            // An empty string counts as no video, the same as null.
            return !TextUtils.isEmpty(mVideoUrl);
        }

        public String getVideoUrl() {
            return mVideoUrl;
        }

        public VideoOptions getVideoOptions() {
            return mVideoOptions;
        }

        /**
         * Never null. Its callbacks hear the video's playback events, next to the VideoOptions
         * listener.
         */
        public VideoController getVideoController() {
            return mVideoController;
        }

        /**
         * Width divided by height of the loaded main image; for a video without a loaded image
         * 16:9; 0 when unknown.
         */
        public float getAspectRatio() {
            // Both sizes must be positive, because an unloaded image reports 0 and the division
            // needs a non-zero height. For example, a 1200x628 image gives about 1.91.
            if (mMainImage != null && mMainImage.getWidth() > 0 && mMainImage.getHeight() > 0) {
                return (float) mMainImage.getWidth() / mMainImage.getHeight();
            }
            // With no usable image, a video gets 16/9, while image-only or empty media gets 0,
            // which callers must handle.
            return hasVideoContent() ? DEFAULT_VIDEO_ASPECT_RATIO : 0f;
        }
    }
}
