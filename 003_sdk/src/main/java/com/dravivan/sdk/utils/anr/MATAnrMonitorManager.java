/*
 * Runs one watchdog thread at a time, kept in a static field and swapped under the class lock. The
 * thread and the main looper share one counter: the main thread raises it each time the posted
 * ticker runs, and the watchdog compares it with the value it saw a timeout earlier. An unchanged
 * counter means the ticker is still queued behind stuck work.
 */
package com.dravivan.sdk.utils.anr;

import android.os.Handler;
import android.os.Looper;

import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * Main-thread watchdog. A daemon thread posts a tick to the main looper and waits the configured
 * time; if the tick has not run by then the main thread is stuck, and the stall is reported once
 * (with the main thread's stack) through CrashUtil. Reporting starts again after the main thread
 * has recovered.
 */
public final class MATAnrMonitorManager {

    private static final String TAG = "MATAnrMonitor";

    private static Watchdog sWatchdog;

    private MATAnrMonitorManager() {
    }

    /**
     * Starts the watchdog with a timeout in milliseconds, replacing one already running. A timeout
     * of 0 or below stops it.
     */
    public static synchronized void startAnrMonitor(int timeoutMillis) {
        // The old thread is told to quit first, so two watchdogs never post ticks at once.
        if (sWatchdog != null) {
            sWatchdog.quit();
            sWatchdog = null;
        }
        if (timeoutMillis <= 0) {
            DeveloperLog.LogD(TAG + " off");
            return;
        }
        DeveloperLog.LogD(TAG + " start, timeout = " + timeoutMillis);
        sWatchdog = new Watchdog(timeoutMillis);
        sWatchdog.start();
    }

    private static final class Watchdog extends Thread {
        private final long mTimeoutMillis;
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());
        private volatile boolean mQuit;
        /**
         * Written only by the main thread and read by the watchdog; volatile makes each increase
         * visible across threads.
         */
        private volatile long mTick;
        /**
         * Touched only on the watchdog thread, so it needs no volatile.
         */
        private boolean mReported;

        private final Runnable mTicker = new Runnable() {
            @Override
            public void run() {
                mTick++;
            }
        };

        Watchdog(long timeoutMillis) {
            super("dravivan-anr-monitor");
            // Daemon, so the watchdog alone never keeps the process alive.
            setDaemon(true);
            this.mTimeoutMillis = timeoutMillis;
        }

        void quit() {
            mQuit = true;
            interrupt();
        }

        /**
         * A new tick is posted only once the previous one has run, so a stuck main thread gets
         * one pending tick, not one per round.
         */
        @Override
        public void run() {
            // -1 never equals the counter, so the first round always posts a tick.
            long lastSeen = -1;
            while (!mQuit) {
                long current = mTick;
                if (current != lastSeen) {
                    lastSeen = current;
                    mReported = false;
                    mMainHandler.post(mTicker);
                } else if (!mReported) {
                    mReported = true;
                    report();
                }
                try {
                    Thread.sleep(mTimeoutMillis);
                } catch (InterruptedException e) {
                    // quit() interrupts; the loop condition decides.
                }
            }
            // Drops a tick still queued, so a stopped watchdog leaves nothing on the main looper.
            mMainHandler.removeCallbacks(mTicker);
        }

        private void report() {
            Thread mainThread = Looper.getMainLooper().getThread();
            Throwable stall = new Throwable("ANR: main thread blocked for more than " + mTimeoutMillis + " ms");
            // The stack is captured at report time, so it shows where the main thread is stuck
            // then, not where the stall began.
            stall.setStackTrace(mainThread.getStackTrace());
            DeveloperLog.LogE(TAG + " main thread blocked", stall);
            CrashUtil.getSingleton().reportSDKException(stall, "ANR");
        }
    }
}
