/*
 * Ad view that runs two timers: a load timeout for video ads and a closeable timeout. When either
 * one finishes, a native close button appears. Page messages arrive in onReceiveMessage, which
 * restarts or stops those timers and removes the native close. It also fires the start, completion
 * and reward callbacks once each to a VideoAdImp manager, and forwards playback events as Open
 * Measurement events. The hosting activity calls startCountdown after creation and reads the two
 * timeout flags on destroy to choose between a show failure and a normal close. onResumed and
 * onPaused pause the timers, and onDestroy stops them.
 */
package com.dravivan.sdk.core.imp.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.iab.omid.library.zmaticoo.adsession.FriendlyObstructionPurpose;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.AdView;
import com.dravivan.sdk.om.OmEvent;
import com.dravivan.sdk.om.OmFriendlyViewBean;
import com.dravivan.sdk.om.OmSession;
import com.dravivan.sdk.utils.ViewUtils;
import com.dravivan.sdk.utils.countdown.Countdown;
import com.dravivan.sdk.utils.countdown.CountdownListener;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.prefs.Preference;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class VideoAdView extends AdView {

    private View closeView;
    /**
     * Set when the load countdown finishes; cleared by the page's video_imp or close_visible
     * message.
     */
    protected boolean isAdLoadTimeOut = false;

    public boolean isAdLoadTimeOut() {
        return isAdLoadTimeOut;
    }

    private Countdown adLoadTimeoutCountdown;
    /**
     * Set when the closeable countdown finishes; cleared only by close_visible.
     */
    protected boolean isAdCloseableTimeOut = false;

    public boolean isAdCloseableTimeOut() {
        return isAdCloseableTimeOut;
    }

    private Countdown adCloseableTimeoutCountdown;
    /**
     * Both timeouts are in seconds from the configuration. They stay 0 when the configuration is
     * null, and the start methods treat 0 as disabled.
     */
    private int adLoadTimeout;
    protected int adCloseableTimeout;
    protected Configurations configurations;

    public VideoAdView(@NonNull Context context, @NonNull AbstractAdsManager adsManager, long cacheTimeOut) {
        super(context, adsManager, cacheTimeOut);
        configurations = Preference.CONFIGURATION.getValue();
        if (configurations == null) {
            CrashUtil.getSingleton().reportSDKException("configurations is null", "VideoAdView");
            return;
        }
        adLoadTimeout = configurations.getAdLoadTimeOut();
        adCloseableTimeout = configurations.getAdCloseableTimeOut();
    }

    /**
     * 视频广告启动加载超时倒计时，非视频广告启动可关闭倒计时，
     * 倒计时结束后显示原生关闭按钮
     */
    public void startCountdown() {
        // Video ads wait for playback under the load timeout, and the closeable countdown starts
        // later on video_imp; other ads start the closeable countdown straight away.
        // tempShowLayout is then requested in either case.
        if (isVideo()) {
            startAdLoadCountdown(adLoadTimeout);
        } else {
            startCloseableCountdown(adCloseableTimeout);
        }
        callbackTempShowLayout();
    }

    private void startAdLoadCountdown(int adLoadTimeout) {
        // Zero or negative disables the timer; seconds become milliseconds, so 5 gives 5000.
        if (adLoadTimeout <= 0) return;
        DeveloperLog.LogD("Countdown", "startAdLoadCountdown, adLoadTimeout = " + adLoadTimeout);
        adLoadTimeoutCountdown = new Countdown();
        adLoadTimeoutCountdown.setListener(new CountdownListener() {
            @Override
            public void onCountdown(int type, long millisUntilFinished) {
                // Countdown events other than the finish are ignored.
                if (type == CountdownListener.TYPE_FINISH) {
                    DeveloperLog.LogD("Countdown", "AdLoad finished");
                    // The flag is set before the close button appears, so if the user closes
                    // through it the activity reports a show failure instead of a normal close.
                    isAdLoadTimeOut = true;
                    showNativeClose();
                }
            }
        });
        adLoadTimeoutCountdown.startCountDown(adLoadTimeout * 1000L);
    }

    public void stopAdLoadCountdown() {
        if (adLoadTimeoutCountdown != null) {
            adLoadTimeoutCountdown.stopCountDown();
            // Nulling the field makes onResumed and onPaused skip it and marks it as stopped.
            adLoadTimeoutCountdown = null;
        }
    }

    protected void startCloseableCountdown(int adCloseableTimeout) {
        // Also called on video_imp, so for video ads the close window is timed from playback
        // start, not from page creation.
        if (adCloseableTimeout <= 0) return;
        DeveloperLog.LogD("Countdown", "startCloseableCountdown, adCloseableTimeout = " + adCloseableTimeout);
        adCloseableTimeoutCountdown = new Countdown();
        adCloseableTimeoutCountdown.setListener(new CountdownListener() {
            @Override
            public void onCountdown(int type, long millisUntilFinished) {
                if (type == CountdownListener.TYPE_FINISH) {
                    DeveloperLog.LogD("Countdown", "AdCloseable Finished");
                    isAdCloseableTimeOut = true;
                    showNativeClose();
                }
            }
        });
        adCloseableTimeoutCountdown.startCountDown(adCloseableTimeout * 1000L);
    }

    private void stopCloseableCountdown() {
        if (adCloseableTimeoutCountdown != null) {
            adCloseableTimeoutCountdown.stopCountDown();
            adCloseableTimeoutCountdown = null;
        }
    }

    @Override
    public void onReceiveMessage(String method, JSONObject data) {
        DeveloperLog.LogD("onReceiveMessage, method = " + method + "  data = " + data);
        super.onReceiveMessage(method, data);
        // The page now shows its own close. Both timeout flags are cleared, the closeable timer
        // stops, the native button goes, and a non-video ad counts as completed.
        if ("close_visible".equals(method)) {
            isAdCloseableTimeOut = false;
            isAdLoadTimeOut = false;
            stopCloseableCountdown();
            dismissNativeClose();
            if (!isVideo()) {
                videoCompleted();
            }
        } else if ("video_imp".equals(method)) {
            // Playback has begun, so the load timer gives way to the closeable timer, and the
            // ad-show and start callbacks fire.
            isAdLoadTimeOut = false;
            stopAdLoadCountdown();
            startCloseableCountdown(adCloseableTimeout);
            dismissNativeClose();
            callbackAdShow();
            videoStart();
        } else if ("onLoad".equals(method)) {
            // onLoad needs no handling here
        } else if ("video_completed".equals(method)) {
            videoCompleted();
            sendOmEvent(method, data);
        } else if ("ad_rewarded".equals(method)) {
            videoReward();
        } else if ("trumpet".equals(method)) {
            // isMute falls back to -1 when absent and is passed to the click-trumpet report before
            // the measurement event.
            int isMute = data.optInt("isMute", -1);
            AdsUtil.callAdClickTrumpetReport(mAdBean, isMute, mAdsManager.getEventCommonParams());
            sendOmEvent(method, data);
        } else if ("image_imp".equals(method)) {
            // Image ads follow the same show and start path as video ads and also report render
            // success.
            DeveloperLog.LogD("not video, image impl, begin ad show.");
            callbackAdShow();
            videoStart();
            reportRenderSuccessEvent();
        } else if ("video_first_quartile".equals(method)
                || "video_mid_point".equals(method)
                || "video_third_quartile".equals(method)
                || "video_paused".equals(method)
                || "video_resume".equals(method)
                || "video_skip".equals(method)
                || "close".equals(method)
                || "loaded_meta_data".equals(method)
                || "video_waiting".equals(method)
                || "video_buffering_ended".equals(method)
                || "click".equals(method)) {
            // These events need no local handling and go straight to measurement.
            sendOmEvent(method, data);
        }
    }

    /**
     * Guard so the start report and callback fire once, even if video_imp or image_imp repeats.
     */
    private boolean isVideoStart = false;

    private void videoStart() {
        long duration = 0;
        // adStartTime is in milliseconds and the report gets whole seconds through integer
        // division: 2500 ms gives 2. With no start time the duration is 0.
        if (adStartTime > 0) {
            duration = System.currentTimeMillis() - adStartTime;
        }
        DeveloperLog.LogD("videoStart, duration = " + duration);
        if (!isVideoStart) {
            AdsUtil.callAdVideoImplReport(mAdBean, (duration / 1000), mAdsManager.getEventCommonParams());
            callbackAdVideoStart();
        }
        isVideoStart = true;
    }

    /**
     * Set once completion is handled; it also blocks later pause and skip measurement events.
     */
    private boolean isCompleted = false;

    private void videoCompleted() {
        if (!isCompleted) {
            AdsUtil.callAdVideoCompletedReport(mAdBean, mAdsManager.getEventCommonParams());
            callbackAdVideoCompleted();
        }
        isCompleted = true;
    }

    private boolean isReward = false;

    private void videoReward() {
        if (!isReward) {
            // Rewards the user at most once per view.
            callbackAdRewarded();
        }
        isReward = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both timers so a finish listener cannot add a close button after destroy.
        stopAdLoadCountdown();
        stopCloseableCountdown();
    }

    protected void callbackAdVideoStart() {
        if (mAdsManager == null) return;
        // The start, complete and reward callbacks only reach a manager that is a VideoAdImp;
        // other managers get nothing.
        if (mAdsManager instanceof VideoAdImp) {
            ((VideoAdImp) mAdsManager).onAdVideoStarted();
        }
    }

    protected void callbackAdVideoCompleted() {
        if (mAdsManager == null) return;
        if (mAdsManager instanceof VideoAdImp) {
            ((VideoAdImp) mAdsManager).onAdVideoEnded();
        }
    }

    protected void callbackAdRewarded() {
        if (mAdsManager == null) return;
        if (mAdsManager instanceof VideoAdImp) {
            ((VideoAdImp) mAdsManager).onAdRewarded();
        }
    }

    private void callbackTempShowLayout() {
        if (mAdsManager == null) return;
        mAdsManager.tempShowLayout();
    }

    @Override
    public void onResumed() {
        super.onResumed();
        // Only live timers are resumed or paused, since stopped ones are null.
        if (adLoadTimeoutCountdown != null) adLoadTimeoutCountdown.resumeCountDown();
        if (adCloseableTimeoutCountdown != null) adCloseableTimeoutCountdown.resumeCountDown();
    }

    @Override
    public void onPaused() {
        super.onPaused();
        if (adLoadTimeoutCountdown != null) adLoadTimeoutCountdown.pauseCountDown();
        if (adCloseableTimeoutCountdown != null) adCloseableTimeoutCountdown.pauseCountDown();
    }

    private void showNativeClose() {
        // The guard keeps a second button from being added when both timers finish. A click closes
        // with the reason "native_close_btn", and the button is registered with purpose CLOSE_AD.
        if (closeView != null) {
            return;
        }
        closeView = ViewUtils.createCloseView(getContext());
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close("native_close_btn", true);
            }
        });
        addView(closeView);
        addOmidFriendlyObstructionView(new OmFriendlyViewBean(closeView, FriendlyObstructionPurpose.CLOSE_AD));
    }

    protected void dismissNativeClose() {
        if (closeView == null) {
            return;
        }
        removeView(closeView);
        // Cleared so a later timeout can create a fresh button.
        closeView = null;
    }

    /**
     * Fire Om event based on jsonObject which will be parsed from js callback
     *
     * @param method should has one of these values:
     *               loaded_meta_data
     *               video_first_quartile
     *               video_mid_point
     *               video_third_quartile
     *               video_completed
     *               video_paused
     *               video_resume
     *               trumpet
     *               video_skip
     *               close
     *               video_waiting
     *               video_buffering_ended
     *               click
     * @param data   for different method, data should be formatted like this
     *               eg: {
     *               "loaded_meta_data" -> { "duration": 5000, "mute": 1  }
     *               "trumpet" -> { "isMute": 1 }
     *               }
     */
    public void sendOmEvent(String method, JSONObject data) {
        DeveloperLog.LogD("AdView", "sendOmEvent=" + method);
        // Without a manager or an open measurement session, events are dropped.
        if (mAdsManager == null || mAdsManager.getOmSession() == null) {
            return;
        }
        OmSession omSession = mAdsManager.getOmSession();
        switch (method) {

            case "loaded_meta_data":
                // Only video ads with data send start information. For reward ads, ad_load gets
                // true and 30 when duration is over 30,000, else 0: 45000 gives 30 and 20000 gives
                // 0.
                if (isVideo() && data != null) {// js回调"loaded_meta_data"数据中含有视频时长、声音状态
                    long duration = data.optLong("duration");
                    if (mAdsManager.getAdBean() != null && mAdsManager.getAdBean().getBidBean() != null && mAdsManager.getAdBean().getBidBean().getAdType().equals("reward")) {
                        omSession.sendEvent(new OmEvent("ad_load", true,
                                duration > 30 * 1000 ? 30 : 0));
                    }
                    int mute = data.optInt("mute", 0);
                    // Duration is multiplied by 1000 and cast to int (5000 gives 5,000,000), and
                    // the mute flag, default 0, is passed as a float.
                    omSession.sendEvent(new OmEvent("ad_video_start",
                            (int) (duration * 1000), (float) mute));
                }
                break;
            case "video_first_quartile":
                omSession.sendEvent(new OmEvent("ad_video_first_quartile"));
                break;
            case "video_mid_point":
                omSession.sendEvent(new OmEvent("ad_video_mid_point"));
                break;
            case "video_third_quartile":
                omSession.sendEvent(new OmEvent("ad_video_third_quartile"));
                break;
            case "video_completed":
                omSession.sendEvent(new OmEvent("ad_video_complete"));
                break;
            case "video_paused":
                // A pause after completion is not reported.
                if (!isCompleted)
                    omSession.sendEvent(new OmEvent("ad_video_pause"));
                break;
            case "video_resume":
                omSession.sendEvent(new OmEvent("ad_video_resume"));
                break;
            case "trumpet":
                // An isMute of "0", also the default when absent, gives volume 1; any other
                // numeric value gives 0, so "1" gives 0.
                omSession.sendEvent(new OmEvent("ad_video_volume",
                        Float.parseFloat(data.optString("isMute", "0")) == 0 ? 1f : 0f));
                break;
            case "video_skip":
            case "close":
                // Hybrid ads send nothing for skip or close; other ads send ad_video_skip only
                // before completion.
                if (mAdBean != null && mAdsManager.isHybrid(mAdBean)) {
                    break;
                }
                if (!isCompleted) {
                    omSession.sendEvent(new OmEvent("ad_video_skip"));
                }
                break;
            case "video_waiting":
                omSession.sendEvent(new OmEvent("ad_video_buffer_start"));
                break;
            case "video_buffering_ended":
                omSession.sendEvent(new OmEvent("ad_video_buffer_end"));
                break;
            case "click":
                omSession.sendEvent(new OmEvent("ad_video_click"));
                break;
        }
    }
}
