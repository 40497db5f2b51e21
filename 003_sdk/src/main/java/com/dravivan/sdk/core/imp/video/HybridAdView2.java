/*
 * Shows a hybrid ad in which a web page and a native video player appear together; isReady is true
 * only once safeState has both marked as loaded. The constructor builds the player, takes the
 * cache threshold from configurations, reads the current cache level in the background and starts
 * a download when more data is needed. The page's page_ready message places the player in
 * mVideoContainer and calls videoAdLoad, which waits for the page and the cache threshold before
 * marking the video as loaded. callbackAdLoad runs when the web view has loaded: it starts a video
 * timeout for whatever is left of mCacheTimeOut and sends the page its videoInit data. Whichever
 * of callbackAdLoad and videoAdLoad finishes second calls visible, which reports render success
 * and shows the player. Later page messages switch to the end page, set the volume and track icon
 * views, while player callbacks forward failures, start, completion and progress to the ad
 * callbacks and the page.
 */
package com.dravivan.sdk.core.imp.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.dravivan.sdk.R;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.utils.Encrypter;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.bean.Bidresp;
import com.dravivan.sdk.bean.Icon;
import com.dravivan.sdk.bean.VideoResp;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.mraid.utils.Utils;
import com.dravivan.sdk.utils.IdentifierGetter;
import com.dravivan.sdk.utils.ThreadSwitcher;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.video.manager.IVideoPlayer;
import com.dravivan.sdk.video.view.ExoVideoAdView;
import com.dravivan.sdk.video.view.ExoVideoView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on inherited state (mAdWebView, mJsBridge, safeState, isLoaded, isError, configurations,
 * startLoadTime, mCacheTimeOut, webViewFailed) and runs its flow on the UI thread, so the plain
 * boolean flags below are not synchronized.
 */
@SuppressLint("ViewConstructor")
public class HybridAdView2 extends VideoAdView {
    /**
     * Native player; it stays detached until page_ready adds it to mVideoContainer.
     */
    private final ExoVideoView nativeVideoAdView;
    /**
     * Cache level, on the same scale as getCachePercent where 100 means complete, that must be
     * reached before the video counts as loadable; 0 turns the cache gate off in both
     * onCacheProgress and videoAdLoad.
     */
    private int cacheReadyRatio = 0;
    /**
     * Set when the cached share of the video reaches 100; it stops further downloads and lets
     * videoAdLoad through.
     */
    private boolean isCacheComplete = false;
    private final FrameLayout mAdRoot;
    protected FrameLayout mVideoContainer;
    private final boolean isBanner;
    /**
     * Ensures the video timeout reports its load failure at most once, even if videoTimeoutRun is
     * both posted and run directly.
     */
    private final AtomicBoolean videoCacheFailed = new AtomicBoolean(false);
    private final Bidresp mBidresp;

    /**
     * Set once the cache threshold is reached, either at startup, on a type 1 progress event, or
     * when a download error leaves enough playable data.
     */
    public boolean isCacheExceedLimit = false;
    /**
     * Set only by page_ready; videoAdLoad returns early until it is true.
     */
    private boolean isPageReady = false;

