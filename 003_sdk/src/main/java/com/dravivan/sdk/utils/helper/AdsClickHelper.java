/*
 * Decides whether each ad click led the user out of the app and reports that result with its
 * duration. For each new URL it schedules a timeout runnable on the MatThreadUtil thread and
 * registers a session-change callback. Whichever fires first calls handleClickResult: a session
 * end counts as success and the timeout counts as failure. handleClickResult removes the URL from
 * the shared map, cancels the other path and reports once. The helper is a single shared instance.
 */
package com.dravivan.sdk.utils.helper;

import android.content.Context;
import android.text.TextUtils;

import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.utils.GpUtil;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.lifecycle.ActLifecycle;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.prefs.Preference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdsClickHelper {

    /**
     * An entry exists only while a click's result is pending; removing it in handleClickResult
     * decides which path gets to report.
     */
    private Map<String, ClickTimeoutRunnable> clickTimeoutRunnableMap = new ConcurrentHashMap<>();

    private AdsClickHelper() {
    }

    /**
     * Holder-class idiom: the instance is created on first getInstance call, with the JVM's class
     * initialization guarding it.
     */
    private static final class Holder {
        private static final AdsClickHelper INSTANCE = new AdsClickHelper();
    }

    public static AdsClickHelper getInstance() {
        return AdsClickHelper.Holder.INSTANCE;
    }


    public void handleAdsClick(Context context, String url, AdBean adBean, int adType) {
        try {
            // Local file URLs are neither tracked nor opened.
            if (url.startsWith("file:///")) {
                return;
            }
            Configurations configurations = Preference.CONFIGURATION.getValue();
            // A second click on a URL that is still pending is ignored completely, including
            // opening it again.
            if (clickTimeoutRunnableMap.containsKey(url)) {
                return;
            }
            ActLifecycle.OnSessionChangeCallback sessionChangeCallback = new ActLifecycle.OnSessionChangeCallback() {
                @Override
                public void onSessionChanged(boolean isSessionStart) {
                    if (!isSessionStart) {
                        // leaving the app after the click counts as a successful click
                        handleClickResult(url, true, adType);
                    }
                }
            };
            int timeOutSecond = 5;   //after 5 seconds, the default touch status is unsuccessful
            if (configurations != null) {
                // The configured value replaces the default; for example 3 gives a 3000 ms delay.
                timeOutSecond = configurations.getTouchClickTimeout();
            }
            ClickTimeoutRunnable timeoutRunnable = new ClickTimeoutRunnable(url, adBean, adType, sessionChangeCallback);
            MatThreadUtil.getInstance().runOnMatThread(timeoutRunnable, timeOutSecond * 1000L);
            clickTimeoutRunnableMap.put(url, timeoutRunnable);
            // Registered after the map entry is stored, so a session end can find the runnable to
            // cancel.
            ActLifecycle.getInstance().addSessionChangeCallback(sessionChangeCallback);
            DeveloperLog.LogD("handleAdsClick, openUrl");
            AdsUtil.reportClickStart(adBean, url, adType);
            boolean result = GpUtil.openUrl(context, url, adBean);
            // If opening the click URL fails, the landing page is opened directly as a fallback.
            if (!result && null != adBean && !TextUtils.isEmpty(adBean.getLandingPageUrl())) {
                GpUtil.openUrlDirectly(context, adBean.getLandingPageUrl(), adBean);
            }
        } catch (Exception e) {
            // Any exception thrown during handling is reported here instead of propagating to the
            // caller.
            CrashUtil.getSingleton().reportSDKException(e, "GpUtil");
        }
    }

    private void handleClickResult(String url, boolean success, int adType) {
        // Because remove hands the runnable back only once, the later of timeout and session end
        // finds null and reports nothing.
        ClickTimeoutRunnable runnable = clickTimeoutRunnableMap.remove(url);
        long duration = 0;
        if (runnable != null) {
            MatThreadUtil.getInstance().removeFromMatThread(runnable);
            ActLifecycle.getInstance().removeSessionChangeCallback(runnable.sessionCallback);
            // Example: a click handled at 10000 and a session end at 12500 reports success with
            // 2500 ms.
            duration = System.currentTimeMillis() - runnable.clickStartTime;
            AdsUtil.reportClickResult(success, runnable.adBean, adType, duration);
        }
        DeveloperLog.LogD("handleClickResult, success = " + success + "  duration = " + duration);
    }

    private class ClickTimeoutRunnable implements Runnable {
        private String clickUrl;
        /**
         * Set in the constructor, so the duration is measured from when handleAdsClick created
         * this runnable.
         */
        private long clickStartTime;
        private AdBean adBean;
        private ActLifecycle.OnSessionChangeCallback sessionCallback;
        private int adType;

        public ClickTimeoutRunnable(String url, AdBean adBean, int adType, ActLifecycle.OnSessionChangeCallback callback) {
            clickUrl = url;
            this.adBean = adBean;
            sessionCallback = callback;
            this.adType = adType;
            clickStartTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            // Reaching the timeout before leaving the app reports the click as failed.
            handleClickResult(clickUrl, false, adType);
        }
    }
}
