package com.dravivan.sdk.video.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * Helpers of the video views.
 */
public final class Utils {

    /**
     * No connection, or it cannot be read.
     */
    private static final int NETWORK_NONE = -1;

    private Utils() {
    }

    /**
     * The active connection as one of the {@link ConnectivityManager} TYPE_ constants
     * (TYPE_WIFI, TYPE_MOBILE, TYPE_ETHERNET, ...), or -1 without a connection. Needs the
     * ACCESS_NETWORK_STATE permission; without it the answer is -1.
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkType(Context context) {
        if (context == null) {
            return NETWORK_NONE;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return NETWORK_NONE;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
                if (caps != null) {
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return ConnectivityManager.TYPE_WIFI;
                    }
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return ConnectivityManager.TYPE_MOBILE;
                    }
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return ConnectivityManager.TYPE_ETHERNET;
                    }
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                        return ConnectivityManager.TYPE_BLUETOOTH;
                    }
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        return ConnectivityManager.TYPE_VPN;
                    }
                }
            }
            // Older systems, and newer ones whose capabilities did not say (test environments
            // among them), fall back to the network info.
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return NETWORK_NONE;
            }
            return info.getType();
        } catch (Exception e) {
            DeveloperLog.LogD("video Utils getNetworkType error: " + e);
            return NETWORK_NONE;
        }
    }
}
