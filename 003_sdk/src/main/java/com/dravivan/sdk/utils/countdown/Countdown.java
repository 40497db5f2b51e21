/*
 * Runs a pausable countdown using two pieces of state: mEndTime is the uptime at which it ends
 * while it runs, and mRemaining holds the time left while it is paused. Start and resume set
 * mEndTime from the current uptime, and pause turns it back into mRemaining. Each tick reads the
 * clock again, so late delivery does not build up. A single Runnable is posted to the UI thread
 * through MatThreadUtil, removed on start, pause and stop, and re-posted by each tick; listener
 * events go through dispatch.
 */
package com.dravivan.sdk.utils.countdown;

import android.os.SystemClock;

import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * A countdown on the UI thread that can be paused and resumed; time spent paused does not count.
 * Ticks come on whole seconds of the remaining time (5000, 4000, ... 1000) and the end comes
 * exactly when the time is used up, so a display rounding to seconds steps cleanly. Meant to be
 * driven from the UI thread.
 */
public class Countdown {

    /**
     * The grid the ticks snap to: scheduleNext aims at multiples of it below the time left.
     */
    private static final long TICK_INTERVAL = 1000L;

    private CountdownListener mListener;

    /**
     * Time left when the countdown was last started or paused.
     */
    private long mRemaining;

    /**
     * Uptime at which the countdown ends, while it runs.
     */
    private long mEndTime;

    private boolean mRunning;
    /**
     * Set by the end and by stopCountDown and cleared only by startCountDown, so resumeCountDown
     * refuses after either.
     */
    private boolean mFinished;

    /**
     * One shared instance, so removing it from the UI thread cancels whatever tick is pending.
     */
    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    public void setListener(CountdownListener listener) {
        this.mListener = listener;
    }

    /**
     * Starts counting down from millis, replacing a countdown already running. Zero or less ends
     * at once.
     */
    public void startCountDown(long millis) {
        MatThreadUtil.getInstance().removeFromUIThread(mTickRunnable);
        mFinished = false;
        // Negative input becomes 0: START is sent with 0, and the first tick, posted with no
        // delay, sends FINISH.
        mRemaining = Math.max(0, millis);
        mRunning = true;
        mEndTime = SystemClock.uptimeMillis() + mRemaining;
        DeveloperLog.LogD("Countdown", "start " + mRemaining);
        dispatch(CountdownListener.TYPE_START, mRemaining);
        scheduleNext();
    }

    /**
     * Holds the remaining time. Does nothing unless running.
     */
    public void pauseCountDown() {
        if (!mRunning) {
            return;
        }
        MatThreadUtil.getInstance().removeFromUIThread(mTickRunnable);
        mRemaining = Math.max(0, mEndTime - SystemClock.uptimeMillis());
        mRunning = false;
        DeveloperLog.LogD("Countdown", "pause, remaining " + mRemaining);
    }

    /**
     * Continues from the time held by pauseCountDown. Does nothing while running, after the end,
     * after a stop, or before a start.
     */
    public void resumeCountDown() {
        // mEndTime is 0 only before the first start, since a start sets it to the current uptime
        // plus the duration.
        if (mRunning || mFinished || mEndTime == 0) {
            return;
        }
        mRunning = true;
        // Rebasing on now leaves out the paused time: 3000 held across a 10 s pause still ends
        // 3000 ms after the resume.
        mEndTime = SystemClock.uptimeMillis() + mRemaining;
        DeveloperLog.LogD("Countdown", "resume, remaining " + mRemaining);
        scheduleNext();
    }

    /**
     * Ends the countdown without the finish event. It cannot be resumed; a new start may follow.
     */
    public void stopCountDown() {
        MatThreadUtil.getInstance().removeFromUIThread(mTickRunnable);
        mRunning = false;
        mFinished = true;
    }

    private void scheduleNext() {
        long left = Math.max(0, mEndTime - SystemClock.uptimeMillis());
        scheduleNext(left, left);
    }

    /**
     * Waits until the next whole second below roundedLeft: 5000 left waits 1000, 4300 left (after
     * a resume) waits 300, 700 left waits 700 and then ends.
     */
    private void scheduleNext(long left, long roundedLeft) {
        if (!mRunning) {
            return;
        }
        // Integer division rounds down: roundedLeft 4000 gives (3999/1000)*1000 = 3000, and
        // roundedLeft 700 gives 0, so the next tick is the end.
        long target = ((roundedLeft - 1) / TICK_INTERVAL) * TICK_INTERVAL;
        long delay = Math.max(0, left - Math.max(0, target));
        MatThreadUtil.getInstance().runOnUiThread(mTickRunnable, delay);
    }

    private void onTick() {
        if (!mRunning) {
            return;
        }
        // Negative when the tick runs late.
        long left = mEndTime - SystemClock.uptimeMillis();
        // A tick landing a few ms off counts as on time, so 4003 and 3998 are both reported as
        // 4000.
        long rounded = Math.round(left / 10.0) * 10;
        // Anything under 5 ms left rounds to 0 and ends here, as does a late tick.
        if (rounded <= 0) {
            mRunning = false;
            mFinished = true;
            mRemaining = 0;
            DeveloperLog.LogD("Countdown", "finish");
            dispatch(CountdownListener.TYPE_FINISH, 0);
            return;
        }
        dispatch(CountdownListener.TYPE_TICK, rounded);
        // Passing rounded keeps the grid: with left 4003 and rounded 4000, the target is 3000 and
        // the delay 1003.
        scheduleNext(Math.max(0, left), rounded);
    }

    private void dispatch(int type, long time) {
        // Read once so the null check and the call use the same listener.
        CountdownListener listener = mListener;
        if (listener == null) {
            return;
        }
        try {
            listener.onCountdown(type, time);
        } catch (Exception e) {
            CrashUtil.getSingleton().reportSDKException(e, "Countdown");
        }
    }
}
