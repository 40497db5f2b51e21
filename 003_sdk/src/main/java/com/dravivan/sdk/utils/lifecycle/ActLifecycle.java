/*
 * Keeps foreground state from lifecycle callbacks in two weak sets guarded by the
 * mStartedActivities monitor: activities seen by any callback, and activities currently started.
 * markStarted and onActivityStopped move activities in and out of the started set and use
 * mStateKnown and mRecreating to decide whether a session begins or ends; listeners are notified
 * outside the lock. The resume, pause and destroy callbacks maintain the volatile current-activity
 * reference and top-activity name, which are read without locking. isBackgroundRun and
 * isViewInForeground query the sets and fall back to process importance or window visibility while
 * the state is unknown. Nothing is tracked until init succeeds.
 */
package com.dravivan.sdk.utils.lifecycle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;

import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Follows the app's activities through the application's lifecycle callbacks: the activity in
 * the foreground, which activities are started, whether the app is in the background, and which
 * activity was last on top. A session starts when the first activity of the app starts and ends
 * when the last one stops (a stop for recreation, e.g. rotation, does not count); session
 * callbacks hear both, on the UI thread.
 *
 * The callbacks are registered at init, usually while an activity is already running. Until the
 * first callback arrives the started activities are unknown, so the process importance decides
 * whether the app is in the foreground.
 */
public class ActLifecycle implements Application.ActivityLifecycleCallbacks {

    private static final String SDK_PACKAGE = "com.dravivan.sdk";

    /**
     * Stays false when no application was found, which lets a later init try again.
     */
    private final AtomicBoolean mRegistered = new AtomicBoolean(false);
    /**
     * Activities between start and stop. Guarded by itself, like the fields below it.
     */
    private final Set<Activity> mStartedActivities = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Activities any callback was received for; for the others the started state is unknown.
     */
    private final Set<Activity> mSeenActivities = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * False until a start, stop, setActivity or pause of an unseen activity has made the started
     * set authoritative. While it is false, an empty set says nothing about being in the
     * background.
     */
    private boolean mStateKnown;
    /**
     * Set when the last started activity stops only to be recreated, so that neither its stop nor
     * the start of its replacement counts as a session change.
     */
    private boolean mRecreating;

