/*
 * Keeps an SDK-wide clock in static state that three calls fill in order: initT2 when the init
 * response arrives, initT3 with the server timestamp it carries, then syncTime, which copies both
 * into the sync pair under the class lock. getTime reads that pair under the same lock, so it
 * never mixes the server time of one sync with the elapsed stamp of another. moreThenHours stands
 * apart and measures against the device clock only.
 */
package com.dravivan.sdk.utils;

import android.os.SystemClock;

import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * Server time for the SDK. The init response carries the server's timestamp; the SDK notes when
 * the response arrived (T2, {@link #initT2()}) and the server time it names (T3,
 * {@link #initT3(long)}), and {@link #syncTime()} pairs them. From then on {@link #getTime()} is
 * the server time advanced by the device's monotonic clock since T2, so a later change of the
 * device clock does not move it. Before a sync it is the device time.
 */
public final class TimeUtils {

    /**
     * One hour in milliseconds, as a long so that hours * HOUR_MS in moreThenHours is computed in
     * long arithmetic.
     */
    private static final long HOUR_MS = 60L * 60L * 1000L;
    /**
     * Below this a timestamp is taken to be in seconds (it is 2286 in milliseconds).
     */
    private static final long MAX_SECONDS_TS = 10_000_000_000L;

    /**
     * SystemClock.elapsedRealtime() when the init response arrived.
     */
    private static volatile long sT2Elapsed;
    /**
     * Server time of the init response, in milliseconds.
     */
    private static volatile long sT3;

    /**
     * The pair getTime works from, written together by syncTime; sSynced is set inside the lock
     * and read without it as the fast path.
     */
    private static volatile long sSyncServerTime;
    private static volatile long sSyncElapsed;
    private static volatile boolean sSynced;

    private TimeUtils() {
    }

    /**
     * Notes the arrival of the init response. Called before its body is read.
     */
    public static void initT2() {
        sT2Elapsed = SystemClock.elapsedRealtime();
    }

    /**
     * Notes the server time carried by the init response, in milliseconds or seconds (seconds are
     * recognised by size and converted). 0 or less means the server sent none.
     */
    public static void initT3(long serverTs) {
        // Example: 1700000000 is below 10^10, so it becomes 1700000000000 ms; 1700000000000 is
        // kept as it is.
        if (serverTs > 0 && serverTs < MAX_SECONDS_TS) {
            serverTs = serverTs * 1000L;
        }
        sT3 = serverTs;
    }

    /**
     * Pairs T2 and T3. Without both, the previous sync, if any, stays in force.
     */
    public static void syncTime() {
        long t2 = sT2Elapsed;
        long t3 = sT3;
        if (t2 <= 0 || t3 <= 0) {
            DeveloperLog.LogD("TimeUtils syncTime skipped, t2 = " + t2 + ", t3 = " + t3);
            return;
        }
        synchronized (TimeUtils.class) {
            sSyncServerTime = t3;
            sSyncElapsed = t2;
            sSynced = true;
        }
        DeveloperLog.LogD("TimeUtils syncTime, offset = " + (getTime() - System.currentTimeMillis()) + "ms");
    }

    /**
     * Current time in milliseconds: server time once synced, device time before.
     */
    public static long getTime() {
        if (!sSynced) {
            return System.currentTimeMillis();
        }
        synchronized (TimeUtils.class) {
            // Example: synced with server time 1000000 at elapsed 5000; at elapsed 8000 this
            // returns 1003000, whatever the device clock says.
            return sSyncServerTime + (SystemClock.elapsedRealtime() - sSyncElapsed);
        }
    }

    public static boolean isSyncTime() {
        return sSynced;
    }

    /**
     * Whether more than {@code hours} hours have passed since {@code time}, a device-clock
     * timestamp in milliseconds. A time in the future also counts, since the clock was moved back.
     */
    public static boolean moreThenHours(long time, int hours) {
        long diff = System.currentTimeMillis() - time;
        // Example: with hours 2 and a time three hours back, diff is 10800000 > 7200000, so true;
        // exactly two hours is not more, so false.
        return diff < 0 || diff > hours * HOUR_MS;
    }
}
