/*
 * Shows a hybrid ad that pairs a web page, driven through the inherited JS bridge, with a native
 * ExoVideoView player placed in the page's video container. loadPage starts the video download and
 * arms a timeout. Cache progress, download errors and the timeout then decide whether videoAdLoad
 * reports render success or videoTimeoutRun reports a load failure. Page messages position the
 * player, mute it, switch to the end card and track icon views. The first visible, shown state
 * reports the impression and loads the web page. The cache fields (cacheReadyRatio,
 * isCacheComplete, isCacheExceedLimit) and the inherited safeState flags are shared across these
 * callbacks and decide which of them may still act.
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
import com.dravivan.sdk.ad.utils.Encrypter;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.ad.video.RewardedVideoListener;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.bean.Bidresp;
import com.dravivan.sdk.bean.Icon;
import com.dravivan.sdk.bean.VideoResp;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.mraid.utils.Utils;
import com.dravivan.sdk.utils.HandlerUtil;
import com.dravivan.sdk.utils.IdentifierGetter;
import com.dravivan.sdk.utils.ThreadSwitcher;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.video.manager.IVideoPlayer;
import com.dravivan.sdk.video.view.ExoVideoAdView;
import com.dravivan.sdk.video.view.ExoVideoView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only constructor needs an ads manager and a timeout, so lint's check for the standard view
 * constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
public class BHybridAdView2 extends VideoAdView {

    /**
     * Created in the constructor and attached to mVideoContainer only when the page sends
     * page_ready.
     */
    private final ExoVideoView nativeVideoAdView;
    private int cacheReadyRatio = 0;//视频缓存达到可加载的比例
    private boolean isCacheComplete = false;//视频是否下载完毕
    private final FrameLayout mAdRoot;
    protected FrameLayout mVideoContainer;
    /**
     * Banners report the show without touching the load or close countdowns, and they stop
     * downloading once the ready ratio is cached.
     */
    private final boolean isBanner;
    /**
     * Turned true by the first timeout run through compareAndSet, so the 411 load failure is
     * reported at most once.
     */
    private final AtomicBoolean videoCacheFailed = new AtomicBoolean(false);
    private final Bidresp mBidresp;

    /**
     * Throws if the manager, ad bean or bid response is missing, and rethrows a player init
     * failure, so no view is built around an unusable player. The null check on mAdsManager can
     * only come after super, which Java requires to run first.
     */
    @MainThread
    public BHybridAdView2(@NonNull Context context, @NonNull AbstractAdsManager adsManager, boolean isFullScreen, long timeOut) throws Exception {
        super(context, adsManager, timeOut);
        mAdRoot = findViewById(IdentifierGetter.getId(getContext(), "layout_ad_root", R.id.layout_ad_root));
        mVideoContainer = findViewById(IdentifierGetter.getId(getContext(), "layout_video_container", R.id.layout_video_container));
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
        isBanner = mAdsManager.getAdType() == DravivanAdNetworkManager.AD_TYPE_BANNER;
        nativeVideoAdView = new ExoVideoAdView(context);
        // The OM session is handed to the player before init so that init can use it.
        nativeVideoAdView.omSession = mAdsManager.getOmSession();
        try {
            nativeVideoAdView.init(mBidresp, mAdsManager.getEventCommonParams());
        } catch (Exception e) {
            DeveloperLog.LogD("HybridAdView NativeVideoAdView2 init error...");
            throw e;
        }

        // If configurations is null, cacheReadyRatio stays 0. A ratio of 0 turns off cache gating:
        // onCacheProgress ignores progress and videoAdLoad does not wait for the cache.
        if (configurations != null) {
            if (mAdsManager.getAdType() == DravivanAdNetworkManager.AD_TYPE_BANNER) {
                cacheReadyRatio = configurations.getBannerCacheRatio();
            } else {
                cacheReadyRatio = configurations.getVideoCacheRatio();
            }
        }
    }

    /**
     * Becomes true once enough video is cached or a partial download is judged playable. After
     * that, videoAdLoad stops waiting for the cache and further cache progress is ignored.
     */
    public boolean isCacheExceedLimit = false;

    /**
     * Registers the player listeners, then spends whatever is left of mCacheTimeOut since
     * startLoadTime. If nothing is left, the timeout fires at once; otherwise the rest is
     * scheduled and the cache is checked. For example, a 5000 ms budget with 3000 ms already gone
     * schedules the timeout in 2000 ms.
     */
    private void startDownload() {
        nativeVideoAdView.setPlayerEventListener(new IVideoPlayer.PlayerEventListener() {
            @Override
            public void onPrepared() {
                DeveloperLog.LogD("onPrepared");
                if (mBidresp != null) {
                    // With impStandard 1 the show is reported when the player is prepared; with 0
                    // it is reported on becoming visible, in onVisibilityChanged.
                    if (mBidresp.getImpStandard() == 1) {
                        showSuccess();
                    }
                }
            }

            @Override
            public void onCacheProgress(int cacheType, float percent) {
                DeveloperLog.LogD("onCacheAvailable: " + nativeVideoAdView.getVideoPath() + "  " + percent);
                if (cacheReadyRatio <= 0) {
                    return;
                }
                // percent is compared directly with the configured ratio, so both are percentages. For
                // example, with a ratio of 30, progress of 29.5 is ignored and 30.0 passes.
                if (percent < cacheReadyRatio) {
                    return;
                }
                // Skip once the whole file is cached or the load was already triggered.
                if (isCacheComplete || isCacheExceedLimit) {
                    return;
                }
                DeveloperLog.LogD("onCacheAvailable ready hashCode=" + hashCode());
                // Only a progress event with cacheType 1 triggers the load. The flag is set
                // there, before the load call, so the load runs at most once per view; other
                // cache types leave it for the next cacheType 1 event.
                if (cacheType == 1) {
                    isCacheExceedLimit = true;
                    if (mAdsManager != null) {
                        mAdsManager.onResDownloadCompleted();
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
            public void onRewardedVideoAdShowFailed(String placementId, Error error) {
                super.onRewardedVideoAdShowFailed(placementId, error);
                callbackAdShowFailed(error);
            }

            @Override
            public void onRewardedVideoAdLoadFailed(String placementId, Error error) {
                super.onRewardedVideoAdLoadFailed(placementId, error);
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

                // After the video completes, the page is told to show its end card, if a bridge
                // exists.
                if (mJsBridge != null) {
                    mJsBridge.reportEvent2("notifyEndcard");
                }
            }
        });
        nativeVideoAdView.setProgressListener(new ExoVideoView.ProgressListener() {
            boolean isFirst = true;

            @Override
            public void onProgress(long progress) {
                DeveloperLog.LogD("video-progress:" + progress);

                if (isFirst) {
                    if (!isError) {
                        isFirst = false;
                    }
                }
                if (mJsBridge == null) {
                    return;
                }
                // The position is sent as a small JSON string, so a progress of 1500 becomes
                // {"progress":1500}.
                mJsBridge.reportEvent2("notifyProgress", "{\"progress\":" + progress + "}");
            }
        });

        long diffTime = System.currentTimeMillis() - startLoadTime;
        // The time budget was used up before downloading started, so the load fails without
        // opening a download.
        if (diffTime >= mCacheTimeOut) {
            videoTimeoutRun.run();
            DeveloperLog.LogD("callbackAdLoad called 1, startLoadTime: " + startLoadTime + ", diffTime:" + diffTime + ", cacheTimeOut:" + mCacheTimeOut + ", webViewFailed:" + webViewFailed.get());
            
            return;
        }
        long outTime = mCacheTimeOut - diffTime;
        DeveloperLog.LogD("callbackAdLoad called 2, startLoadTime: " + startLoadTime + ", outTime:" + outTime);
        //视频下载回调超时处理
        startVideoTimeOut(outTime);
        // The download callback is opened before any download starts, so early progress and error
        // events are not lost.
        nativeVideoAdView.openDownloadCallback();
        // The cache percent is read on a background thread and acted on on the UI thread. With a
        // ratio of 30 and 45 percent cached, the limit flag is set; a banner then skips the
        // download, while other types keep downloading. videoAdLoad is called either way and
        // returns early if the cache is still short.
        ThreadSwitcher.doInBackground(
                nativeVideoAdView::getCachePercent
        ).onUiThread(result -> {
            if (result >= cacheReadyRatio) {
                isCacheExceedLimit = true;
            }
            if (result >= 100) {
                DeveloperLog.LogD("preload is cache ready..");
                isCacheComplete = true;
            }

            if (!isCacheComplete && !(isBanner && isCacheExceedLimit)) {
                nativeVideoAdView.startDownload();
            }
            videoAdLoad();
        }).execute();
    }

    /**
     * Reports a 411 load failure when the video is not ready in time. It is scheduled by
     * startVideoTimeOut and removed by clearVideoTimeOut.
     */
    private final Runnable videoTimeoutRun = new Runnable() {
        @Override
        public void run() {

            if (videoCacheFailed.compareAndSet(false, true)) {
                callbackAdLoadFailed(ErrorBuilder.build(411, 2));
            }
        }
    };


    //视频下载超时，回调加载失败
    public void startVideoTimeOut(long time) {
        // Runs videoTimeoutRun on the UI thread after time milliseconds.
        HandlerUtil.runOnUiThread(videoTimeoutRun, time);
    }

    public void clearVideoTimeOut() {
        HandlerUtil.remove(videoTimeoutRun);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        DeveloperLog.LogD("HybridAdView onVisibilityChanged visibility=" + visibility + ",hashCode=" + hashCode());
        // The show path runs only once per player, guarded by the player's callback-ad-show flag,
        // which is set at the end.
        if (visibility == View.VISIBLE) {
            if (isShown() && nativeVideoAdView != null) {
                if (!nativeVideoAdView.isCallbackAdShow()) {
                    if (mBidresp != null) {
                        if (mBidresp.getImpStandard() == 0) {
                            showSuccess();
                        }
                    }
                    isShowing = true;
                    // Shortens the cache budget to 2000 ms for any later timeout computed in
                    // startDownload.
                    mCacheTimeOut = 2000L;
                    // Calls the parent's loadPage to load the web page; this class's own loadPage
                    // starts the video download instead.
                    super.loadPage();
                    nativeVideoAdView.setCallbackAdShow(true);
                }
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Page loading here means starting the video download; the web page itself is loaded from
     * onVisibilityChanged.
     */
    @Override
    public void loadPage() {
        startDownload();
    }

    /**
     * After a download error, checks off the UI thread whether the partial file can still play. If
     * the moov box is at the start and enough is cached, it is treated as a successful load;
     * otherwise the error goes to the player. For example, with an exo ratio of 50 and 60 percent
     * cached, the ad still loads. With no configurations the ratio is 0, so any cached amount
     * counts as ready.
     */
    private void downloadErrorHandle(String errorMsg, String errorInfo) {
        int exoCacheRatio = 0;
        if (configurations != null) {
            exoCacheRatio = configurations.getExoCacheRatio();
        }
        if (mAdsManager != null) {
            // The manager is told the resource download has ended whether or not the video turns
            // out to be playable.
            mAdsManager.onResDownloadCompleted();
        }
        final int finalExoCacheRatio = exoCacheRatio;
        ThreadSwitcher.doInBackground(() -> {
            Boolean isPlay = nativeVideoAdView.isMoovAtStart();
            Float cachePercent = nativeVideoAdView.getCachePercent();
            return new Object[]{isPlay, cachePercent};
        }).onUiThread(result -> {
            Boolean isPlay = (Boolean) result[0];
            Float cachePercent = (Float) result[1];

            boolean isReady = cachePercent >= finalExoCacheRatio;
            DeveloperLog.LogW("HybridAdView downloadErrorHandle isPlay=" + isPlay + ", isReady=" + isReady);

            if (isPlay && isReady) {
                isCacheExceedLimit = true;
                videoAdLoad();
            } else {
                // Once render success has been reported, a later download error is not passed to
                // the player.
                if (safeState.isVideoAdLoad()) {
                    return;
                }
                nativeVideoAdView.downloadError(errorMsg, errorInfo);
            }
        }).execute();
    }


    /**
     * Reports the show. For full-screen types it also ends the load countdown, starts the
     * closeable countdown and hides the native close button.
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
        super.initViewAndLoad(impUrl);
        // The web view gets a transparent background at full opacity, so only page content is
        // drawn over what lies beneath.
        mAdWebView.setBackgroundColor(Color.TRANSPARENT);
        mAdWebView.setAlpha(1);
    }


    @Override
    @MainThread
    public void onReceiveMessage(String method, JSONObject data) {
        super.onReceiveMessage(method, data);
        // For page_ready, banners get the page's rectangle in dp, turned into a pixel size and
        // margins. For example, left 10 and right 330 give a width of dpToPx(320). Other ad types
        // keep -1 for width and height, which is MATCH_PARENT, with zero margins.
        if ("page_ready".equals(method)) {
            if (nativeVideoAdView == null) {
                return;
            }
            int left = 0, top = 0;
            int width = -1, height = -1;
            if (isBanner) {
                int right, bottom;
                left = data.optInt("left");
                top = data.optInt("top");
                right = data.optInt("right");
                bottom = data.optInt("bottom");
                width = Utils.dpToPx(right - left);
                height = Utils.dpToPx(bottom - top);
                DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
                DeveloperLog.LogD("page_ready", "left:" + left + ", top:" + top + ", right:" + right + ", bottom:" + bottom + ", width:" + width + ", height=" + height + ", density=" + displayMetrics.density + ", rootWidth" + this.getWidth() + ",rootHeight=" + this.getHeight());
            }

            FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(width, height);
            videoLayoutParams.leftMargin = Utils.dpToPx(left);
            videoLayoutParams.topMargin = Utils.dpToPx(top);

            // addView throws if the child still has a parent, so any earlier attachment is removed
            // first.
            if (nativeVideoAdView.getParent() != null) {
                ((ViewGroup) nativeVideoAdView.getParent()).removeView(nativeVideoAdView);
            }
            nativeVideoAdView.setLayoutParams(videoLayoutParams);
            // Added hidden; visible then shows it and prepares playback.
            nativeVideoAdView.setVisibility(View.GONE);
            mVideoContainer.addView(nativeVideoAdView);

            visible();
        } else if ("companion_imp".equals(method)) {
            if (nativeVideoAdView == null) {
                return;
            }
            nativeVideoAdView.destroy();
            nativeVideoAdView.showEndPage();
            mVideoContainer.removeAllViews();
            mAdRoot.removeView(mVideoContainer);
            mAdRoot.requestLayout();
        } else if ("trumpet".equals(method)) {
            // 0 calls setVolume(false) and 1 calls setVolume(true); a missing or any other value
            // leaves the volume as it is.
            int isMute = data.optInt("isMute", -1);
            if (nativeVideoAdView == null) {
                return;
            }
            if (isMute == 0) {
                nativeVideoAdView.setVolume(false);
            } else if (isMute == 1) {
                nativeVideoAdView.setVolume(true);
            }
        } else if ("icon_view".equals(method)) {
            if (nativeVideoAdView == null) {
                return;
            }
            nativeVideoAdView.viewIconTrack();
        }
    }

    /**
     * Builds the videoInit payload: a video array with one entry (id, companion, size, click URL),
     * an optional icon array and a banner object with empty texts. Returns "{}" when the bid or
     * video response is absent or when building throws.
     */
    public String getInitData() {
        JSONObject jsonObject = new JSONObject();

        if (mBidresp == null) {
            return "{}";
        }
        VideoResp videoBidResp = mBidresp.getVideoResp();
        if (videoBidResp == null) {
            return "{}";
        }
        try {
            JSONArray jsonArr = new JSONArray();
            JSONObject videoJson = new JSONObject();
            jsonArr.put(videoJson);
            jsonObject.put("video", jsonArr);

            // The id is the MD5 of the player's video path, so the page and player refer to the
            // same video.
            videoJson.put("id", Encrypter.md5(nativeVideoAdView.getVideoPath()));
            JSONObject companionJson = new JSONObject();
            if (!TextUtils.isEmpty(videoBidResp.getCompanion().getStaticResource())) {
                companionJson.put("static_resource", videoBidResp.getCompanion().getStaticResource());
            }
            if (!TextUtils.isEmpty(videoBidResp.getCompanion().getClickThroughUrl())) {
                companionJson.put("click_through_url", videoBidResp.getCompanion().getClickThroughUrl());
            }
            videoJson.put("companion", companionJson);

            videoJson.put("width", videoBidResp.getWidth());
            videoJson.put("height", videoBidResp.getHeight());
            videoJson.put("click_through_url", videoBidResp.getClickThroughUrl());

            JSONObject bannerJson = new JSONObject();
            bannerJson.put("title", "");
            bannerJson.put("desc", "");
            bannerJson.put("cta", "");

            // Only the first icon is sent, even if the response lists more.
            if (videoBidResp.getIcon() != null && videoBidResp.getIcon().length > 0) {
                JSONArray iconArr = new JSONArray();
                iconArr.put(Icon.toJSON(videoBidResp.getIcon()[0]));
                jsonObject.put("icon", iconArr);
            }

            jsonObject.put("banner", bannerJson);
            return jsonObject.toString();
        } catch (Throwable e) {
            DeveloperLog.LogE("HybridAdView convert JSONObject error: " + e.getMessage());
            CrashUtil.getSingleton().reportSDKException(e, "HybridAdView");
            return "{}";
        }
    }

    /**
     * Ready only after videoAdLoad has reported render success.
     */
    @Override
    public boolean isReady() {
        return safeState.isVideoAdLoad();
    }

    @Override
    protected void callbackAdLoad() {
        if (mAdsManager == null) {
            return;
        }
        if (!safeState.isWebViewLoaded()) {
            return;
        }
        if (isLoaded) {
            return;
        }
        if (mJsBridge != null) {
            mJsBridge.reportEvent2("videoInit", getInitData());
        }

        if (safeState.isVideoAdLoad()) {
            DeveloperLog.LogD("callbackAdLoad play video isVideoAdLoad: " + safeState.isVideoAdLoad());
        }
        isLoaded = true;
    }

    public void videoAdLoad() {
        // Waits while the cache is incomplete, the ratio is positive and the ratio has not been
        // reached. For example, with a ratio of 30 and no progress yet it returns, then proceeds
        // after the progress event sets the limit flag.
        if (!isCacheComplete && cacheReadyRatio > 0 && !isCacheExceedLimit) {
            DeveloperLog.LogD("videoAdLoad isCachedVideo:" + isCacheComplete + ", cacheRatio=" + cacheReadyRatio + ", isCacheSuccess=" + isCacheExceedLimit);
            return;
        }

        DeveloperLog.LogD("videoAdLoad success cacheRatio:" + cacheReadyRatio + ", isCachedVideo:" + isCacheComplete);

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

        // The pending timeout is cancelled before success is recorded, so no load failure follows
        // a success.
        clearVideoTimeOut();
        safeState.setVideoAdLoad(true);
        mAdsManager.onRenderSuccess();
    }

    @Override
    protected void click(String position, String url) {
        // An icon click only fires the icon tracker and passes false to the parent, so no click
        // callback is made for it; position must not be null.
        boolean isCallback = true;
        if (nativeVideoAdView == null) {
            return;
        }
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

    public void visible() {
        // Clears the inherited timeout, then shows the video page and makes the player visible
        // before preparing it; preparing can lead to onPrepared reporting the show.
        clearTimeOut();
        nativeVideoAdView.showVideoPage();
        nativeVideoAdView.setVisibility(VISIBLE);
        nativeVideoAdView.prepareMediaPlayer();
    }

    @MainThread
    @Override
    public void onDestroy() {
        DeveloperLog.LogD("HybridAdView destroy hashCode:" + hashCode());
        // The player is destroyed before the parent tears down the rest of the view.
        nativeVideoAdView.destroy();
        // The pending video timeout would keep this view until it fires.
        clearVideoTimeOut();
        super.onDestroy();
    }
}
