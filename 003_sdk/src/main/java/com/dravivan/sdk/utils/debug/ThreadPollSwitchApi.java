/*
 * Lets a debug broadcast resize one of three MatExecutor thread pools while the app runs.
 * registerReceiver registers one static receiver, normally on the application context, and a
 * volatile flag turns repeat calls into no-ops until unRegisterReceiver clears it. onReceive reads
 * core and queue counts from the extras and picks the ad-request, IO or tracker pool by the intent
 * action.
 */
package com.dravivan.sdk.utils.debug;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.async.MatExecutor;
import com.dravivan.sdk.utils.log.DeveloperLog;

import java.util.Objects;

public class ThreadPollSwitchApi {
    private static final String ACTION_AD_REQ = "com.dravivan.sdk.threadpoll.adreq";
    private static final String ACTION_REQ = "com.dravivan.sdk.threadpoll.req";
    private static final String ACTION_TRACK = "com.dravivan.sdk.threadpoll.track";
    private static final String SWITCH_CORE_C = "core_c";
    private static final String SWITCH_QUEUE_C = "queue_c";

    private static volatile boolean hasRegister = false;

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static void registerReceiver(Context context) {
        if (hasRegister) {
            // 已经注册就无需重复注册了。
            return;
        }

        // With no usable context, nothing is registered and hasRegister stays false, so a later
        // call can still register.
        if (context == null) {
            context = ApplicationUtil.getInstance().getApplicationContext();
        }
        if(context == null){
            return;
        }

        // The application context is used so the receiver outlives the Activity that passed it in.
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }
        hasRegister = true;
        DeveloperLog.LogD("DestroySwitchApi >> registerReceiver");
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_AD_REQ);
            intentFilter.addAction(ACTION_REQ);
            intentFilter.addAction(ACTION_TRACK);
            // Only senders holding DUMP get through: the shell (adb) does, other apps do not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(debugBroadcastReceiver, intentFilter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(debugBroadcastReceiver, intentFilter, Manifest.permission.DUMP, null);
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * If the receiver is not registered on this context, the exception is caught and printed and
     * hasRegister keeps its value.
     */
    public static void unRegisterReceiver(Context context) {
        try {
            context.unregisterReceiver(debugBroadcastReceiver);
            hasRegister = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final BroadcastReceiver debugBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra reads as 0, which the check below rejects, so both extras must be
            // positive.
            int coreC = intent.getIntExtra(SWITCH_CORE_C, 0);
            int queueC= intent.getIntExtra(SWITCH_QUEUE_C, 0);

            DeveloperLog.LogD("ThreadPollSwitchApi", "coreC:" + coreC + ", queueC:"+ queueC);

            if(coreC <= 0 || queueC <= 0){
                 return;
            }

            // For example, core_c=4 and queue_c=64 on ACTION_REQ rebuild the IO pool with 4 core
            // threads, at most 4 threads and a queue size of 64.
            if (Objects.equals(intent.getAction(), ACTION_AD_REQ)) {
                MatExecutor.initCoreReqExecutor(coreC, coreC, queueC);
            } else if(Objects.equals(intent.getAction(), ACTION_REQ)){
                MatExecutor.initIOExecutor(coreC, coreC, queueC);
            } else if(Objects.equals(intent.getAction(), ACTION_TRACK)){
                MatExecutor.initTrackerExecutor(coreC, coreC, queueC);
            }
        }
    };
}
