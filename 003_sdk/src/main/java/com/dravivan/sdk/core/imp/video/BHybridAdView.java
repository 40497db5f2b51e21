/*
 * Hosts a hybrid ad in which a web page (the MRAID layer) and a native video player share one root
 * layout, and reports a successful render only once the video is usable. The constructor reads the
 * cache ratio and picks the player, loadPage starts the timed download, and cache or prepare
 * callbacks funnel into videoAdLoad, which reports render success at most once. Messages from the
 * page's JavaScript place the player, switch to the end card, mute or track icons. A single
 * delayed timeout runnable and the videoCacheFailed flag together make sure at most one load
 * failure is reported from the timeout or the disk-cache miss.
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
import com.dravivan.sdk.utils.HandlerUtil;
import com.dravivan.sdk.utils.IdentifierGetter;
import com.dravivan.sdk.utils.ThreadSwitcher;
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
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class BHybridAdView extends VideoAdView {

    /**
     * Threshold for the video: 0 reports ready without waiting for cache, -1 waits for the
     * player's onPrepared, a positive value waits until that percent is cached, and 100 or more
     * also re-points the player at the cached file. It stays 0 when configurations is null.
     */
    private int cacheRatio = 0;
    /**
     * Set when the player already had a full cache at download start; it bypasses every cache and
     * prepare gate in videoAdLoad and skips preload entirely.
     */
    private boolean isCachedVideo = false;
    /**
     * Makes the first-show handling in onVisibilityChanged run only once per view.
     */
    private boolean isCallbackAdShow = false;

    private final FrameLayout mAdRoot;
    protected FrameLayout mVideoContainer;

    private HttpProxyCacheServer cacheServer;

    private boolean isBanner = false;

    private final BaseVideoView nativeVideoAdView;
    /**
     * One-shot guard shared by the timeout runnable and the disk-cache miss, so only one of them
     * calls callbackAdLoadFailed.
     */
    private final AtomicBoolean videoCacheFailed = new AtomicBoolean(false);

    /**
     * Only consulted when cacheRatio is -1.
     */
    private boolean isPrepared = false;
    private final AdBean mAdBean;
    private final Bidresp mBidresp;

    /**
     * Throws RuntimeException when the manager, its ad bean or the bid response is missing, or
     * when the player's init fails, so a constructed view always has all three.
     */
    @MainThread
    public BHybridAdView(@NonNull Context context, @NonNull AbstractAdsManager adsManager, boolean adLoaderFullScreen, long cacheTimeOut) {
        super(context, adsManager, cacheTimeOut);
        mAdRoot = findViewById(IdentifierGetter.getId(getContext(), "layout_ad_root", R.id.layout_ad_root));
        mVideoContainer = findViewById(IdentifierGetter.getId(getContext(), "layout_video_container", R.id.layout_video_container));
        if (mAdsManager == null) {
            throw new RuntimeException("adsManager cannot be null");
        }

        mAdBean = mAdsManager.getAdBean();
        if (mAdBean == null) {
            throw new RuntimeException("mAdBean cannot be null");
        }
        mBidresp = mAdBean.getBidBean();
        if (mBidresp == null) {
            throw new RuntimeException("mBidresp cannot be null");
        }

        isBanner = mAdsManager.getAdType() == DravivanAdNetworkManager.AD_TYPE_BANNER;
        // Removing both containers and adding them back puts the video container last, so it is
        // drawn above the web view for banners.
        if (isBanner) {
            // 处理layout中的层级关系
            mAdRoot.removeView(mWebViewContainer);
            mAdRoot.removeView(mVideoContainer);
            mAdRoot.addView(mWebViewContainer);
            mAdRoot.addView(mVideoContainer);
        }
        // Full-screen loaders get NativeVideoAdView2; every other loader gets NativeVideoAdView.
        if (adLoaderFullScreen) {
            nativeVideoAdView = new NativeVideoAdView2(context);
        } else {
            nativeVideoAdView = new NativeVideoAdView(context);
        }
        // Both the player and this view share the manager's OM session, and the web view container
        // is registered as a friendly obstruction so it is not counted as covering the video.
        nativeVideoAdView.omSession = mAdsManager.getOmSession();
        if (mWebViewContainer != null) {
            mAdsManager.addOmidFriendlyObstructionView(new OmFriendlyViewBean(mWebViewContainer, FriendlyObstructionPurpose.OTHER));
        }
        try {
            nativeVideoAdView.init(mBidresp, mAdsManager.getEventCommonParams());
        } catch (Exception e) {
            DeveloperLog.LogD("HybridAdView NativeVideoAdView2 init error...");
            throw new RuntimeException(e);
        }

        if (configurations != null) {
            // Without the local proxy the ratio is forced to 100; preload then takes the
            // disk-cache branch, which sets isCacheSuccess itself.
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

    }

    /**
     * The cache timeout is a budget measured from startLoadTime, not from this call: with
     * mCacheTimeOut 5000 and 1200 ms already spent, the timer is armed for 3800 ms; if 5000 or
     * more has passed, the failure runs at once and nothing is downloaded.
     */
    private void startDownload() {
        long diffTime = System.currentTimeMillis() - startLoadTime;
        if (diffTime >= mCacheTimeOut) {
            videoTimeoutRun.run();
            DeveloperLog.LogD("callbackAdLoad called 1, startLoadTime: " + startLoadTime + ", diffTime:" + diffTime + ", cacheTimeOut:" + mCacheTimeOut + ", webViewFailed:" + webViewFailed.get());
            return;
        }
        long outTime = mCacheTimeOut - diffTime;

        DeveloperLog.LogD("callbackAdLoad called 2, startLoadTime: " + startLoadTime + ", outTime:" + outTime);
        startVideoTimeOut(outTime);
        if (nativeVideoAdView.existsCache()) {
            DeveloperLog.LogD("preload is cache ready..");
            isCachedVideo = true;
        } else if (cacheRatio == -1) {
            // Registered before prepareMediaPlayer is called below, so the prepared callback
            // cannot be missed.
            nativeVideoAdView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    DeveloperLog.LogD("HybridAdView onPrepared");
                    isPrepared = true;
                    videoAdLoad();
                }
            });
        }
        // Preload is started before the listeners are attached; it returns immediately when the
        // cache already exists.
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
                // After completion the page is told to show its end card.
                super.onRewardedVideoAdCompleted(placementId);
                callbackAdVideoCompleted();
                if (mJsBridge != null) {
                    mJsBridge.reportEvent2("notifyEndcard");
                }
            }
        });
        nativeVideoAdView.setProgressListener(new BaseVideoView.ProgressListener() {
            boolean isFirst = true;

            @Override
            public void onProgress(long remainProgress, long duration) {
                DeveloperLog.LogD("video-progress:" + remainProgress);
                if (isFirst && !isError) {
                    isFirst = false;
                }
                // Each progress tick is forwarded to the page as JSON, for example
                // {"progress":12000}.
                if (mJsBridge != null) {
                    mJsBridge.reportEvent2("notifyProgress", "{\"progress\":" + remainProgress + "}");
                }
            }
        });
        //Prepare the player when it does not need 100% cache.
        if (cacheRatio < 100 || isCachedVideo) {
            nativeVideoAdView.prepareMediaPlayer();
        }
        // Succeeds here only if the gates already pass, e.g. a cached video or a ratio of 0;
        // otherwise a later cache or prepare event calls it again.
        videoAdLoad();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        DeveloperLog.LogD("HybridAdView onVisibilityChanged visibility=" + visibility + ",hashCode=" + this.hashCode());
        // Runs once, on the first time the view is actually on screen; super.loadPage calls the
        // base loader directly, not this class's override.
        if (visibility == View.VISIBLE && isShown() && !isCallbackAdShow) {
            mCacheTimeOut = 2000L;
            super.loadPage();
            isCallbackAdShow = true;
            // Fullscreen-style ads switch from the load countdown to the closeable countdown when
            // first shown; banners keep their timers.
            if (!isBanner) {
                isAdLoadTimeOut = false;
                DeveloperLog.LogD("onVisibilityChanged visibility=0, stopAdLoadCountdown");
                stopAdLoadCountdown();
                startCloseableCountdown(adCloseableTimeout);
                dismissNativeClose();
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void loadPage() {
        startDownload();
    }

    @Override
    protected void initViewAndLoad(String impUrl) {
        super.initViewAndLoad(impUrl);
        // A transparent web view lets whatever is layered beneath it show through for non-banner
        // ads.
        if (!isBanner) {
            mAdWebView.setBackgroundColor(Color.TRANSPARENT);
            mAdWebView.setAlpha(1f);
        }

    }


    /**
     * Called repeatedly as caching progresses; acts only on the first report at or above a
     * positive ratio. With a ratio of 30, reports of 10 and 25 are ignored and 31 triggers it;
     * ratios of 0 and -1 never trigger it.
     */
    private CacheListener cacheListener = new CacheListener() {


        @Override
        @MainThread
        public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
            DeveloperLog.LogD("onCacheAvailable: " + url + "  " + percentsAvailable + ", filePath=" + cacheFile.getAbsolutePath());
            if (cacheRatio > 0 && percentsAvailable >= cacheRatio && !isCacheSuccess) {
                DeveloperLog.LogD("onCacheAvailable ready hashCode=" + this.hashCode());
                isCacheSuccess = true;
                if (mAdsManager != null) {
                    mAdsManager.onResDownloadCompleted();
                }
                // A full-cache ratio means the player was not prepared at download start, so its
                // path is switched to the cached file and it is prepared here; a missing cache is
                // reported but preparation still goes ahead.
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
     * Two strategies: through the local proxy, the shared preload helper downloads the media URL
     * while this listener tracks progress; without it, a background lookup of the disk cache
     * either feeds the cached file to the player or fails the load.
     */
    public void preload() {
        if (isCachedVideo || nativeVideoAdView == null) {
            return;
        }
        if (InitImp.isEnableLocalHost()) {
            cacheServer = HttpProxyCacheServer.getInstance(ContextHolder.getGlobalAppContext());
            PreloadHelper.getInstance().setPreloadSize(1073741824L);
            PreloadHelper.getInstance().load(cacheServer, nativeVideoAdView.getMediaPath(), new PreloadListener() {
                @Override
                public void failed(String msg) {
                    if (nativeVideoAdView == null) {
                        return;
                    }
                    if (nativeVideoAdView.isStartPlayer) {
                        nativeVideoAdView.processErrorEvent(-4, 1003, msg);

                    } else {
                        if (!safeState.isWebViewAndVideoLoaded()) {
                            nativeVideoAdView.processErrorEvent(-5, 1007, msg);
                        }
                    }
                }
            });
            cacheServer.registerCacheListener(cacheListener, nativeVideoAdView.getMediaPath());
        } else {
            ThreadSwitcher.doInBackground(() -> {
                Application applicationContext = ApplicationUtil.getInstance().getApplicationContext();
                boolean isCached = com.dravivan.sdk.ad.utils.Cache.existCache(applicationContext, nativeVideoAdView.getMediaPath());
                if (isCached) {
                    // 这里不可以随意修改 已经读取下载好的缓存文件
                    return com.dravivan.sdk.ad.utils.Cache.getCacheFile(applicationContext, nativeVideoAdView.getMediaPath(), null);
                } else {
                    return null;
                }
            }).onUiThread(result -> {
                if (result != null) {
                    nativeVideoAdView.setVideoPath(result.getPath());
                    isCacheSuccess = true;
                    nativeVideoAdView.prepareMediaPlayer();
                    videoAdLoad();
                } else {
                    clearVideoTimeOut();
                    // Shares the one-shot flag with the timeout, so a miss after the timeout fired
                    // reports nothing.
                    if (videoCacheFailed.compareAndSet(false, true)) {
                        callbackAdLoadFailed(ErrorBuilder.build(411, 2));
                    }
                }
            }).execute();
        }
    }
    /**
     * Set by the cache listener or the disk-cache branch; it is one of the gates read by
     * videoAdLoad.
     */
    public boolean isCacheSuccess = false;


    /**
     * Call back message from Js.
     * From js code, companion_imp means show end card.
     * end_fullscreen means click end card.
     *
     * @param action data from MraidView
     * @param data   data from MraidView
     */
    @Override
    @MainThread
    public void onReceiveMessage(String action, JSONObject data) {
        super.onReceiveMessage(action, data);
        if ("page_ready".equals(action)) {
            if (nativeVideoAdView == null) {
                return;
            }
            // Width and height of -1 equal MATCH_PARENT with no margins, which is what non-banner
            // ads use.
            int left = 0;
            int top = 0;
            int width = -1;
            int height = -1;
            // Banner rectangles come from the page in dp; with left 10 and right 330 the width
            // becomes dpToPx(320), and the margins are converted the same way.
            if (isBanner) {
                left = data.optInt("left");
                top = data.optInt("top");
                int right = data.optInt("right");
                int bottom = data.optInt("bottom");
                width = Utils.dpToPx(right - left);
                height = Utils.dpToPx(bottom - top);

                DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
                DeveloperLog.LogD("page_ready", "left:" + left + ", top:" + top + ", right:" + right + ", bottom:" + bottom + ", width:" + width + ", height=" + height + ", density=" + displayMetrics.density + ", rootWidth" + getWidth() + ",rootHeight=" + getHeight());
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            layoutParams.leftMargin = Utils.dpToPx(left);
            layoutParams.topMargin = Utils.dpToPx(top);
            // A view that still has a parent cannot be added to another group, so it is detached
            // first, which lets page_ready arrive more than once.
            if (nativeVideoAdView.getParent() != null) {
                ((ViewGroup) nativeVideoAdView.getParent()).removeView(nativeVideoAdView);
            }
            nativeVideoAdView.setLayoutParams(layoutParams);
            // Added hidden and then made visible by visible(), which also reports the show.
            nativeVideoAdView.setVisibility(View.GONE);
            mVideoContainer.addView(nativeVideoAdView);

            visible();
        } else if ("companion_imp".equals(action)) {
            if (nativeVideoAdView == null) {
                return;
            }
            nativeVideoAdView.destroy();
            nativeVideoAdView.showEndPage();
            mVideoContainer.removeAllViews();
            mAdRoot.removeView(mVideoContainer);
            mAdRoot.requestLayout();
        } else if ("trumpet".equals(action)) {
            // 0 unmutes-or-mutes via setVolume(false), 1 via setVolume(true); a missing or other
            // value, default -1, changes nothing.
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
     * Get parameters to pass through to JS.
     *
     * @return data from JsBridge, passed to JS
     */
    public String getInitData() {
        // The video object is put into its array before it is filled; org.json keeps the
        // reference, so later puts still appear in the output.
        JSONObject jsonObject = new JSONObject();
        if (mBidresp == null) {
            return "{}";
        }
        VideoResp videoResp = mBidresp.getVideoResp();
        if (videoResp == null) {
            return "{}";
        }
        try {
            JSONArray videoArray = new JSONArray();
            JSONObject videoObj = new JSONObject();
            videoArray.put(videoObj);
            jsonObject.put("video", videoArray);

            // The id is the MD5 of the player's current video path, so it changes if the path was
            // reset to a cached file.
            videoObj.put("id", Encrypter.md5(nativeVideoAdView.getVideoPath()));
            JSONObject compObj = new JSONObject();
            if (!TextUtils.isEmpty(videoResp.getCompanion().getStaticResource())) {
                compObj.put("static_resource", videoResp.getCompanion().getStaticResource());
            }
            if (!TextUtils.isEmpty(videoResp.getCompanion().getClickThroughUrl())) {
                compObj.put("click_through_url", videoResp.getCompanion().getClickThroughUrl());
            }
            videoObj.put("companion", compObj);
            videoObj.put("width", videoResp.getWidth());
            videoObj.put("height", videoResp.getHeight());
            videoObj.put("click_through_url", videoResp.getClickThroughUrl());

            JSONObject bannerObj = new JSONObject();
            bannerObj.put("title", "");
            bannerObj.put("desc", "");
            bannerObj.put("cta", "");

            // Only the first icon is sent, and the icon key is omitted when there are none.
            if (videoResp.getIcon() != null && videoResp.getIcon().length > 0) {
                JSONArray iconArr = new JSONArray();
                iconArr.put(Icon.toJSON(videoResp.getIcon()[0]));
                jsonObject.put("icon", iconArr);

            }
            jsonObject.put("banner", bannerObj);

            return jsonObject.toString();
        } catch (Throwable throwable) {
            DeveloperLog.LogE("HybridAdView convert JSONObject error: " + throwable.getMessage());
            CrashUtil.getSingleton().reportSDKException(throwable, "HybridAdView");
        }
        return "{}";
    }

    @Override
    public boolean isReady() {
        // Ready depends only on the video flag set by videoAdLoad, not on the web view.
        return safeState.isVideoAdLoad();
    }

    @Override
    public View getOmRegisterView() {
        // Prefers the player's inner play container for OM measurement, falling back to the outer
        // video container.
        if (nativeVideoAdView != null && nativeVideoAdView.getVideoPlayContainerView() != null)
            return nativeVideoAdView.getVideoPlayContainerView();
        return mVideoContainer;
    }

    @Override
    protected void callbackAdLoad() {
        if (mAdsManager == null) {
            return;
        }
        if (!safeState.isWebViewLoaded()) {
            return;
        }
        if (isLoaded) {// Prevent multiple calls
            return;
        }
        if (mJsBridge != null) {
            mJsBridge.reportEvent2("videoInit", getInitData());
        }
        if (safeState.isVideoAdLoad()) {
            DeveloperLog.LogD("callbackAdLoad play video isVideoAdLoad: true");
        }
        isLoaded = true;
    }

    /**
     * Fires after the remaining cache budget computed in startDownload unless clearVideoTimeOut
     * removes it first.
     */
    private final Runnable videoTimeoutRun = new Runnable() {
        @Override
        public void run() {
            if (videoCacheFailed.compareAndSet(false, true)) {
                callbackAdLoadFailed(ErrorBuilder.build(411, 2));
            }
        }
    };

    public void startVideoTimeOut(long time) {
        HandlerUtil.runOnUiThread(videoTimeoutRun, time);
    }

    public void clearVideoTimeOut() {
        HandlerUtil.remove(videoTimeoutRun);
    }

    /**
     * Gates in order: a positive ratio needs isCacheSuccess, a ratio of -1 needs isPrepared, and a
     * cached video skips both. Example: ratio 50 with isCacheSuccess false returns early; once the
     * listener sets it, the next call clears the timeout and reports render success.
     */
    public void videoAdLoad() {
        if (!isCachedVideo && cacheRatio > 0 && !isCacheSuccess) {
            DeveloperLog.LogD("videoAdLoad isCachedVideo:" + isCachedVideo + ", cacheRatio=" + cacheRatio + ", isCacheSuccess=" + isCacheSuccess);
            return;
        }
        if (cacheRatio == -1 && !isPrepared && !isCachedVideo) {
            DeveloperLog.LogD("videoAdLoad isPrepared:" + isPrepared + ",isCachedVideo:" + isCachedVideo);
            return;
        }
        DeveloperLog.LogD("videoAdLoad success" + " cacheRatio:" + cacheRatio + ", isPrepared:" + isPrepared + ", isCachedVideo:" + isCachedVideo);
        if (mAdsManager == null) {
            return;
        }
        if (isError) {
            return;
        }
        // Render success goes once, however many cache or prepare events reach here.
        if (safeState.isVideoAdLoad()) {
            return;
        }

        clearVideoTimeOut();

        safeState.setVideoAdLoad(true);
        mAdsManager.onRenderSuccess();//video ready ,load successfully
    }


    @Override
    protected void click(String clickArea, String clickUrl) {
        if (nativeVideoAdView == null) {
            return;
        }
        boolean isCallback = true;
        if (clickArea.equals("icon")) {
            nativeVideoAdView.clickIconTrack();
            isCallback = false;
        } else if (clickArea.equals("end_fullscreen")) {
            nativeVideoAdView.clickCompanionTrack();
        } else {
            nativeVideoAdView.clickTrack();
        }
        super.click(clickArea, clickUrl, isCallback);
    }

    /**
     * Clears the base class timeout before showing, so that timeout cannot fire after the player
     * becomes visible.
     */
    public void visible() {
        clearTimeOut();
        nativeVideoAdView.showVideoPage();
        nativeVideoAdView.setVisibility(View.VISIBLE);

        callbackAdShow();//video ready, show successfully
    }

    @MainThread
    @Override
    public void onDestroy() {
        // Listener and preload are stopped before the player is destroyed so no cache callback
        // reaches a destroyed player.
        DeveloperLog.LogD("HybridAdView destroy hashCode:" + this.hashCode());
        if (cacheServer != null && cacheListener != null) {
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
