/*
 * Tracks impressions by holding each view with its own timing record and running one
 * self-rescheduling check on the UI thread. addView and destroy hop onto the UI thread, so every
 * access to the map and to mScheduled happens there and needs no lock. Each check stamps when a
 * view became visible enough, clears the stamp when it drops below, reports views whose stamp is a
 * second old, and schedules the next round only while views remain.
 */
package com.dravivan.sdk.utils;

import android.os.SystemClock;
import android.view.View;

import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Watches views until each has been seen: at least half of it on screen, in a visible window, for
 * one second without a break. Then its listener is called once and the view is dropped. Views are
 * held weakly, so a view thrown away unseen is simply forgotten. The checks run on the UI thread,
 * every 100 ms while there is something to watch.
 */
public class ViewImpressionTracker {

    private static final float MIN_VISIBLE_PERCENT = 0.5f;
    private static final long MIN_VISIBLE_MILLIS = 1000L;
    private static final long CHECK_INTERVAL = 100L;

    public interface ImpressionListener {
        /**
         * Called on the UI thread, once per added view.
         */
        void onImpression(View view);
    }

    private static final class Tracked {
        final ImpressionListener listener;
        /**
         * Uptime since which the view has been visible enough, 0 while it is not.
         */
        long visibleSince;

        Tracked(ImpressionListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Touched only on the UI thread.
     */
    private final Map<View, Tracked> mViews = new WeakHashMap<>();
    /**
     * True while a check is posted, so repeated addView calls and rounds never queue more than
     * one.
     */
    private boolean mScheduled;

    private final Runnable mCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before check() so that check can post the next round itself.
            mScheduled = false;
            check();
        }
    };

    /**
     * Starts watching the view; adding a view again replaces its listener and restarts its
     * timing.
     */
    public void addView(final View view, final ImpressionListener listener) {
        if (view == null || listener == null) {
            return;
        }
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViews.put(view, new Tracked(listener));
                // Delay 0 starts timing at once; if a round is already pending, that round picks
                // up the new view.
                scheduleCheck(0);
            }
        });
    }

    /**
     * Stops watching every view; no listener is called afterwards.
     */
    public void destroy() {
        MatThreadUtil.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViews.clear();
                // Cancels a pending round; with the flag reset, a later addView can schedule
                // again.
                MatThreadUtil.getInstance().removeFromUIThread(mCheckRunnable);
                mScheduled = false;
            }
        });
    }

    private void scheduleCheck(long delay) {
        if (mScheduled) {
            return;
        }
        mScheduled = true;
        MatThreadUtil.getInstance().runOnUiThread(mCheckRunnable, delay);
    }

    private void check() {
        long now = SystemClock.uptimeMillis();
        // Reported views are gathered first and removed after the loop, since removing from the
        // map while iterating its entry set would break the iteration.
        ArrayList<View> seen = new ArrayList<>();
        for (Map.Entry<View, Tracked> entry : mViews.entrySet()) {
            View view = entry.getKey();
            Tracked tracked = entry.getValue();
            if (view == null) {
                continue;
            }
            if (isVisibleEnough(view)) {
                if (tracked.visibleSince == 0) {
                    tracked.visibleSince = now;
                }
                // Example: first seen visible enough at uptime 5000; with checks 100 ms apart, the
                // round at 6000 gives 1000 >= 1000 and reports it. A single round below the
                // threshold sets the stamp back to 0 and restarts the second.
                if (now - tracked.visibleSince >= MIN_VISIBLE_MILLIS) {
                    seen.add(view);
                }
            } else {
                tracked.visibleSince = 0;
            }
        }
        for (View view : seen) {
            Tracked tracked = mViews.remove(view);
            if (tracked == null) {
                continue;
            }
            DeveloperLog.LogD("ViewImpressionTracker onImpression view=" + view);
            try {
                tracked.listener.onImpression(view);
            } catch (Exception e) {
                CrashUtil.getSingleton().reportSDKException(e, "ViewImpressionTracker");
            }
        }
        if (!mViews.isEmpty()) {
            scheduleCheck(CHECK_INTERVAL);
        }
    }

    private static boolean isVisibleEnough(View view) {
        return view.getWindowVisibility() == View.VISIBLE
                && ViewUtils.calViewVisiblePercent(view) >= MIN_VISIBLE_PERCENT;
    }
}
