/*
 * Drives one OMID ad session through its life. Callers set adRootView and optionally webView, may
 * queue friendly obstruction views, then call start, send events and finally call end. Every
 * session operation is posted to the UI thread through MatThreadUtil. start builds an HTML session
 * when a WebView is set and a native video session otherwise, and only the video case gets
 * MediaEvents. Events are dropped until the session has started, and those listed in
 * OmEvent.SINGLE_EVENT are forwarded at most once per session. end finishes the session and reset
 * clears everything so the object can be started again.
 */
package com.dravivan.sdk.om;

import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.zmaticoo.adsession.AdEvents;
import com.iab.omid.library.zmaticoo.adsession.AdSession;
import com.iab.omid.library.zmaticoo.adsession.media.InteractionType;
import com.iab.omid.library.zmaticoo.adsession.media.MediaEvents;
import com.iab.omid.library.zmaticoo.adsession.media.Position;
import com.iab.omid.library.zmaticoo.adsession.media.VastProperties;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OmSession {
    private AdEvents adEvents;
    private MediaEvents mediaEvents;
    private AdSession adSession;
    /**
     * Must be set before start; start aborts if it is still null when the posted task runs. reset
     * clears it, so it has to be set again for each session.
     */
    public volatile View adRootView;
    /**
     * When non-null at start, it selects the HTML session and is registered as the ad view instead
     * of adRootView.
     */
    public volatile WebView webView;
    /**
     * Names of single-shot events already forwarded in the current session; cleared at start and
     * in reset.
     */
    private Set<String> hadSendEvents = new HashSet<>();
    /**
     * Volatile because callers read it off the UI thread in addOmidFriendlyObstructionView and
     * isStart, while start and reset write it on the UI thread.
     */
    private volatile boolean isStarted;
    /**
     * Obstructions queued before start, applied to the session inside start and cleared by reset.
     */
    private List<OmFriendlyViewBean> friendlyDataList = new ArrayList<>();
    public void addOmidFriendlyObstructionView(OmFriendlyViewBean omFriendlyViewBean){
        // Once started, the view is attached right away on the UI thread; before that it is queued
        // so start can attach it.
        if (isStarted && adSession != null){
            MatThreadUtil.getInstance().runOnUiThread(() -> {
                if (omFriendlyViewBean != null && omFriendlyViewBean.view != null) {
                    adSession.addFriendlyObstruction(omFriendlyViewBean.view, omFriendlyViewBean.purpose, omFriendlyViewBean.reason);
                }
            });
        } else {
            if (friendlyDataList != null){
                friendlyDataList.add(omFriendlyViewBean);
            }
        }
    }

    public void start(AdBean adBean) {
        if (adBean == null){
            DeveloperLog.LogD("om session error please set adBean");
            return;
        }
        // The checks run inside the posted task, so adRootView, webView and isStarted are read
        // when the task runs, not when start is called.
        MatThreadUtil.getInstance().runOnUiThread(() -> {
            if (adRootView == null) {
                DeveloperLog.LogD("om session error please set root view");
                return;
            }
            if (isStarted) {
                DeveloperLog.LogD("om session error , already started");
                return;
            }
            try {
                DeveloperLog.LogD("om session start registerView=" + adRootView.getClass().getName() + "_webView=" + webView);
                if (webView != null) {
                    DeveloperLog.LogD("om session createAdSessionForHtml");
                    // No MediaEvents exist for an HTML session, so every video-only case in
                    // sendEventImpl does nothing for it.
                    adSession = OmHelper.createAdSessionForHtml(webView);
                } else {
                    DeveloperLog.LogD("om session createAdSessionForVideo");
                    adSession = OmHelper.createAdSessionForVideo(adBean);
                    // MediaEvents, like AdEvents below, is created before adSession.start() is
                    // called.
                    mediaEvents = MediaEvents.createMediaEvents(adSession);
                }
                // Clearing here lets a restarted session send its single-shot events again.
                hadSendEvents.clear();
                if (adSession != null) {
                    adEvents = AdEvents.createAdEvents(adSession);
                    // Queued obstructions are attached before the view is registered and the
                    // session starts.
                    if (friendlyDataList != null && !friendlyDataList.isEmpty()){
                        for (OmFriendlyViewBean omidFriendlyViewBean : friendlyDataList){
                            if (omidFriendlyViewBean.view != null) {
                                adSession.addFriendlyObstruction(omidFriendlyViewBean.view, omidFriendlyViewBean.purpose, omidFriendlyViewBean.reason);
                            }
                        }
                    }

                    if (webView != null) {
                        adSession.registerAdView(webView);
                    } else {
                        adSession.registerAdView(adRootView);
                    }
                    DeveloperLog.LogD("om sendEvent, event name=start");
                    adSession.start();
                } else {
                    DeveloperLog.LogD("om session start error adSession null");
                }
                // Set even when the factory returned null, so later events pass the started check
                // but find adEvents and mediaEvents null and do nothing. An exception instead
                // leaves it false, so start can be called again.
                isStarted = true;
            } catch (Exception e) {
                DeveloperLog.LogD("om session start error");
                CrashUtil.getSingleton().reportSDKException(e, "om session start error");
            }
        });
    }

    public boolean isStart(){
        return isStarted;
    }

    public void end(){
        DeveloperLog.LogD("om session start end");
        MatThreadUtil.getInstance().runOnUiThread(() -> {
            try {
                // end is a no-op unless a session exists and has started; otherwise obstructions
                // are removed before finish.
                if (adSession == null) {
                    DeveloperLog.LogD("om session error adSession null");
                    return;
                }
                if (!isStarted) {
                    DeveloperLog.LogD("om session not start");
                    return;
                }
                DeveloperLog.LogD("om session end");
                if (adSession != null) {
                    adSession.removeAllFriendlyObstructions();
                    DeveloperLog.LogD("om sendEvent, event name=finish");
                    adSession.finish();
                }
                // reset also clears adRootView and webView, so the caller must set them again
                // before another start.
                reset();
            } catch (Exception e) {
                DeveloperLog.LogD("om session end error");
                CrashUtil.getSingleton().reportSDKException(e, "om session finish error");
            }
        });
    }

    private void reset() {
        adRootView = null;
        webView = null;
        isStarted = false;
        adEvents = null;
        mediaEvents = null;
        adSession = null;
        DeveloperLog.LogD("om session adSessionSetNull");
        try {
            if (hadSendEvents != null) {
                hadSendEvents.clear();
            }
            if (friendlyDataList != null){
                friendlyDataList.clear();
            }
        }catch (Exception e){
        }
    }

    public void sendEvent(final OmEvent event){
        // Exceptions thrown while handling the event are logged and reported instead of
        // propagating. This includes a ClassCastException when data1 or data2 has an unexpected
        // boxed type.
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendEventImpl(event);
                }catch (Exception e){
                    DeveloperLog.LogD("Om Exception: " + e);
                    CrashUtil.getSingleton().reportSDKException(e, "om session send event error");
                }
            }
        });
    }

    private void sendEventImpl(OmEvent event){
        if (event == null) {
            return;
        }
        if (! isStarted){
            return;
        }
        // Single-shot events already sent this session are ignored, for example a second
        // ad_impression.
        if (OmEvent.SINGLE_EVENT.contains(event.event) && hadSendEvents.contains(event.event)){
            DeveloperLog.LogD("sendEvent, event had send, " + event.event);
            return;
        }
        String data1 = "";
        String data2 = "";
        if (event.data1 != null){
            data1 = event.data1.toString();
        }
        if (event.data2 != null){
            data2 = event.data2.toString();
        }
        DeveloperLog.LogD("om sendEvent, event name=" + event.event + ", data1=" + data1 + ", data2=" + data2);
        DeveloperLog.LogD("om sendEvent, adEvents =" + adEvents + ", mediaEvents = " + mediaEvents);
        switch (event.event){
            case "ad_load":
                // data1 must be a Boolean telling whether the ad is a video, or nothing is
                // reported. For video, data2 must be an Integer skip offset. For example, 5 gives
                // skippable VAST properties with offset 5, autoplay true and standalone position,
                // while 0 gives non-skippable properties.
                if (event.data1 instanceof Boolean){
                    boolean isVideo = (boolean) event.data1;
                    if (adEvents != null) {
                        if (isVideo) {
                            int skipTime = (int) event.data2;
                            VastProperties vastProperties;
                            if (skipTime > 0) {
                                vastProperties = VastProperties.createVastPropertiesForSkippableMedia(skipTime,
                                        true, Position.STANDALONE);
                                DeveloperLog.LogD("om sendEvent, vast Skippable, countdown = " + skipTime);
                            } else {
                                vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE);
                                DeveloperLog.LogD("om sendEvent, vast NonSkippable");
                            }
                            adEvents.loaded(vastProperties);
                        } else {
                            // Non-video ads report a plain loaded event with no VAST properties.
                            adEvents.loaded();
                        }
                    }
                }
                break;
            case "ad_impression":
                if (adEvents != null) {
                    adEvents.impressionOccurred();
                }
                break;
            case "ad_video_start":
                // data1 must box an Integer duration and data2 a Float volume, because the casts
                // unbox those exact types.
                if (mediaEvents != null && event.data1 != null && event.data2 != null) {
                    int duration = (int) event.data1;
                    float volume = (float) event.data2;
                    mediaEvents.start(duration, volume);
                }
                break;
            case "ad_video_first_quartile":
                if (mediaEvents != null) {
                    mediaEvents.firstQuartile();
                }
                break;
            case "ad_video_mid_point":
                if (mediaEvents != null) {
                    mediaEvents.midpoint();
                }
                break;
            case "ad_video_third_quartile":
                if (mediaEvents != null) {
                    mediaEvents.thirdQuartile();
                }
                break;
            case "ad_video_complete":
                if (mediaEvents != null){
                    mediaEvents.complete();
                }
                break;
            case "ad_video_skip":
                if (mediaEvents != null){
                    mediaEvents.skipped();
                }
                break;
            case "ad_video_volume":
                // The new volume comes from data1 and must be a Float.
                if (mediaEvents != null && event.data1 != null) {
                    float volume = (float) event.data1;
                    mediaEvents.volumeChange(volume);
                }
                break;
            case "ad_video_pause":
                if (mediaEvents != null){
                    mediaEvents.pause();
                }
                break;
            case "ad_video_resume":
                if (mediaEvents != null){
                    mediaEvents.resume();
                }
                break;
            case "ad_video_click":
                if (mediaEvents != null){
                    mediaEvents.adUserInteraction(InteractionType.CLICK);
                }
                break;
            case "ad_video_buffer_start":
                if (mediaEvents != null){
                    mediaEvents.bufferStart();
                }
                break;
            case "ad_video_buffer_end":
                if (mediaEvents != null){
                    mediaEvents.bufferFinish();
                }
                break;
            default:;
        }
        // The event is recorded even if its handler did nothing because the events object was
        // null, so a single-shot event is not retried later in the same session.
        if (OmEvent.SINGLE_EVENT.contains(event.event)){
            hadSendEvents.add(event.event);
        }
    }
}
