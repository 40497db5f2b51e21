/*
 * Gives the SDK three threads backed by Handlers: a dravivan-main HandlerThread, a dravivan-work
 * HandlerThread and the Android main looper. One instance, built through a holder class on the
 * first getInstance call, starts both HandlerThreads. Each immediate run method executes inline
 * when called on its target looper and posts otherwise, while the delayed and remove methods
 * always go through the Handler.
 */
package com.dravivan.sdk.utils.async;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.dravivan.sdk.utils.crash.CrashUtil;

public class MatThreadUtil {

    private final Handler matMainHandler;
    private final Handler matWorkHandler;
    private final Handler uiHandler;

    private MatThreadUtil() {
        // getLooper returns null for a HandlerThread that has not been started, so start must come
        // before the Handlers are built.
        HandlerThread matMainThread = new HandlerThread("dravivan-main");
        matMainThread.start();
        HandlerThread matWorkThread = new HandlerThread("dravivan-work");
        matWorkThread.start();
        matMainHandler = new Handler(matMainThread.getLooper());
        matWorkHandler = new Handler(matWorkThread.getLooper());
        uiHandler = new Handler(android.os.Looper.getMainLooper());
    }

    public static MatThreadUtil getInstance() {
        // The holder class delays building the instance, and so starting its threads, until the
        // first call; class initialization makes that build happen once.
        return MatThreadUtil.InnerHolder.instance;
    }

    private static class InnerHolder {
        public static final MatThreadUtil instance = new MatThreadUtil();
    }

    /**
     * Runs inline when already on the dravivan-main thread and reports any Exception. A posted task
     * is not wrapped, so its exception is thrown on that looper thread.
     */
    public void runOnMatThread(@NonNull Runnable runnable) {
        // Running inline puts this task ahead of any tasks already queued on this thread.
        if (android.os.Looper.myLooper() == matMainHandler.getLooper()) {
            try {
                runnable.run();
            } catch (Exception e) {
                CrashUtil.getSingleton().reportSDKException(e, "runOnMainThread");
            }
        } else {
            matMainHandler.post(runnable);
        }
    }

    public void runOnMatThread(@NonNull Runnable runnable, long delayTime) {
        if (runnable == null) {
            return;
        }
        // Always posts, even from the dravivan-main thread, so a zero delay still queues the task
        // behind pending messages.
        matMainHandler.postDelayed(runnable, delayTime);
    }

    public void removeFromMatThread(@NonNull Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // Removes pending posts of this same Runnable object, delayed ones included; a task that
        // is already running or that ran inline is not affected.
        matMainHandler.removeCallbacks(runnable);
    }

    public void runOnWorkThread(@NonNull Runnable runnable) {
        if (android.os.Looper.myLooper() == matWorkHandler.getLooper()) {
            try {
                runnable.run();
            } catch (Exception e) {
                CrashUtil.getSingleton().reportSDKException(e, "runOnWorkThread");
            }
        } else {
            matWorkHandler.post(runnable);
        }
    }

    public void runOnWorkThread(@NonNull Runnable runnable, long delayTime) {
        if (runnable == null) {
            return;
        }
        matWorkHandler.postDelayed(runnable, delayTime);
    }

    public void removeFromWorkThread(@NonNull Runnable runnable) {
        if (runnable == null) {
            return;
        }
        matWorkHandler.removeCallbacks(runnable);
    }

    public void runOnUiThread(@NonNull Runnable runnable) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            try {
                runnable.run();
            } catch (Exception e) {
                CrashUtil.getSingleton().reportSDKException(e, "runOnUiThread");
            }
        } else {
            uiHandler.post(runnable);
        }
    }

    public void runOnUiThread(@NonNull Runnable runnable, long delayTime) {
        if (runnable == null) {
            return;
        }
        uiHandler.postDelayed(runnable, delayTime);
    }

    public void removeFromUIThread(@NonNull Runnable runnable) {
        if (runnable == null) {
            return;
        }
        uiHandler.removeCallbacks(runnable);
    }
}