    /**
     * Copy-on-write, so notifySession can iterate while callbacks add or remove themselves, even
     * from inside onSessionChanged.
     */
    private final List<OnSessionChangeCallback> mSessionCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Weak, so it never keeps an activity alive. Volatile, so readers outside the lock see the
     * latest write.
     */
    private volatile WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);
    /**
     * Not cleared on pause or destroy, which is what lets isDravivan see the page last on top.
     */
    private volatile String mTopActivityName = "";

    /**
     * Hears the start (true) and the end (false) of a session.
     */
    public interface OnSessionChangeCallback {
        void onSessionChanged(boolean isSessionStart);
    }

    private ActLifecycle() {
    }

    private static final class Holder {
        private static final ActLifecycle INSTANCE = new ActLifecycle();
    }

    public static ActLifecycle getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Registers the lifecycle callbacks on the application, once per process. Without an
     * application nothing happens and a later call may try again.
     */
    public void init() {
        Context context = ApplicationUtil.getInstance().getApplicationContext();
        if (!(context instanceof Application)) {
            DeveloperLog.LogD("ActLifecycle init: no application");
            return;
        }
        // compareAndSet makes registration happen once even with concurrent callers.
        if (mRegistered.compareAndSet(false, true)) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Takes {@code activity} as the foreground activity, e.g. the one the app initialised the SDK
     * from, which started before the callbacks were registered.
     */
    public void setActivity(Activity activity) {
        // A finishing activity is ignored, so it never enters the started set on its way out.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        synchronized (mStartedActivities) {
            // Marked both seen and started with the state known, so its later stop is counted by
            // onActivityStopped and can end the session.
            mSeenActivities.add(activity);
            mStartedActivities.add(activity);
            mStateKnown = true;
        }
        mCurrentActivity = new WeakReference<>(activity);
        mTopActivityName = activity.getClass().getName();
    }

    /**
     * The activity in the foreground (resumed), or null while none is known to be, e.g. with the
     * app in the background.
     */
    public Activity getActivity() {
        Activity activity = mCurrentActivity.get();
        // A finishing activity is hidden from callers even before onActivityPaused or
        // onActivityDestroyed clears the reference.
        if (activity != null && activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    /**
     * Whether the app is in the background. Before the callbacks are registered this returns
     * false.
     */
    public static boolean isBackgroundRun() {
        ActLifecycle lifecycle = getInstance();
        // Unregistered means there is no information at all, so the app is reported as in the
        // foreground.
        if (!lifecycle.mRegistered.get()) {
            return false;
        }
        synchronized (lifecycle.mStartedActivities) {
            if (!lifecycle.mStartedActivities.isEmpty()) {
                return false;
            }
            // An empty set with known state means every started activity has stopped.
            if (lifecycle.mStateKnown) {
                return true;
            }
        }
        // Reached when no callback has arrived since registration, for example after init from an
        // already running activity. The check runs outside the lock.
        return !isProcessInForeground();
    }

    /**
     * Whether the activity last on top (resumed most recently, even if paused since) is a page of
     * this SDK.
     */
    public static boolean isDravivan() {
        // A plain substring test on the full class name: a class in package com.dravivan.sdk.core
        // matches, while the empty name held before any callback does not.
        String name = getInstance().mTopActivityName;
        return name != null && name.contains(SDK_PACKAGE);
    }

    /**
     * Whether {@code view} is in a started activity of an app in the foreground. When its
     * activity cannot be found, or started before the callbacks were registered and has had no
     * callback since, the view counts when its window is visible.
     */
    public boolean isViewInForeground(View view) {
        if (view == null || isBackgroundRun()) {
            return false;
        }
        // A view whose context chain holds no activity gives null and falls through to the window
        // check.
        Activity activity = findActivity(view.getContext());
        if (activity != null) {
            if (activity.isFinishing()) {
                return false;
            }
            synchronized (mStartedActivities) {
                // A started activity gives true. An activity that was seen but is not started is
                // known to be stopped and gives false without the window check.
                if (mStartedActivities.contains(activity)) {
                    return true;
                }
                if (mSeenActivities.contains(activity)) {
                    return false;
                }
            }
        }
        // Reached only for activities with unknown state: window visibility stands in for the
        // started state.
        return view.getWindowVisibility() == View.VISIBLE;
    }

    public void addSessionChangeCallback(OnSessionChangeCallback callback) {
        // The contains check, which compares with equals, keeps one callback from being notified
        // twice per change.
        if (callback != null && !mSessionCallbacks.contains(callback)) {
            mSessionCallbacks.add(callback);
        }
    }

    public void removeSessionChangeCallback(OnSessionChangeCallback callback) {
        if (callback != null) {
            mSessionCallbacks.remove(callback);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        synchronized (mStartedActivities) {
            // Only marked seen; a created activity is not started until onActivityStarted.
            mSeenActivities.add(activity);
        }
        // The name is taken at creation, so a new page counts as top even before it resumes.
        mTopActivityName = activity.getClass().getName();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        markStarted(activity);
    }

    /**
     * A resumed activity is started too. This also picks up an activity that started before the
     * callbacks were registered, when it comes back from under a translucent page.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // markStarted ignores this call when onActivityStarted has already added the activity.
        markStarted(activity);
        mCurrentActivity = new WeakReference<>(activity);
        mTopActivityName = activity.getClass().getName();
    }

    /**
     * An activity paused without any callback before was resumed, hence started, before the
     * callbacks were registered: it is taken as started, so that its stop can end the session.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (mStartedActivities) {
            // add returning true means no callback came before, so the activity was resumed before
            // registration.
            if (mSeenActivities.add(activity)) {
                mStartedActivities.add(activity);
                mStateKnown = true;
            }
        }
        // Cleared only when the paused activity is the current one, so a late pause of a previous
        // page cannot wipe a newer current activity.
        if (mCurrentActivity.get() == activity) {
            mCurrentActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean sessionEnd;
        synchronized (mStartedActivities) {
            // Unseen until now means started before the callbacks were registered.
            boolean wasUnseen = mSeenActivities.add(activity);
            mStateKnown = true;
            // An unseen activity counts as removed even though it was never in the set. Rotation:
            // the only started activity A stops with isChangingConfigurations true, so last and
            // mRecreating are both true and no session end is sent. Its replacement then starts
            // with the set size at 1 but mRecreating set, so markStarted sends no session start
            // and clears the flag.
            boolean removed = mStartedActivities.remove(activity) || wasUnseen;
            boolean last = removed && mStartedActivities.isEmpty();
            mRecreating = last && activity.isChangingConfigurations();
            // The flag is recomputed on every stop, so a stop that is not the last clears a stale
            // recreation mark.
            sessionEnd = last && !mRecreating;
        }
        // Listeners run after the lock is released, so they never run while it is held.
        if (sessionEnd) {
            notifySession(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared so a destroyed activity is never returned, even before its weak reference is
        // collected.
        if (mCurrentActivity.get() == activity) {
            mCurrentActivity = new WeakReference<>(null);
        }
        synchronized (mStartedActivities) {
            // Removing it from the seen set as well stops a destroyed instance from counting as a
            // known stopped activity until garbage collection.
            mStartedActivities.remove(activity);
            mSeenActivities.remove(activity);
        }
    }

    private void markStarted(Activity activity) {
        boolean sessionStart;
        synchronized (mStartedActivities) {
            mSeenActivities.add(activity);
            // add returning false means the activity is already started, as with the resume that
            // follows a start, and nothing changes.
            if (!mStartedActivities.add(activity)) {
                return;
            }
            // The first start after registration begins a session only if the app was known to
            // be in the background; otherwise the session was already running.
            sessionStart = mStartedActivities.size() == 1 && mStateKnown && !mRecreating;
            // Reset even when no session starts, so a recreation mark covers only the one start
            // that follows it.
            mRecreating = false;
            mStateKnown = true;
        }
        if (sessionStart) {
            notifySession(true);
        }
    }

    private void notifySession(boolean isSessionStart) {
        DeveloperLog.LogD("ActLifecycle session " + (isSessionStart ? "start" : "end"));
        for (OnSessionChangeCallback callback : mSessionCallbacks) {
            try {
                // Each callback is isolated: a throwing one is reported and the others still hear
                // the change.
                callback.onSessionChanged(isSessionStart);
            } catch (Throwable e) {
                CrashUtil.getSingleton().reportSDKException(e, "ActLifecycle session callback");
            }
        }
    }

    private static boolean isProcessInForeground() {
        try {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            // Fills info with this process's state. Any failure counts as foreground, which makes
            // isBackgroundRun report foreground.
            ActivityManager.getMyMemoryState(info);
            // Lower importance values are more important, so foreground and visible processes pass
            // while a cached one does not.
            return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        } catch (Throwable e) {
            DeveloperLog.LogD("ActLifecycle process importance unknown: " + e);
            return true;
        }
    }

    private static Activity findActivity(Context context) {
        // Walks down the wrapper chain until an activity appears; a context that is not a
        // ContextWrapper ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            // Stops a wrapper whose base is itself from looping forever.
            if (base == context) {
                break;
            }
            context = base;
        }
        return null;
    }
}