    @MainThread
    public HybridAdView2(@NonNull Context context, @NonNull AbstractAdsManager adsManager, boolean isVideoFullScreen, long timeout) throws Exception {
        // Both views are looked up right after the superclass constructor, which is expected to
        // have inflated the layout.
        super(context, adsManager, timeout);
        mAdRoot = findViewById(IdentifierGetter.getId(getContext(), "layout_ad_root", R.id.layout_ad_root));
        mVideoContainer = findViewById(IdentifierGetter.getId(getContext(), "layout_video_container", R.id.layout_video_container));
        // Fails fast when the manager, its ad bean or the bid response is missing, because every
        // later step reads from the bid response.
        if (mAdsManager == null) {
            throw new RuntimeException("adsManager cannot be null");
        }
        AdBean adBean = mAdsManager.getAdBean();
        if (adBean == null) {
            throw new RuntimeException("mAdBean cannot be null");
        }
        mBidresp = adBean.getBidBean();
        if (mBidresp == null) {
            throw new RuntimeException("mBidresp cannot be null");
        }
        // 广告类型 1 为 banner
        isBanner = (mAdsManager.getAdType() == DravivanAdNetworkManager.AD_TYPE_BANNER);

        nativeVideoAdView = new ExoVideoAdView(context);
        nativeVideoAdView.omSession = mAdsManager.getOmSession();

        // An init failure is logged and rethrown, so the constructor fails and no view is left
        // half built.
        try {
            nativeVideoAdView.init(mBidresp, mAdsManager.getEventCommonParams());
        } catch (Exception e) {
            DeveloperLog.LogD("HybridAdView NativeVideoAdView2 init error...");
            throw e;
        }

        // Without configurations the ratio stays 0, so the cache gate is off; banners and other ad
        // types use separate ratios.
        if (configurations != null) {
            if (mAdsManager.getAdType() == DravivanAdNetworkManager.AD_TYPE_BANNER) {
                cacheReadyRatio = configurations.getBannerCacheRatio();
            } else {
                cacheReadyRatio = configurations.getVideoCacheRatio();
            }
        }

        // 设置视频缓存监听
        nativeVideoAdView.setPlayerEventListener(new IVideoPlayer.PlayerEventListener() {
            @Override
            public void onPrepared() {
                DeveloperLog.LogD("onPrepared");
                // With impStandard 1 the show callback fires once the player is prepared; with 0
                // it fires on first visibility in onVisibilityChanged.
                if (mBidresp != null && mBidresp.getImpStandard() == 1) {
                    showSuccess();
                }
            }

            @Override
            public void onCacheProgress(int cacheType, float progress) {
                DeveloperLog.LogD("onCacheAvailable: " + nativeVideoAdView.getVideoPath() + "  " + progress);
                // Ignores progress when the gate is off, the threshold is not reached yet, or it
                // was already handled; for example, with a ratio of 30, progress of 25 returns
                // here and progress of 35 goes on.
                if (cacheReadyRatio <= 0 || progress < cacheReadyRatio || isCacheComplete || isCacheExceedLimit) {
                    // ignore
                    return;
                }
                DeveloperLog.LogD("onCacheAvailable ready hashCode=" + hashCode());
                // Only cache type 1 reports the resource as downloaded, marks the threshold as met
                // and tries to load; the flag is set before the callbacks below so a later
                // progress event returns at the guard instead of loading twice. Other types leave
                // it for the next type 1 event.
                if (cacheType == 1) {
                    isCacheExceedLimit = true;
                    // 预下载mp4缓存是否达到预期
                    if (adsManager != null) {
                        adsManager.onResDownloadCompleted();
                        videoAdLoad();
                    }
                }
            }

            @Override
            public void onDownloadError(String errorMsg, String errorInfo) {
                downloadErrorHandle(errorMsg, errorInfo);
            }
        });

        nativeVideoAdView.setVideoAdListener(new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdShowFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
                super.onRewardedVideoAdShowFailed(placementId, error);
                // The pending video timeout is cleared first so it cannot report a second failure
                // after this one.
                clearVideoTimeOut();
                callbackAdShowFailed(error);
            }

            @Override
            public void onRewardedVideoAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
                super.onRewardedVideoAdLoadFailed(placementId, error);
                clearVideoTimeOut();
                callbackAdLoadFailed(error);
            }

            @Override
            public void onRewardedVideoAdStarted(String placementId) {
                super.onRewardedVideoAdStarted(placementId);
                callbackAdVideoStart();
            }

