/*
 * Hosts an ad that pairs a web page with a native video player. The page, through the JS bridge,
 * tells this view where to place the player, and the player's progress and completion go back to
 * the page. cacheRatio decides what counts as the video being ready: the proxy cache reaching a
 * percentage, MediaPlayer preparation, or a cached file found up front. The web side reaches
 * callbackAdLoad and the video side reaches videoAdLoad in either order, and whichever runs second
 * calls visible() to report render success and show the player. A delayed videoTimeoutRun, armed
 * in callbackAdLoad, fails the load with 411/2 if the video side is late.
 */
package com.dravivan.sdk.core.imp.video;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.iab.omid.library.zmaticoo.adsession.FriendlyObstructionPurpose;
import com.dravivan.sdk.R;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.utils.Cache;
import com.dravivan.sdk.ad.utils.Encrypter;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.bean.Bidresp;
import com.dravivan.sdk.bean.Icon;
import com.dravivan.sdk.bean.VideoResp;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.core.InitImp;
import com.dravivan.sdk.mraid.utils.Utils;
import com.dravivan.sdk.om.OmFriendlyViewBean;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.IdentifierGetter;
import com.dravivan.sdk.utils.ThreadSwitcher;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.video.util.ContextHolder;
import com.dravivan.sdk.video.view.BaseVideoView;
import com.dravivan.sdk.video.view.NativeVideoAdView;
import com.dravivan.sdk.video.view.NativeVideoAdView2;
import com.dravivan.sdk.videocache.CacheListener;
import com.dravivan.sdk.videocache.HttpProxyCacheServer;
import com.dravivan.sdk.videocache.preload.PreloadHelper;
import com.dravivan.sdk.videocache.preload.PreloadListener;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class HybridAdView extends VideoAdView {
    protected FrameLayout mVideoContainer;
    private final BaseVideoView nativeVideoAdView;
    /**
     * Percent of the video that must be cached before the video counts as loaded. It stays 0 when
     * configurations is null, which skips the cache gates in videoAdLoad. It is forced to 100 when
     * the local proxy is off. A config value of -1 waits for MediaPlayer preparation instead.
     */
    private int cacheRatio = 0;
    /**
     * True when the player already had a cached copy at construction; this skips preload and every
     * cache and prepare gate in videoAdLoad.
     */
    private boolean isCachedVideo = false;
    /**
     * Makes callbackAdShow fire on the first VISIBLE only, however often visibility changes.
     */
    private boolean isCallbackAdShow = false;
    private final FrameLayout mAdRoot;
    private HttpProxyCacheServer cacheServer;
    private boolean isBanner = false;
    /**
     * Shared by the preload lookup and videoTimeoutRun, so only the first of them to fail delivers
     * 411/2.
     */
    private final AtomicBoolean videoCacheFailed = new AtomicBoolean(false);
    /**
     * Set only through the OnPreparedListener, which is installed when cacheRatio is -1 and no
     * cache exists.
     */
    private boolean isPrepared = false;

    private final AdBean mAdBean;
    private final Bidresp mBidresp;

    /**
     * Throws RuntimeException if the manager, its AdBean or the bid response is null, or if player
     * init fails, so construction does not finish with those missing.
     */
    @MainThread
    public HybridAdView(@NonNull Context context, @NonNull AbstractAdsManager adsManager, boolean isFullScreen, long timeOut) {
        super(context, adsManager, timeOut);
        mAdRoot = findViewById(IdentifierGetter.getId(getContext(), "layout_ad_root", R.id.layout_ad_root));
        mVideoContainer = findViewById(IdentifierGetter.getId(getContext(), "layout_video_container", R.id.layout_video_container));

        if (null == mAdsManager) {
            throw new RuntimeException("adsManager cannot be null");
        }
        mAdBean = mAdsManager.getAdBean();
        if (null == mAdBean) {
            throw new RuntimeException("mAdBean cannot be null");
        }
        mBidresp = mAdBean.getBidBean();
        if (null == mBidresp) {
            throw new RuntimeException("mBidresp cannot be null");
        }

        // For banners both containers are re-added so the video container becomes the last child
        // and draws above the web container.
        isBanner = mAdsManager.getAdType() == DravivanAdNetworkManager.AD_TYPE_BANNER;
        if (isBanner) {
            mAdRoot.removeView(mWebViewContainer);
            mAdRoot.removeView(mVideoContainer);
            mAdRoot.addView(mWebViewContainer);
            mAdRoot.addView(mVideoContainer);
        }
        // Fullscreen ads use NativeVideoAdView2; every other ad uses NativeVideoAdView.
        if (isFullScreen) {
            nativeVideoAdView = new NativeVideoAdView2(context);
        } else {
            nativeVideoAdView = new NativeVideoAdView(context);
        }


        nativeVideoAdView.omSession = mAdsManager.getOmSession();
        if (mWebViewContainer != null) {
            // The web container is registered as a friendly obstruction so OM measurement of the
            // player does not count it as blocking the video.
            mAdsManager.addOmidFriendlyObstructionView(new OmFriendlyViewBean(mWebViewContainer, FriendlyObstructionPurpose.OTHER));
        }


        try {
            nativeVideoAdView.init(mBidresp, mAdsManager.getEventCommonParams());
        } catch (Exception e) {
            DeveloperLog.LogD("HybridAdView NativeVideoAdView2 init error...");
            throw new RuntimeException(e);
        }

        // Example: local proxy on and a banner config ratio of 50 gives cacheRatio 50; proxy off
        // gives 100; no configurations leaves 0.
        if (null != configurations) {
            if (InitImp.isEnableLocalHost()) {
                if (mAdsManager.getAdType() == DravivanAdNetworkManager.AD_TYPE_BANNER) {
                    cacheRatio = configurations.getBannerCacheRatio();
                } else {
                    cacheRatio = configurations.getVideoCacheRatio();
                }
            } else {
                cacheRatio = 100;
            }
        }
        if (nativeVideoAdView.existsCache()) {
            DeveloperLog.LogD("preload is cache ready..");
            isCachedVideo = true;
        } else {
            // With -1 the video is ready once MediaPlayer is prepared; the listener records that
            // and retries videoAdLoad, which may now pass its gates.
            if (cacheRatio == -1) {
                nativeVideoAdView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        DeveloperLog.LogD("HybridAdView onPrepared");
                        isPrepared = true;
                        videoAdLoad();
                    }
                });
            }
        }


        // Runs before the listeners below are set; preload itself returns at once when
        // isCachedVideo is true.
        preload();

        nativeVideoAdView.setVideoAdListener(new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdShowFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
                super.onRewardedVideoAdShowFailed(placementId, error);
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
                // After playback ends the page is told to show its end card.
                if (null != mJsBridge) {
                    mJsBridge.reportEvent2("notifyEndcard");
                }
            }
        });
        nativeVideoAdView.setProgressListener(new BaseVideoView.ProgressListener() {
            @Override
            public void onProgress(long remainProgress, long duration) {
                DeveloperLog.LogD("video-progress:" + remainProgress);
                if (isFirst && !isError) {
                    isFirst = false;
                }
                // Progress reaches the page as a JSON string such as {"progress":12}.
                if (null != mJsBridge) {
                    mJsBridge.reportEvent2("notifyProgress", "{\"progress\":" + remainProgress + "}");
                }
            }

            boolean isFirst = true;
        });
        // Any ratio below 100 (0 and -1 included) or an existing cache prepares the player now. At
        // 100 without a cache, onCacheAvailable or the preload file lookup prepares it instead.
        if (cacheRatio < 100 || isCachedVideo) {
            nativeVideoAdView.prepareMediaPlayer();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        DeveloperLog.LogD("HybridAdView onVisibilityChanged visibility=" + visibility + ",hashCode=" + hashCode());
        if (visibility == VISIBLE) {
            if (!isCallbackAdShow) {
                isCallbackAdShow = true;
                callbackAdShow();

                // For non-banner ads, first display ends the load countdown and starts the
                // closeable countdown with adCloseableTimeout.
                if (!isBanner) {
                    isAdLoadTimeOut = false;
                    DeveloperLog.LogD("onVisibilityChanged visibility=0, stopAdLoadCountdown");
                    stopAdLoadCountdown();
                    startCloseableCountdown(adCloseableTimeout);
                    dismissNativeClose();
                }
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void initViewAndLoad(String impUrl) {
        super.initViewAndLoad(impUrl);
        // Only non-banner webviews get a transparent background at full opacity; banner webviews
        // are left as the parent configured them.
        if (!isBanner) {
            mAdWebView.setBackgroundColor(Color.TRANSPARENT);
            mAdWebView.setAlpha(1f);
        }
    }

    /**
     * Called as the proxy cache grows. Example with cacheRatio 60 and reports of 40, 65 and 80:
     * only 65 passes, and isCacheSuccess blocks 80. Ratios of 0 or -1 never pass the check.
     */
    private CacheListener cacheListener = new CacheListener() {
        @MainThread
        @Override
        public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
            DeveloperLog.LogD("onCacheAvailable: " + url + "  " + percentsAvailable + ", filePath=" + cacheFile.getAbsolutePath());
            if (cacheRatio > 0 && (percentsAvailable >= cacheRatio) && !isCacheSuccess) {
                DeveloperLog.LogD("onCacheAvailable ready hashCode=" + hashCode());
                isCacheSuccess = true;
                if (null != mAdsManager) {
                    mAdsManager.onResDownloadCompleted();
                }
                // At 100 the player was not prepared in the constructor, so the path is reset and
                // the player prepared here. A missing cache after the reset is reported as
                // -4/1005, but preparation still goes ahead.
                if (cacheRatio >= 100) {
                    nativeVideoAdView.resetVideoPath();
                    if (!nativeVideoAdView.existsCache()) {
                        nativeVideoAdView.reportErrorForVideo(-4, 1005, "reset failed, not exists cache");
                    }
                    nativeVideoAdView.prepareMediaPlayer();
                }
                videoAdLoad();
            }
        }
    };
    /**
     * Set by the cache listener or the preload file lookup; videoAdLoad waits on it when
     * cacheRatio is above 0.
     */
    public boolean isCacheSuccess = false;

    /**
     * Either streams through the local proxy cache with a preload, or, when the proxy is off,
     * looks up a file already cached by Cache. Does nothing when a cached video was found in the
     * constructor.
     */
    public void preload() {
        if (!isCachedVideo && nativeVideoAdView != null) {
            if (InitImp.isEnableLocalHost()) {
                cacheServer = HttpProxyCacheServer.getInstance(ContextHolder.getGlobalAppContext());
                // Preload cap of 1024 * 1024 * 1024 bytes, that is 1 GiB.
                PreloadHelper.getInstance().setPreloadSize(1024L * 1024 * 1024);
                PreloadHelper.getInstance().load(cacheServer, nativeVideoAdView.getMediaPath(), new PreloadListener() {
                    @Override
                    public void failed(String errorReason) {
                        if (nativeVideoAdView == null) {
                            return;
                        }
                        // After playback has started, a preload failure is reported as -4/1003;
                        // before that it becomes -5/1007.
                        if (nativeVideoAdView.isStartPlayer) {
                            nativeVideoAdView.processErrorEvent(-4, 1003, errorReason);
                        } else {
                            // Only report while the webview and the video are not both loaded yet
                            if (!safeState.isWebViewAndVideoLoaded()) {
                                nativeVideoAdView.processErrorEvent(-5, 1007, errorReason);
                            }
                        }
                    }
                });
                // The listener is keyed by the media path and is unregistered in onDestroy.
                cacheServer.registerCacheListener(cacheListener, nativeVideoAdView.getMediaPath());
            } else {
                // The cache check runs in the background and its result is handled on the UI
                // thread. A found file is played directly, and no file fails the load.
                ThreadSwitcher
                        .doInBackground(() -> {
                            Application context = ApplicationUtil.getInstance().getApplicationContext();
                            if (Cache.existCache(context, nativeVideoAdView.getMediaPath())) {
                                return Cache.getCacheFile(context, nativeVideoAdView.getMediaPath(), null);
                            }
                            return null;
                        })
                        .onUiThread(result -> {
                            if (null != result) {
                                nativeVideoAdView.setVideoPath(result.getPath());
                                isCacheSuccess = true;
                                nativeVideoAdView.prepareMediaPlayer();
                                videoAdLoad();
                            } else {
                                clearVideoTimeOut();
                                // videoCacheFailed is shared with videoTimeoutRun, so the 411/2 load
                                // failure is delivered at most once, whichever path hits it first.
                                if (videoCacheFailed.compareAndSet(false, true)) {
                                    callbackAdLoadFailed(ErrorBuilder.build(411, 2));
                                }
                            }
                        })
                        .execute();
            }
        }
    }

    private boolean isPageReady = false;

    @MainThread
    @Override
    public void onReceiveMessage(String action, JSONObject data) {
        super.onReceiveMessage(action, data);
        if ("page_ready".equals(action)) {
            if (nativeVideoAdView == null) {
                return;
            }
            int left = 0;
            int top = 0;
            int width = -1;
            int height = -1;

            // Banner pages send dp bounds. Example: left 10, right 330 gives width dpToPx(320),
            // and the margins are dpToPx(left) and dpToPx(top).
            if (isBanner) {
                left = data.optInt("left");
                top = data.optInt("top");
                int right = data.optInt("right");
                int bottom = data.optInt("bottom");
                width = Utils.dpToPx(right - left);
                height = Utils.dpToPx(bottom - top);
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                DeveloperLog.LogD("page_ready", "left:" + left + ", top:" + top + ", right:" + right + ", bottom:" + bottom + ", width:" + width + ", height=" + height + ", density=" + metrics.density + ", rootWidth" + getWidth() + ",rootHeight=" + getHeight());
            }

            // For non-banner pages -1 is MATCH_PARENT in both directions with zero margins, so the
            // player fills the container.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = Utils.dpToPx(left);
            params.topMargin = Utils.dpToPx(top);
            // A repeated page_ready finds the player already attached; it is detached first
            // because addView would reject a child that has a parent.
            if (nativeVideoAdView.getParent() != null) {
                ((ViewGroup) nativeVideoAdView.getParent()).removeView(nativeVideoAdView);
            }
            nativeVideoAdView.setLayoutParams(params);
            // Kept hidden until visible() or a later videoAdLoad shows it.
            nativeVideoAdView.setVisibility(View.GONE);
            mVideoContainer.addView(nativeVideoAdView);
            isPageReady = true;
            videoAdLoad();
        } else if ("companion_imp".equals(action)) {
            if (nativeVideoAdView == null) {
                return;
            }
            // Once the companion is shown, the player is destroyed and the whole video container
            // is removed from the root.
            nativeVideoAdView.destroy();
            nativeVideoAdView.showEndPage();
            mVideoContainer.removeAllViews();
            mAdRoot.removeView(mVideoContainer);
            mAdRoot.requestLayout();
        } else if ("trumpet".equals(action)) {
            // isMute 0 calls setVolume(false) and 1 calls setVolume(true); a missing or other
            // value defaults to -1 and leaves the volume alone.
            int isMute = data.optInt("isMute", -1);
            if (nativeVideoAdView == null) {
                return;
            }
            if (isMute == 0) {
                nativeVideoAdView.setVolume(false);
            } else if (isMute == 1) {
                nativeVideoAdView.setVolume(true);
            }
        } else if ("icon_view".equals(action)) {
            if (nativeVideoAdView == null) {
                return;
            }
            nativeVideoAdView.viewIconTrack();
        }
    }

    /**
     * Builds the videoInit payload: a one-element video array, the first icon only if any exist,
     * and a banner object with empty title, desc and cta. Returns "{}" when there is no bid or
     * video response, or if building throws.
     */
    public String getInitData() {
        JSONObject jsonObject = new JSONObject();
        if (null == mBidresp) {
            return "{}";
        }
        VideoResp videoResp = mBidresp.getVideoResp();
        if (null == videoResp) {
            return "{}";
        }
        try {
            JSONArray videoArray = new JSONArray();
            jsonObject.put("video", videoArray);
            JSONObject videoData = new JSONObject();
            videoArray.put(videoData);
            // The video id is the MD5 of the player's current video path.
            videoData.put("id", Encrypter.md5(nativeVideoAdView.getVideoPath()));
            JSONObject companionData = new JSONObject();
            if (!TextUtils.isEmpty(videoResp.getCompanion().getStaticResource())) {
                companionData.put("static_resource", videoResp.getCompanion().getStaticResource());
            }
            if (!TextUtils.isEmpty(videoResp.getCompanion().getClickThroughUrl())) {
                companionData.put("click_through_url", videoResp.getCompanion().getClickThroughUrl());
            }
            videoData.put("companion", companionData);
            videoData.put("width", videoResp.getWidth());
            videoData.put("height", videoResp.getHeight());
            videoData.put("click_through_url", videoResp.getClickThroughUrl());

            JSONObject bannerData = new JSONObject();
            bannerData.put("title", "");
            bannerData.put("desc", "");
            bannerData.put("cta", "");
            if (null != videoResp.getIcon() && videoResp.getIcon().length > 0) {
                JSONArray iconArray = new JSONArray();
                iconArray.put(Icon.toJSON(videoResp.getIcon()[0]));
                jsonObject.put("icon", iconArray);
            }
            jsonObject.put("banner", bannerData);
            return jsonObject.toString();
        } catch (Throwable e) {
            DeveloperLog.LogE("HybridAdView convert JSONObject error: " + e.getMessage());
            CrashUtil.getSingleton().reportSDKException(e, "HybridAdView");
        }
        return "{}";
    }

    /**
     * Ready only when both the web side and the video side have loaded.
     */
    @Override
    public boolean isReady() {
        return safeState.isWebViewAndVideoLoaded();
    }


    /**
     * OM measurement uses the player's own play container when it has one, otherwise the whole
     * video container.
     */
    @Override
    public View getOmRegisterView() {
        if (null != nativeVideoAdView && null != nativeVideoAdView.getVideoPlayContainerView()) {
            return nativeVideoAdView.getVideoPlayContainerView();
        }
        return mVideoContainer;
    }

    /**
     * Web side of the two-part load. It returns early without a manager, before the webview has
     * loaded, or if it has already run once.
     */
    @Override
    protected void callbackAdLoad() {
        if (null == mAdsManager) {
            return;
        }
        if (!safeState.isWebViewLoaded()) {
            return;
        }
        if (isLoaded) {
            return;
        }
        clearTimeOut();
        // Example: mCacheTimeOut 10000 and 3000 ms elapsed arms the video timeout for 7000 ms. At
        // 10000 or more it fails at once, unless the webview already failed.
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
        if (null != mJsBridge) {
            mJsBridge.reportEvent2("videoInit", getInitData());
        }

        // If the video side finished first, this call is the second arrival and shows the ad.
        if (safeState.isVideoAdLoad()) {
            DeveloperLog.LogD("callbackAdLoad play video isVideoAdLoad: true");
            visible();
        }

        isLoaded = true;

    }

    /**
     * Fails the load with 411/2 when the video side is not ready within the remaining cache
     * timeout.
     */
    private final Runnable videoTimeoutRun = new Runnable() {
        @Override
        public void run() {
            if (videoCacheFailed.compareAndSet(false, true)) {
                callbackAdLoadFailed(ErrorBuilder.build(411, 2));
            }
        }
    };


    /**
     * Posts videoTimeoutRun to the UI thread after timeout milliseconds; clearVideoTimeOut cancels
     * it.
     */
    public void startVideoTimeOut(long timeout) {
        DeveloperLog.LogD("startVideoTimeOut=" + timeout);
        MatThreadUtil.getInstance().runOnUiThread(videoTimeoutRun, timeout);
    }

    public void clearVideoTimeOut() {
        MatThreadUtil.getInstance().removeFromUIThread(videoTimeoutRun);
    }

    /**
     * Video side of the two-part load. It needs page_ready first, then cache success when
     * cacheRatio is above 0, or preparation when it is -1. A cached video at construction skips
     * both of those gates.
     */
    public void videoAdLoad() {
        if (!isPageReady) {
            DeveloperLog.LogD("videoAdLoad isPageReady:false");
            return;
        }
        if (!isCachedVideo && cacheRatio > 0 && !isCacheSuccess) {
            DeveloperLog.LogD("videoAdLoad isCachedVideo:false, cacheRatio=" + cacheRatio + ", isCacheSuccess=" + isCacheSuccess);
            return;
        }
        if (cacheRatio == -1 && !isPrepared && !isCachedVideo) {
            DeveloperLog.LogD("videoAdLoad isPrepared:false,isCachedVideo:false");
            return;
        }

        DeveloperLog.LogD("videoAdLoad success cacheRatio:" + cacheRatio + ", isPrepared:" + isPrepared + ", isCachedVideo:" + isCachedVideo);
        if (null == mAdsManager) return;
        // After an error the video never counts as loaded.
        if (isError) {
            return;
        }
        // visible() has run once both are loaded; a later call only shows the player again,
        // which a repeated page_ready hid.
        if (isLoaded && safeState.isVideoAdLoad()) {
            nativeVideoAdView.setVisibility(VISIBLE);
            return;
        }
        // Marks the video side done; if callbackAdLoad already ran, this is the second arrival and
        // shows the ad.
        safeState.setVideoAdLoad(true);
        if (isLoaded) {
            visible();
        }
    }

    @Override
    protected void click(String position, String clickUrl) {
        if (null == nativeVideoAdView) {
            return;
        }
        boolean isCallback = true;
        // An icon click is tracked without the click callback. end_fullscreen tracks the companion
        // click, and every other position tracks a normal click.
        if (position.equals("icon")) {
            nativeVideoAdView.clickIconTrack();
            isCallback = false;
        } else if (position.equals("end_fullscreen")) {
            nativeVideoAdView.clickCompanionTrack();
        } else {
            nativeVideoAdView.clickTrack();
        }
        // isCallback is false only for icon clicks, so super tracks the click without the click
        // callback.
        super.click(position, clickUrl, isCallback);
    }

    /**
     * Reports render events 217, with the template render duration, and 215, then cancels the
     * video timeout so 411/2 cannot follow a successful render.
     */
    public void visible() {
        if (null != mAdsManager) {
            Map<String, Object> commonEventParams = mAdsManager.getEventCommonParams();
            commonEventParams.put("duration", mAdsManager.getTemplateRenderDuration());
            AdsUtil.reportToServerEvent(217, commonEventParams);
            AdsUtil.reportToServerEvent(215, false, mAdsManager.getEventCommonParams());
        }
        clearVideoTimeOut();
        mAdsManager.onRenderSuccess();
        nativeVideoAdView.showVideoPage();
        // Undoes the GONE set in page_ready.
        nativeVideoAdView.setVisibility(VISIBLE);
    }

    @MainThread
    @Override
    public void onDestroy() {
        // Releases the cache listener and preload for this media path before destroying the player
        // and the base view.
        DeveloperLog.LogD("HybridAdView destroy hashCode:" + hashCode());
        if (null != cacheServer && null != cacheListener) {
            cacheServer.unregisterCacheListener(cacheListener);
        }
        PreloadHelper.getInstance().stopPreload(nativeVideoAdView.getMediaPath(), true);
        cacheServer = null;
        cacheListener = null;
        nativeVideoAdView.destroy();
        // The pending video timeout would keep this view until it fires.
        clearVideoTimeOut();
        super.onDestroy();
    }
}
