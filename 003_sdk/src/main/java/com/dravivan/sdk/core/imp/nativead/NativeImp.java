/*
 * Turns a native bid response into a NativeAd and delivers it. Both ready paths of
 * AbstractAdsManager lead into prepareNativeAd. It skips a bean already being prepared, downloads
 * the icon and main image in parallel within the remaining load time, and then hands whatever
 * arrived to buildAndDeliver on the UI thread. That method builds the NativeAd, enforces the
 * options' required elements, attaches a template view when a size is given and calls
 * callbackAdsReady(Object). The view context and options are read only when the ad is built;
 * performClick later serves taps on the registered views.
 */
package com.dravivan.sdk.core.imp.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivan.sdk.ad.AdListener;
import com.dravivan.sdk.ad.nativead.NativeAd;
import com.dravivan.sdk.ad.nativead.NativeAdOptions;
import com.dravivan.sdk.ad.nativead.SimpleNativeAdListener;
import com.dravivan.sdk.ad.nativead.view.MediaView;
import com.dravivan.sdk.ad.nativead.view.NativeAdView;
import com.dravivan.sdk.ad.utils.AdSize;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.utils.DownloadManager2;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.ad.video.VideoOptions;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.bean.NativeBean;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.report.AdReport;
import com.dravivan.sdk.utils.DensityUtil;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.helper.AdsClickHelper;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Native ad manager (ad type 4). One manager loads one ad: once the bean is in, the icon and main
 * image are downloaded, the {@link NativeAd} is built (with a template view when the options ask
 * for a size) and delivered through callbackAdsReady. Impressions go through onAdsShowed on the
 * registered view; clicks through {@link #performClick(View)}.
 */
public class NativeImp extends AbstractAdsManager {

    private static final String TAG = "NativeImp";
    /**
     * Used when no load timeout is left to bound the image downloads.
     */
    private static final long DEFAULT_IMAGE_TIMEOUT_MS = 10_000L;
    /**
     * Decoded images are scaled down to at most this many pixels per side.
     */
    private static final int MAX_IMAGE_SIDE_PX = 1280;

    /**
     * Volatile because it is set by the app and read on other threads when the template is built
     * and on click.
     */
    private volatile WeakReference<Context> mViewContextRef;
    /**
     * Defaults apply when the caller sets nothing, and the setters ignore null, so the option
     * fields are never null.
     */
    private volatile NativeAdOptions mAdOptions = new NativeAdOptions.Builder().build();
    private volatile VideoOptions mVideoOptions = new VideoOptions.Builder().build();
    /**
     * The bean whose NativeAd is being built, so the two ready paths of AbstractAdsManager
     * (onAdsPreloadView and callbackAdsReady) build it only once.
     */
    private volatile AdBean mPreparingBean;

    public NativeImp(String placementId) {
        super(placementId);
    }

    @Override
    public int getAdType() {
        return DravivanAdNetworkManager.AD_TYPE_NATIVE;
    }

    @Override
    public void setListener(AdListener listener) {
        // A listener of any other type fails here with ClassCastException.
        mListenerWrapper.setNativeAdListener((SimpleNativeAdListener) listener);
    }

    /**
     * The context the ad's views are built with; kept weakly. The application context is used when
     * it is null or gone.
     */
    public void setViewContext(Context context) {
        mViewContextRef = context == null ? null : new WeakReference<>(context);
    }

    public void setAdOptions(NativeAdOptions adOptions) {
        if (adOptions != null) {
            mAdOptions = adOptions;
        }
    }

    public void setVideoOptions(VideoOptions videoOptions) {
        if (videoOptions != null) {
            mVideoOptions = videoOptions;
        }
    }

    @Override
    protected void onAdsPreloadView(AdBean adBean) {
        // The base class handles the preload first; the NativeAd is then built from the same bean,
        // and a later callbackAdsReady for that bean stops at the duplicate check.
        super.onAdsPreloadView(adBean);
        prepareNativeAd(adBean);
    }

    /**
     * The plain ready path: the NativeAd is built first and delivered with callbackAdsReady(Object).
     */
    @Override
    public void callbackAdsReady() {
        // Does not call the base method: delivery happens only after the images are in, from
        // buildAndDeliver.
        prepareNativeAd(mAdBean);
    }

    private Context getViewContext() {
        WeakReference<Context> ref = mViewContextRef;
        Context context = ref == null ? null : ref.get();
        return context != null ? context : mContext;
    }

    /**
     * Can run on whichever thread reaches a ready path; the ad itself is always built on the UI
     * thread through finish.
     */
    private void prepareNativeAd(final AdBean adBean) {
        synchronized (this) {
            // The same bean arriving a second time (the other ready path) is skipped; a null bean
            // is never skipped, so it fails with 220 each time.
            if (adBean != null && adBean == mPreparingBean) {
                return;
            }
            mPreparingBean = adBean;
        }
        final NativeBean nativeBean = (adBean == null || adBean.getBidBean() == null) ? null : adBean.getBidBean().getNativeResp();
        // Code 220 covers a missing bean, a missing bid or a missing native response alike.
        if (nativeBean == null) {
            onAdsLoadFailed(ErrorBuilder.build(220, "native response is missing"));
            return;
        }

        final String iconUrl = nativeBean.getIconUrl();
        final String imageUrl = nativeBean.getImageUrl();
        List<String> urls = new ArrayList<>();
        if (!TextUtils.isEmpty(iconUrl)) {
            urls.add(iconUrl);
        }
        // When icon and main image share a URL, it is downloaded once, and buildAndDeliver gets
        // the same drawable for both.
        if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals(iconUrl)) {
            urls.add(imageUrl);
        }

        // Written from download callbacks and read on the UI thread, keyed by the requested URL.
        final Map<String, Drawable> drawables = new ConcurrentHashMap<>();
        final AtomicBoolean finished = new AtomicBoolean(false);
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                // Both the timeout and the last download can reach here; the flag lets only the
                // first one build the ad.
                if (!finished.compareAndSet(false, true)) {
                    return;
                }
                MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // nullToEmpty is needed because ConcurrentHashMap.get throws on a null
                        // key; an absent URL or a failed download yields a null drawable.
                        buildAndDeliver(adBean, nativeBean, drawables.get(nullToEmpty(iconUrl)), drawables.get(nullToEmpty(imageUrl)));
                    }
                });
            }
        };

        if (urls.isEmpty()) {
            // With no images to fetch, the ad is built at once, still on the UI thread.
            finish.run();
            return;
        }

        // Images that have not arrived when the rest of the load timeout runs out are left out.
        long timeout = remainReqTime > 0 ? remainReqTime : DEFAULT_IMAGE_TIMEOUT_MS;
        // finish runs after timeout ms unless every download completes first and removes it.
        MatThreadUtil.getInstance().runOnMatThread(finish, timeout);

        // Each completed download counts down once, decoded or not; the last one cancels the
        // timeout and builds the ad immediately.
        final AtomicInteger pending = new AtomicInteger(urls.size());
        for (final String url : urls) {
            DownloadManager2.downloadFile(url, new DownloadManager2.OnResDownloaded() {
                @Override
                public void onCompleted(String downloadedUrl, File file) {
                    try {
                        Drawable drawable = decodeDrawable(file);
                        if (drawable != null) {
                            // Keyed by the requested URL, not downloadedUrl, so the lookups by
                            // iconUrl and imageUrl find it.
                            drawables.put(url, drawable);
                        } else {
                            DeveloperLog.LogW(TAG + ", image download failed, url = " + url);
                        }
                    } catch (Throwable t) {
                        // A decode error loses only that image; the countdown below still runs.
                        CrashUtil.getSingleton().reportSDKException(t, "NativeImp-decodeImage");
                    }
                    if (pending.decrementAndGet() == 0) {
                        MatThreadUtil.getInstance().removeFromMatThread(finish);
                        finish.run();
                    }
                }
            });
        }
    }

    /**
     * Returns null for a missing file or one that does not decode, and buildAndDeliver treats that
     * like a failed download.
     */
    private Drawable decodeDrawable(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        String path = file.getAbsolutePath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // A file that is not a decodable image leaves no positive bounds and counts as a failed
        // download.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // The power-of-two sample size doubles while halving once more would still leave a side at
        // or above the limit; a 1000 x 800 image stays at sample size 1 and is decoded at full
        // size.
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= MAX_IMAGE_SIDE_PX || bounds.outHeight / (sampleSize * 2) >= MAX_IMAGE_SIDE_PX) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // Uses the manager's context resources, so the drawable takes that display's density.
        return new BitmapDrawable(mContext.getResources(), bitmap);
    }

    /**
     * Runs on the UI thread. Applies the required-elements rule before the ad is delivered.
     */
    private void buildAndDeliver(AdBean adBean, NativeBean nativeBean, Drawable iconDrawable, Drawable imageDrawable) {
        try {
            // A newer load or a destroy has replaced the bean in the meantime.
            if (adBean != mAdBean) {
                DeveloperLog.LogD(TAG + ", bean changed while preparing, drop");
                return;
            }
            NativeAdOptions options = mAdOptions;

            // An icon whose download failed still gets an ImageContent with its URL and no
            // drawable; only a response with neither URL nor drawable gets none.
            NativeAd.ImageContent icon = null;
            if (!TextUtils.isEmpty(nativeBean.getIconUrl()) || iconDrawable != null) {
                icon = new NativeAd.ImageContent(nativeBean.getIconUrl(), iconDrawable);
            }
            NativeAd.ImageContent mainImage = null;
            if (!TextUtils.isEmpty(nativeBean.getImageUrl()) || imageDrawable != null) {
                mainImage = new NativeAd.ImageContent(nativeBean.getImageUrl(), imageDrawable);
            }
            String videoUrl = nativeBean.getVideoUrl();
            // Media exists when there is a main image or a video URL, and the video options set on
            // this manager go with it.
            NativeAd.MediaContent mediaContent = null;
            if (mainImage != null || !TextUtils.isEmpty(videoUrl)) {
                mediaContent = new NativeAd.MediaContent(mainImage, videoUrl, mVideoOptions);
            }

            NativeAd nativeAd = new NativeAd(this, nativeBean.getTitle(), nativeBean.getDesc(),
                    nativeBean.getCtaText(), nativeBean.getAdvertiser(), icon, mediaContent,
                    options.getAdChoicesPlacement());

            // The first required element that the options find missing fails the load with code
            // 225 and that element's name.
            NativeAdOptions.AdElement missing = options.findMissingElement(nativeAd);
            if (missing != null) {
                onAdsLoadFailed(ErrorBuilder.build(225, missing.name()));
                return;
            }

            AdSize adSize = options.getAdSize();
            // A template is built only when both width and height are positive; otherwise the
            // NativeAd has no template view.
            if (adSize != null && adSize.getWidth() > 0 && adSize.getHeight() > 0) {
                nativeAd.setTemplateView(buildTemplateView(getViewContext(), nativeAd, adSize));
            }

            callbackAdsReady(nativeAd);
        } catch (Exception e) {
            // Any exception while building is reported and fails the load with code 221.
            CrashUtil.getSingleton().reportSDKException(e, "NativeImp-buildAndDeliver");
            onAdsLoadFailed(ErrorBuilder.build(221, e.getMessage()));
        }
    }

    /**
     * A plain layout of the assets at the given size (dp): icon, headline and body on top, the
     * media in the middle, the call to action at the bottom, the logo in the ad choices corner. It
     * registers itself with the ad when first attached to a window.
     */
    private View buildTemplateView(Context context, final NativeAd nativeAd, AdSize adSize) {
        final NativeAdView root = new NativeAdView(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                DensityUtil.dip2px(context, adSize.getWidth()),
                DensityUtil.dip2px(context, adSize.getHeight())));
        root.setBackgroundColor(Color.WHITE);

        int padding = DensityUtil.dip2px(context, 8);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(padding, padding, padding, padding);
        root.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Gathers whichever of the icon, headline, body and call to action are present; together
        // with the media view, these are the views a tap on the template is registered for.
        final List<View> clickViews = new ArrayList<>();

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        NativeAd.ImageContent icon = nativeAd.getIcon();
        if (icon != null && icon.getDrawable() != null) {
            int iconSize = DensityUtil.dip2px(context, 40);
            ImageView iconView = new ImageView(context);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iconView.setImageDrawable(icon.getDrawable());
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.rightMargin = padding;
            header.addView(iconView, iconParams);
            clickViews.add(iconView);
        }

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the texts take all of the header's width left beside the
        // icon.
        header.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (!TextUtils.isEmpty(nativeAd.getHeadline())) {
            TextView title = new TextView(context);
            title.setText(nativeAd.getHeadline());
            title.setTextColor(Color.BLACK);
            title.setTextSize(15);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(title);
            clickViews.add(title);
        }
        if (!TextUtils.isEmpty(nativeAd.getBody())) {
            TextView body = new TextView(context);
            body.setText(nativeAd.getBody());
            body.setTextColor(Color.DKGRAY);
            body.setTextSize(12);
            body.setMaxLines(2);
            body.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(body);
            clickViews.add(body);
        }

        MediaView mediaView = null;
        if (nativeAd.getMediaContent() != null) {
            mediaView = new MediaView(context);
            mediaView.setMediaContent(nativeAd.getMediaContent());
            // Zero height with weight 1 gives the media all of the column's height left after the
            // header and the call to action.
            LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            mediaParams.topMargin = padding;
            column.addView(mediaView, mediaParams);
        }

        if (!TextUtils.isEmpty(nativeAd.getCallToAction())) {
            TextView cta = new TextView(context);
            cta.setText(nativeAd.getCallToAction());
            cta.setTextColor(Color.WHITE);
            cta.setTextSize(14);
            cta.setGravity(Gravity.CENTER);
            cta.setSingleLine(true);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xFF1A73E8);
            background.setCornerRadius(DensityUtil.dip2px(context, 4));
            cta.setBackground(background);
            int ctaPadding = DensityUtil.dip2px(context, 6);
            cta.setPadding(ctaPadding, ctaPadding, ctaPadding, ctaPadding);
            LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ctaParams.topMargin = padding;
            column.addView(cta, ctaParams);
            clickViews.add(cta);
        }

        // Only the logo: the template is not a NativeAd template yet when this runs.
        root.setNativeAd(nativeAd);

        final MediaView templateMedia = mediaView;
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removes itself first so that registration happens once, even if the template is
                // detached and attached again; a template that is never attached is never
                // registered.
                root.removeOnAttachStateChangeListener(this);
                nativeAd.registerViewForInteraction(root, templateMedia, clickViews);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return root;
    }

    /**
     * Handles a tap on a registered view: click report and listener callback, the bid's click
     * trackers, then the click URL (or the bean's landing page) through AdsClickHelper.
     */
    public void performClick(View clickedView) {
        // Reads the current bean once, so the whole click uses the same ad even if a new load
        // replaces it meanwhile.
        final AdBean adBean = mAdBean;
        if (adBean == null) {
            DeveloperLog.LogD(TAG + ", performClick, no ad, return");
            return;
        }
        try {
            // The click report and listener callback are posted to the UI thread; the trackers and
            // click handling below run on the calling thread without waiting for them.
            MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdsUtil.callAdClickReport(adBean, getChildAdType(), "native", getEventCommonParams());
                    onAdsClicked();
                }
            });

            NativeBean nativeBean = adBean.getBidBean() == null ? null : adBean.getBidBean().getNativeResp();
            String clickUrl = null;
            if (nativeBean != null) {
                // Every non-empty tracker URL in the response is reported as a click; empty
                // entries are skipped.
                List<String> clickTrackers = nativeBean.getClickTrackers();
                if (clickTrackers != null) {
                    for (String trackUrl : clickTrackers) {
                        if (!TextUtils.isEmpty(trackUrl)) {
                            AdReport.reportTrack(trackUrl, "Native-ClickReport", getEventCommonParams(), AdReport.TrackType.click);
                        }
                    }
                }
                clickUrl = nativeBean.getClickUrl();
            }
            // Falls back to the bean's landing page when the response has no click URL; with
            // neither, the click is counted but nothing opens.
            if (TextUtils.isEmpty(clickUrl)) {
                clickUrl = adBean.getLandingPageUrl();
            }
            if (TextUtils.isEmpty(clickUrl)) {
                DeveloperLog.LogW(TAG + ", performClick, no click url");
                return;
            }
            // The tapped view's context is preferred; without a view, the view context or else the
            // application context is used.
            Context context = clickedView != null ? clickedView.getContext() : getViewContext();
            AdsClickHelper.getInstance().handleAdsClick(context, clickUrl, adBean, getAdType());
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "NativeImp-performClick");
        }
    }

    /**
     * Keeps the drawable lookups off null keys.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
