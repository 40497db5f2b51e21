/*
 * Registers one broadcast receiver per process, on the application context, for three debug
 * actions. The receiver copies the "enable" extra into the matching switch of DravivanDebugUtils,
 * and for logging also into DeveloperLog.
 */
package com.dravivan.sdk.utils.debug;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * Listens for the debug broadcasts that flip the switches of {@link DravivanDebugUtils}, e.g.
 * {@code adb shell am broadcast -a com.dravivan.sdk.debug.log --ez enable true}. Each action reads
 * the boolean extra "enable"; a broadcast without it changes nothing.
 */
public class DebugSwitchApi {
    private static final String ACTION_LOG = "com.dravivan.sdk.debug.log";
    private static final String ACTION_TEST_ENV = "com.dravivan.sdk.debug.test";
    private static final String ACTION_PRELOAD = "com.dravivan.sdk.debug.preload";
    private static final String EXTRA_ENABLE = "enable";

    /**
     * Volatile for the unlocked fast check; the synchronized block re-checks it so two racing
     * calls register only once.
     */
    private static volatile boolean hasRegister = false;

    /**
     * Registers once per process on the application context. A null context falls back to the
     * application; without one nothing is registered and a later call may try again.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static void registerReceiver(Context context) {
        if (hasRegister) {
            return;
        }
        if (context == null) {
            context = ApplicationUtil.getInstance().getApplicationContext();
        }
        if (context == null) {
            return;
        }
        // The application context keeps the receiver from being tied to an activity's lifetime.
        context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (DebugSwitchApi.class) {
            if (hasRegister) {
                return;
            }
            // The flag is set before registering, so if registration throws, later calls still
            // return early and do not retry.
            hasRegister = true;
        }
        DeveloperLog.LogD("DebugSwitchApi >> registerReceiver");
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_LOG);
            intentFilter.addAction(ACTION_TEST_ENV);
            intentFilter.addAction(ACTION_PRELOAD);
            // Only senders holding DUMP get through: the shell (adb) does, other apps do not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 and later take an export flag; RECEIVER_EXPORTED lets broadcasts from
                // outside the app, such as the shell's, reach the receiver.
                context.registerReceiver(debugBroadcastReceiver, intentFilter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(debugBroadcastReceiver, intentFilter, Manifest.permission.DUMP, null);
            }
        } catch (Throwable throwable) {
            DeveloperLog.LogD("DebugSwitchApi registerReceiver failed: " + throwable);
        }
    }

    /**
     * Static, so the same instance serves the whole process.
     */
    private static final BroadcastReceiver debugBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Requiring the extra keeps a bare broadcast from reading as false and switching
            // something off.
            if (intent == null || intent.getAction() == null || !intent.hasExtra(EXTRA_ENABLE)) {
                return;
            }
            // The false default applies only when the extra is present but not a boolean.
            boolean enable = intent.getBooleanExtra(EXTRA_ENABLE, false);
            DeveloperLog.LogD("DebugSwitchApi", "action:" + intent.getAction() + ", enable:" + enable);
            switch (intent.getAction()) {
                case ACTION_LOG:
                    // The flag and DeveloperLog are set together so the log follows the switch
                    // right away.
                    DravivanDebugUtils.debugMode = enable;
                    DeveloperLog.enableDebug(enable);
                    break;
                case ACTION_TEST_ENV:
                    DravivanDebugUtils.testEnv = enable;
                    break;
                case ACTION_PRELOAD:
                    DravivanDebugUtils.setPreloadResource(enable);
                    break;
                default:
                    break;
            }
        }
    };
}