            @Override
            public void onRewardedVideoAdCompleted(String placementId) {
                super.onRewardedVideoAdCompleted(placementId);
                callbackAdVideoCompleted();
                if (mJsBridge != null) {
                    // 通知videoEnd
                    mJsBridge.reportEvent2("notifyEndcard");
                }
            }
        });
        nativeVideoAdView.setProgressListener(new ExoVideoView.ProgressListener() {
            boolean isFirst = true;
            @Override
            public void onProgress(long progress) {
                DeveloperLog.LogD("video-progress:" + progress);
                if (isFirst && !isError) {
                    isFirst = false;
                }
                // Passes every playback position to the page as a JSON payload such as
                // {"progress":1500}.
                if (mJsBridge != null) {
                    mJsBridge.reportEvent2("notifyProgress", "{\"progress\":" + progress + "}");
                }
            }
        });
        nativeVideoAdView.openDownloadCallback();

        // Reads the cache level off the UI thread and then applies it on the UI thread. For
        // example, with a ratio of 30 and 45 cached, the threshold counts as met but the video is
        // not complete, so a non-banner keeps downloading while a banner stops there.
        ThreadSwitcher.doInBackground(nativeVideoAdView::getCachePercent)
                .onUiThread(percent -> {
                    if (percent >= cacheReadyRatio) {
                        isCacheExceedLimit = true;
                    }
                    if (percent >= 100) {
                        DeveloperLog.LogD("preload is cache ready..");
                        isCacheComplete = true;
                    }
                    if (!isCacheComplete && !(isBanner && isCacheExceedLimit)) {
                        nativeVideoAdView.startDownload();
                    }
                    // page_ready may arrive before this read finishes, and videoAdLoad may have
                    // been blocked by the gate then, so the load is tried again here.
                    if (isPageReady) {
                        videoAdLoad();
                    }
                })
                .execute();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        DeveloperLog.LogD("HybridAdView onVisibilityChanged visibility=" + visibility + ",hashCode=" + hashCode());
        // Runs only on the first time the view becomes visible and shown; setCallbackAdShow(true)
        // marks the player so later visibility changes skip this block.
        if (visibility == VISIBLE && isShown() && nativeVideoAdView != null && !nativeVideoAdView.isCallbackAdShow()) {
            if (mBidresp != null && mBidresp.getImpStandard() == 0) {
                showSuccess();
            }
            nativeVideoAdView.setCallbackAdShow(true);
            nativeVideoAdView.prepareMediaPlayer();
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * On a download error, checks off the UI thread whether the file can play from what is cached:
     * it needs isMoovAtStart and a cached share at or above the exo ratio (0 without
     * configurations). For example, with a ratio of 20 and 35 cached, the load goes ahead despite
     * the error; otherwise the error goes to the player unless both sides are already loaded.
     */
    private void downloadErrorHandle(String errorMsg, String errorInfo) {
        int exoCacheRatio = 0;
        if (configurations != null) {
            exoCacheRatio = configurations.getExoCacheRatio();
        }
        final int finalExoCacheRatio = exoCacheRatio;
        ThreadSwitcher.doInBackground(() -> new Object[]{nativeVideoAdView.isMoovAtStart(), nativeVideoAdView.getCachePercent()})
                .onUiThread(result -> {
                    boolean isPlay = (boolean) result[0];
                    float percent = (float) result[1];
                    final boolean isReady = (percent >= finalExoCacheRatio);
                    DeveloperLog.LogW("HybridAdView downloadErrorHandle isPlay=" + isPlay + ", isReady=" + isReady);
                    if (isPlay && isReady) {
                        isCacheExceedLimit = true;
                        videoAdLoad();
                    } else if (!safeState.isWebViewAndVideoLoaded()){
                        nativeVideoAdView.downloadError(errorMsg, errorInfo);
                    }
                })
                .execute();
    }

    /**
     * Fires the show callback; for non-banners it also ends the load countdown and starts the
     * closeable countdown.
     */
    private void showSuccess() {
        DeveloperLog.LogD("showVideo stopAdLoadCountdown isBanner=" + isBanner);
        callbackAdShow();
        if (!isBanner) {
            isAdLoadTimeOut = false;
            stopAdLoadCountdown();
            startCloseableCountdown(adCloseableTimeout);
            dismissNativeClose();
        }
    }

    @Override
    protected void initViewAndLoad(String impUrl) {
        // The base class sets up the web view; after that its background is made transparent and
        // its alpha is reset to 1.
        super.initViewAndLoad(impUrl);
        mAdWebView.setBackgroundColor(Color.TRANSPARENT);
        mAdWebView.setAlpha(1.0f);
    }

    @Override
    @MainThread
    public void onReceiveMessage(String tag, JSONObject jsonObject) {
        super.onReceiveMessage(tag, jsonObject);
        // page_ready places the player: a banner uses the dp rectangle the page sends, converted
        // to pixels, while other types keep width and height at -1 (MATCH_PARENT) and zero
        // margins. For example, left 10 and right 330 give a width of dpToPx(320).
        if ("page_ready".equals(tag)) {
            if (nativeVideoAdView == null) {
                return;
            }
            int left = 0;
            int top = 0;
            int width = -1;
            int height = -1;
            if (isBanner) {
                left = jsonObject.optInt("left");
                top = jsonObject.optInt("top");
                int right = jsonObject.optInt("right");
                int bottom = jsonObject.optInt("bottom");
                width = Utils.dpToPx(right - left);
                height = Utils.dpToPx(bottom - top);
                DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
                DeveloperLog.LogD("page_ready", "left:" + left + ", top:" + top + ", right:" + right
                        + ", bottom:" + bottom + ", width:" + width + ", height=" + height + ", density="
                        + displayMetrics.density + ", rootWidth" + getWidth() + ",rootHeight=" + getHeight());
            }

            // 按前端返回的位置布局视频
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            layoutParams.leftMargin = Utils.dpToPx(left);
            layoutParams.topMargin = Utils.dpToPx(top);
            // Android rejects adding a view that already has a parent, so a repeated page_ready
            // first detaches the player.
            if (nativeVideoAdView.getParent() != null) {
                ((ViewGroup) nativeVideoAdView.getParent()).removeView(nativeVideoAdView);
            }
            nativeVideoAdView.setLayoutParams(layoutParams);
            // Kept hidden until visible or videoAdLoad shows it.
            nativeVideoAdView.setVisibility(GONE);
            mVideoContainer.addView(nativeVideoAdView);
            isPageReady = true;
            videoAdLoad();
        } else if ("companion_imp".equals(tag)) {
            if (nativeVideoAdView == null) {
                return;
            }
            // companion_imp ends playback, shows the end page and removes the whole video
            // container from the root layout.
            nativeVideoAdView.destroy();
            nativeVideoAdView.showEndPage();
            mVideoContainer.removeAllViews();
            mAdRoot.removeView(mVideoContainer);
            mAdRoot.requestLayout();
        } else if("trumpet".equals(tag)) {
            // A missing isMute falls back to -1 and leaves the volume as it is; only 0 and 1 take
            // effect.
            int mute = jsonObject.optInt("isMute", -1);
            if (nativeVideoAdView == null) {
                return;
            }
            if (mute == 0) {
                nativeVideoAdView.setVolume(false);
            } else if (mute == 1) {
                nativeVideoAdView.setVolume(true);
            }
        } else if ("icon_view".equals(tag)) {
            if (nativeVideoAdView == null) {
                return;
            }
            nativeVideoAdView.viewIconTrack();
        }
    }

    /**
     * Builds the videoInit payload for the page: a single-entry video array (with an id made from
     * the md5 of the video path, companion, size and click URL), the first icon if there is one,
     * and a banner object with empty strings. Without a bid or video response, or on any exception
     * while building, it returns "{}"; an exception is also logged and reported.
     */
    public String getInitData() {
        JSONObject jsonObject = new JSONObject();
        if (mBidresp == null) {
            return "{}";
        }
        VideoResp videoResp = mBidresp.getVideoResp();
        if (videoResp == null) {
            return "{}";
        }
        try {
            JSONArray propertiesArray = new JSONArray();
            JSONObject videoObject = new JSONObject();
            propertiesArray.put(videoObject);
            jsonObject.put("video", propertiesArray);

            videoObject.put("id", Encrypter.md5(nativeVideoAdView.getVideoPath()));

            JSONObject companionObject = new JSONObject();
            if (!TextUtils.isEmpty(videoResp.getCompanion().getStaticResource())) {
                companionObject.put("static_resource", videoResp.getCompanion().getStaticResource());
            }
            if (!TextUtils.isEmpty(videoResp.getCompanion().getClickThroughUrl())) {
                companionObject.put("click_through_url", videoResp.getCompanion().getClickThroughUrl());
            }
            videoObject.put("companion", companionObject);
            videoObject.put("width", videoResp.getWidth());
            videoObject.put("height", videoResp.getHeight());
            videoObject.put("click_through_url", videoResp.getClickThroughUrl());

            JSONObject bannerJsonObject = new JSONObject();
            bannerJsonObject.put("title", "");
            bannerJsonObject.put("desc", "");
            bannerJsonObject.put("cta", "");

            if (videoResp.getIcon() != null) {
                if (videoResp.getIcon().length > 0) {
                    JSONArray iconArray = new JSONArray();
                    iconArray.put(Icon.toJSON(videoResp.getIcon()[0]));
                    jsonObject.put("icon", iconArray);
                }
            }

            jsonObject.put("banner", bannerJsonObject);
            return jsonObject.toString();
        } catch (Throwable e) {
            DeveloperLog.LogE("HybridAdView convert JSONObject error: " + e.getMessage());
            CrashUtil.getSingleton().reportSDKException(e, "HybridAdView");
            return "{}";
        }
    }

    @Override
    public boolean isReady() {
        return safeState.isWebViewAndVideoLoaded();
    }

    /**
     * WebView 加载完成后，按剩余时间启动视频超时计时；视频已就绪则直接展示
     */
    @Override
    protected void callbackAdLoad() {
        // Goes on only once the web view has loaded, and only once, because isLoaded is set at the
        // end.
        if (mAdsManager == null) {
            return;
        }
        if (!safeState.isWebViewLoaded()) {
            return;
        }
        if (isLoaded) {
            return;
        }
        clearTimeOut();
        // Gives the video only the time left of mCacheTimeOut since startLoadTime. For example,
        // with a timeout of 10000 ms and 4000 ms already passed, the timer gets 6000 ms; at 12000
        // ms the timeout runs at once (unless the web view already failed) and isLoaded stays
        // false.
        long diffTime = System.currentTimeMillis() - startLoadTime;
        if (diffTime >= mCacheTimeOut) {
            if (!webViewFailed.get()) {
                videoTimeoutRun.run();
            }
            DeveloperLog.LogD("callbackAdLoad called 1, startLoadTime: " + startLoadTime + ", diffTime:" + diffTime + ", cacheTimeOut:" + mCacheTimeOut + ", webViewFailed:" + webViewFailed.get());
            return;
        }
        long outTime = mCacheTimeOut - diffTime;
        DeveloperLog.LogD("callbackAdLoad called 2, startLoadTime: " + startLoadTime + ", outTime:" + outTime);
        startVideoTimeOut(outTime);
        if (mJsBridge != null) {
            mJsBridge.reportEvent2("videoInit", getInitData());
        }
        // If the video side finished first, this is the second half, so the ad is shown now; if
        // not, videoAdLoad calls visible later because isLoaded is now true.
        if (safeState.isVideoAdLoad()) {
            DeveloperLog.LogD("callbackAdLoad play video isVideoAdLoad: " + true);
            visible();
        }
        isLoaded = true;
    }

    private final Runnable videoTimeoutRun = new Runnable() {
        @Override
        public void run() {
            if (videoCacheFailed.compareAndSet(false, true)) {
                callbackAdLoadFailed(ErrorBuilder.build(411, 2));
            }
        }
    };

    /**
     * Posts the shared runnable, so clearVideoTimeOut can remove it by identity.
     */
    public void startVideoTimeOut(long timeout) {
        MatThreadUtil.getInstance().runOnUiThread(videoTimeoutRun, timeout);
    }

    public void clearVideoTimeOut() {
        MatThreadUtil.getInstance().removeFromUIThread(videoTimeoutRun);
    }

    public void videoAdLoad() {
        if (!isPageReady) {
            DeveloperLog.LogD("videoAdLoad isPageReady:" + false);
            return;
        }
        // The cache gate passes when the video is fully cached, when no ratio is set, or when the
        // threshold was reached.
        if (!isCacheComplete && cacheReadyRatio > 0 && !isCacheExceedLimit) {
            DeveloperLog.LogD("videoAdLoad isCachedVideo:" + false + ", cacheRatio=" + cacheReadyRatio + ", isCacheSuccess=" + false);
            return;
        }
        DeveloperLog.LogD("videoAdLoad success cacheRatio:" + cacheReadyRatio +", isCachedVideo:" + isCacheComplete);
        if (mAdsManager == null) {
            return;
        }
        if (isError) {
            return;
        }
        // visible() has run once both are loaded; a later call only shows the player again,
        // which a repeated page_ready hid.
        if (isLoaded && safeState.isVideoAdLoad()) {
            nativeVideoAdView.setVisibility(VISIBLE);
            return;
        }
        // Marks the video side as loaded; if the web view has not loaded yet, callbackAdLoad calls
        // visible once it has.
        safeState.setVideoAdLoad(true);
        if (isLoaded) {
            visible();
        }
    }

    @Override
    protected void click(String position, String url) {
        if (nativeVideoAdView == null) {
            return;
        }
        boolean isCallback = true;
        // An icon click records icon tracking and skips the click callback; end_fullscreen records
        // the companion click; any other position records a plain click.
        if (position.equals("icon")) {
            nativeVideoAdView.clickIconTrack();
            isCallback = false;
        } else if (position.equals("end_fullscreen")) {
            nativeVideoAdView.clickCompanionTrack();
        } else {
            nativeVideoAdView.clickTrack();
        }
        super.click(position, url, isCallback);
    }

    /**
     * Reports two server events with the manager's common params (the first adds the template
     * render duration), cancels the video timeout, signals render success and shows the player.
     */
    public void visible() {
        if (mAdsManager != null) {
            Map<String, Object> eventCommonParams = mAdsManager.getEventCommonParams();
            eventCommonParams.put("duration", mAdsManager.getTemplateRenderDuration());
            AdsUtil.reportToServerEvent(217, eventCommonParams);
            AdsUtil.reportToServerEvent(215, false, mAdsManager.getEventCommonParams());
        }
        clearVideoTimeOut();
        mAdsManager.onRenderSuccess();
        nativeVideoAdView.showVideoPage();
        nativeVideoAdView.setVisibility(VISIBLE);

    }

    @Override
    @MainThread
    public void onDestroy() {
        DeveloperLog.LogD("HybridAdView destroy hashCode:" + hashCode());
        // The player is released before the base class tears down the rest of the view.
        nativeVideoAdView.destroy();
        // The pending video timeout would keep this view until it fires.
        clearVideoTimeOut();
        super.onDestroy();
    }

}
