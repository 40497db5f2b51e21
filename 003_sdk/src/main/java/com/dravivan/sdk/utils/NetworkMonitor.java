/*
 * Keeps a singleton's volatile flag telling whether a usable network exists, updated by
 * ConnectivityManager callbacks. startMonitoring lazily fetches the ConnectivityManager from the
 * application context and registers one callback for internet-capable networks. stopMonitoring
 * unregisters it, and isNetworkAvailable reads the flag from any thread. The flag starts true and
 * keeps its last value after monitoring stops.
 */
package com.dravivan.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.dravivan.sdk.utils.log.DeveloperLog;

public class NetworkMonitor {
    /**
     * Volatile because binder callback threads write it while callers on other threads read it.
     */
    private volatile boolean isNetworkAvailable = true;
    private ConnectivityManager connectivityManager;
    /**
     * Non-null only while a callback is registered; it guards against registering twice.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    private NetworkMonitor() {
    }

    /**
     * The holder class delays creating the instance until getInstance is first called, with
     * thread-safe initialization from the JVM.
     */
    private static final class InstanceHolder {
        static final NetworkMonitor instance = new NetworkMonitor();
    }

    public static NetworkMonitor getInstance() {
        return InstanceHolder.instance;
    }

    private void initConnectivityManager() {
        if (connectivityManager == null) {
            Context context = ApplicationUtil.getInstance().getApplicationContext();
            // Without a context the manager stays null and startMonitoring returns without
            // registering, so it can be retried later.
            if(context != null) {
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        }
    }

    /**
     * 注册连接状态监听
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startMonitoring() {
        initConnectivityManager();

        if(networkCallback != null || connectivityManager == null) {
            return;
        }

        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);

                isNetworkAvailable = true;
                DeveloperLog.LogD("network state available");
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);

                // Another network, e.g. cellular after wifi, may already be up.
                NetworkInfo active = connectivityManager.getActiveNetworkInfo();
                isNetworkAvailable = active != null && active.isConnected();
                DeveloperLog.LogD("network state lost");
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);

                // Needs both INTERNET and VALIDATED, so a network that is up but not yet validated
                // sets the flag false; with several matching networks, whichever callback runs
                // last decides the value.
                isNetworkAvailable = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                DeveloperLog.LogD("network state onCapabilitiesChanged=" + isNetworkAvailable);
            }
        };

        // Failures are ignored. networkCallback is cleared, so stopMonitoring does not unregister
        // it and a later startMonitoring registers again.
        try {
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        } catch (Exception e) {
            networkCallback = null;
        }
    }

    /**
     * 取消连接状态监听
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopMonitoring() {
        // Does nothing if monitoring never started or registration failed.
        if(connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    /**
     * 当前网络状态，是否可用
     */
    public boolean isNetworkAvailable() {
        // Reports true until a callback reports otherwise, including when monitoring was never
        // started.
        return isNetworkAvailable;
    }

}
