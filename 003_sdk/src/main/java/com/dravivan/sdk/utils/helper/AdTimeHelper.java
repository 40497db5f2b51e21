/*
 * Records wall-clock timestamps for the stages of one ad and turns them into millisecond
 * durations. The stages chain: each completion method computes its stage's duration from that
 * stage's start and stamps the next stage's start. The expected order is recordAdRequestStart,
 * then recordAdRequestCompleted, then recordAdResDownloadCompleted, then recordAdRenderCompleted.
 * A start time of zero means the stage never started, and the duration then stays at its previous
 * value. Display timing is tracked separately, and the public fields are plain, unsynchronized
 * longs.
 */
package com.dravivan.sdk.utils.helper;

import com.dravivan.sdk.utils.log.DeveloperLog;

public class AdTimeHelper {

    /**
     * Not cleared by resetTime, so it survives new requests and is used only by
     * recordAdLoadToCloseDuration.
     */
    public long adLoadStartTime = 0;
    public long adRequestStartTime = 0;
    public long adRequestDuration = 0;
    public long adResDownloadStartTime = 0;
    public long adResDownloadDuration = 0;
    public long adRenderStartTime = 0;
    public long adRenderDuration = 0;
    public long adDisplayStartTime = 0;
    public long adDisplayDuration = 0;
    public long adDisplayStayDuration = 0;

    /**
     * Clears only request, download and render values; load start and all display fields are left
     * as they are.
     */
    public void resetTime() {
        adRequestStartTime = 0;
        adRequestDuration = 0;
        adResDownloadStartTime = 0;
        adResDownloadDuration = 0;
        adRenderStartTime = 0;
        adRenderDuration = 0;
    }

    public void recordAdLoadStart() {
        adLoadStartTime = 0;
        adLoadStartTime = System.currentTimeMillis();
    }
    public void recordAdRequestStart() {
        // Clearing first stops durations from a previous request from being reported after a
        // retry.
        resetTime();
        adRequestStartTime = System.currentTimeMillis();
        DeveloperLog.LogD("AdTimeHelper, recordAdRequestStart");
    }
    public void recordAdRequestCompleted() {
        if (adRequestStartTime > 0) {
            // Example: request started at 1000 and completed at 1350 gives 350 ms.
            adRequestDuration = System.currentTimeMillis() - adRequestStartTime;
        }
        // The download start is stamped even when no request start was recorded.
        adResDownloadStartTime = System.currentTimeMillis();
        DeveloperLog.LogD("AdTimeHelper, recordAdRequestCompleted, adRequestDuration = " + adRequestDuration);
    }

    public void recordAdResDownloadCompleted() {
        if (adResDownloadStartTime > 0) {
            adResDownloadDuration = System.currentTimeMillis() - adResDownloadStartTime;
        }
        adRenderStartTime = System.currentTimeMillis();
        DeveloperLog.LogD("AdTimeHelper, recordAdResDownloadCompleted, adResDownloadDuration = " + adResDownloadDuration);
    }

    public void recordAdRenderCompleted() {
        if (adRenderStartTime > 0) {
            adRenderDuration = System.currentTimeMillis() - adRenderStartTime;
        }
        DeveloperLog.LogD("AdTimeHelper, recordAdRenderCompleted, adRenderDuration = " + adRenderDuration);
    }

    public Long getAdResDownloadDuration(){
        return adResDownloadDuration;
    }

    /**
     * Measures from the request start, not adLoadStartTime, up to now, and gives 0 if no request
     * has started.
     */
    public Long getAdLoadDuration(){
        if (adRequestStartTime <= 0){
            return 0L;
        }
        return System.currentTimeMillis() - adRequestStartTime;
    }

    public Long getAdDisplayStayDuration() {
        return adDisplayStayDuration;
    }

    public void recordAdDisplayStart() {
        adDisplayStartTime = System.currentTimeMillis();
        // The stored duration is zeroed so a previous display's value cannot be read during this
        // one.
        adDisplayDuration = 0;
    }

    public void recordAdDisplayCompleted() {
        if (adDisplayStartTime > 0) {
            adDisplayDuration = System.currentTimeMillis() - adDisplayStartTime;
        }
    }

    public void recordAdDisplayStayDuration() {
        if (adDisplayStartTime > 0) {
            // Same computation as recordAdDisplayCompleted but kept in its own field, so it can be
            // refreshed on each call while the ad stays shown.
            adDisplayStayDuration = System.currentTimeMillis() - adDisplayStartTime;
        }
    }

    /**
     * Despite its name this stores nothing; it returns the time from load start to now, or 0 if
     * load start was never recorded.
     */
    public long recordAdLoadToCloseDuration(){
        long adLoadToCloseDuration = 0;
        if (adLoadStartTime > 0) {
            adLoadToCloseDuration = System.currentTimeMillis() - adLoadStartTime;
        }
        return adLoadToCloseDuration;
    }

    /**
     * Unlike getAdResDownloadDuration, this returns time elapsed from download start until now
     * rather than the stored completed duration.
     */
    public long getResDownloadDuration(){
        long duration = 0;
        if (adResDownloadStartTime > 0) {
            duration = System.currentTimeMillis() - adResDownloadStartTime;
        }
        return duration;
    }

}
