/*
 * Shows a video ad in an activity whose page talks back through a JS bridge. initViewAndLoad
 * records a start time, loads the impression URL and arms a five-second timeout. onReceiveMessage
 * turns bridge actions into close, click, video-start, video-complete, reward and mute reports. A
 * "js_load_success" message cancels that timeout and reports the show. Resume and pause are
 * forwarded to the page, and onDestroy reports a close and drops any pending timeout.
 */
package com.dravivan.sdk.core.imp.video;

import android.os.Handler;
import android.os.Looper;

import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.utils.GpUtil;
import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.ad.utils.error.ErrorBuilder;
import com.dravivan.sdk.core.AdActivity;
import com.dravivan.sdk.utils.HandlerUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

import org.json.JSONObject;

@Deprecated
public class VideoAdActivity extends AdActivity {
    /**
     * Set only by a "close_visible" message; while false, onBackPressed does nothing, so the back
     * key cannot leave the ad.
     */
    private boolean isBackEnable = false;
    private TimeoutRunnable mTimeoutRunnable;
    /**
     * Milliseconds the page has to send "js_load_success" before TimeoutRunnable fails the show: 5
     * * 1000 = 5000.
     */
    private long displayTimeoutTime = 5 * 1000l;
    /**
     * Zero until initViewAndLoad runs; videoStart treats zero as unknown and reports a duration of
     * 0.
     */
    private long adStartTime = 0;
    /**
     * Bound to the main looper so the timeout runs on the UI thread; the same instance must be
     * used to remove it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    @Override
    protected void onResume() {
        super.onResume();
        if (mJsBridge != null) {
            mJsBridge.reportEvent("resumeAd");
        }
    }

    @Override
    protected void onPause() {
        if (mJsBridge != null) {
            mJsBridge.reportEvent("pauseAd");
        }
        super.onPause();
    }

    @Override
    protected void initViewAndLoad(String impUrl) {
        try {
            super.initViewAndLoad(impUrl);

            // Taken before loadAdUrl, so the duration reported at video start includes page load
            // time.
            adStartTime = System.currentTimeMillis();
            loadAdUrl(impUrl);

            mTimeoutRunnable = new TimeoutRunnable();
            // Cancelled either by "js_load_success" or by onDestroy; otherwise it fails the show
            // and finishes the activity.
            mHandler.postDelayed(mTimeoutRunnable, displayTimeoutTime);
        } catch (Exception e) {
            DeveloperLog.LogE(e.getMessage());
            callbackAdShowFailedOnUIThread(ErrorBuilder.build(307, e.getMessage()));
            CrashUtil.getSingleton().saveException(e);
        }
    }

    @Override
    public void onBackPressed() {
        if (isBackEnable) {
            callbackAdCloseOnUIThread();
            AdsUtil.callAdCloseReport(mPlacementId, adType, "back_btn");

            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        callbackAdCloseOnUIThread();

        if (mHandler != null) {
            // Keeps the timeout from reporting a failure or calling finish after the activity is
            // gone.
            mHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutRunnable = null;
        }
        super.onDestroy();
    }

    @Override
    public void onReceiveMessage(String action, JSONObject data) {
        if ("close".equals(action)) {
            String position = "click";
            if (data != null) {
                // With data present, a missing key yields an empty string; only a null data keeps
                // the "click" default.
                position = data.optString("position");
            }
            close(position);
        } else if ("close_visible".equals(action)) {
            // Only the value 1 enables back; a missing key gives 0, which disables it again.
            isBackEnable = data.optInt("visible", 0) == 1;
        } else if ("click".equals(action)) {
            String position = data.optString("position");
            String clickUrl = data.optString("url");
            click(position, clickUrl);
        } else if ("js_load_success".equals(action)) {
            // Cancelling first means a later timeout cannot report a failure for an ad already
            // shown.
            mHandler.removeCallbacks(mTimeoutRunnable);
            callbackAdShowOnUIThread();
        } else if ("js_load_failed".equals(action)) {
            callbackAdShowFailedOnUIThread(ErrorBuilder.build(306));
            finish();
        } else if ("video_imp".equals(action)) {
            videoStart();
        } else if ("video_completed".equals(action)) {
            videoCompleted();
        } else if ("ad_rewarded".equals(action)) {
            callbackAdRewardedOnUIThread();
        } else if ("trumpet".equals(action)) {
            // -1 is passed through when the page omits isMute.
            int isMute = data.optInt("isMute", -1);
            AdsUtil.callAdClickTrumpetReport(mPlacementId, adType, isMute);
        }
    }

    private void close(String position) {
        callbackAdCloseOnUIThread();
        AdsUtil.callAdCloseReport(mPlacementId, adType, position);
        finish();
    }

    private void click(String position, String clickUrl) {
        AdsUtil.callAdClickReport(mPlacementId, adType, position);
        GpUtil.startWithExternalBrowser(this, clickUrl);
        callbackAdClickOnUIThread();
    }


    private void videoStart() {
        long duration = 0;
        if (adStartTime > 0) {
            // Example: a video starting 12,500 ms after the start time gives a duration of 12,500.
            duration = System.currentTimeMillis() - adStartTime;
        }
        DeveloperLog.LogD("videoStart, duration = " + duration);
        // Integer division truncates to whole seconds, so 12,500 ms is reported as 12.
        AdsUtil.callAdVideoImplReport(mPlacementId, adType, duration / 1000);

        callbackAdVideoStartOnUIThread();
    }

    private void videoCompleted() {
        AdsUtil.callAdVideoCompletedReport(mPlacementId, adType);
        callbackAdVideoCompletedOnUIThread();
    }

    private void callbackAdVideoStartOnUIThread() {
        if (mAdsManager == null) return;
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because the field is read later than the outer
                // check; only a VideoAdImp manager receives video callbacks.
                if (mAdsManager != null && mAdsManager instanceof VideoAdImp) {
                    ((VideoAdImp) mAdsManager).onAdVideoStarted();
                }
            }
        });
    }

    private void callbackAdVideoCompletedOnUIThread() {
        if (mAdsManager == null) return;
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdsManager != null && mAdsManager instanceof VideoAdImp) {
                    ((VideoAdImp) mAdsManager).onAdVideoEnded();
                }
            }
        });
    }

    private void callbackAdRewardedOnUIThread() {
        if (mAdsManager == null) return;
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdsManager != null && mAdsManager instanceof VideoAdImp) {
                    ((VideoAdImp) mAdsManager).onAdRewarded();
                }
            }
        });
    }

    // Fails the show when the page has not reported a successful load in time.
    private class TimeoutRunnable implements Runnable {
        @Override
        public void run() {
            // Code 309 marks this timeout, apart from 306 for a page-reported load failure and 307
            // for a setup exception.
            Error error = ErrorBuilder.build(309);
            callbackAdShowFailedOnUIThread(error);
            finish();
        }
    }
}
