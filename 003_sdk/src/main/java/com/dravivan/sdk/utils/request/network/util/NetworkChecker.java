/*
 * Reads connectivity and telephony state through ConnectivityManager and TelephonyManager and
 * turns it into a ConnectType label or an operator string. queryConnectType is the one place that
 * reads the connection kind. registerReceiver stores its first result in static fields, and the
 * broadcast receiver refreshes that value on each change. getConnectType returns the stored value
 * only when asked for the same application context the receiver was registered on, and otherwise
 * queries live. Every reader catches Throwable and falls back to a neutral answer (true, UNKNOWN
 * or an empty string), so callers never see an exception from the system services.
 */
package com.dravivan.sdk.utils.request.network.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * Network state of the device: whether it is online, the kind of connection and the mobile
 * operator. Once {@link #registerReceiver(Activity)} has run, connectivity broadcasts keep the
 * connection kind cached, so frequent callers (event logs) do not ask the system each time.
 */
public final class NetworkChecker {

    /**
     * Kind of the active connection, with the label the SDK's logs report.
     */
    public enum ConnectType {
        NONE("none"),
        WIFI("wifi"),
        ETHERNET("ethernet"),
        MOBILE_2G("2g"),
        MOBILE_3G("3g"),
        MOBILE_4G("4g"),
        MOBILE_5G("5g"),
        /**
         * MOBILE is a mobile connection whose subtype the generation table does not map; UNKNOWN
         * is a connection kind other than Wi-Fi, Ethernet or mobile, or a state that could not be
         * read.
         */
        MOBILE("mobile"),
        UNKNOWN("unknown");

        private final String mLabel;

        ConnectType(String label) {
            this.mLabel = label;
        }

        public String getLabel() {
            return mLabel;
        }
    }

    /**
     * The application the receiver is registered on; the cache holds for that application only.
     */
    private static volatile Context sRegisteredContext;
    /**
     * Last connection kind read on sRegisteredContext, and null until a registration succeeds. It
     * is volatile, like sRegisteredContext, because broadcasts write it on the main thread while
     * any thread may read it in getConnectType.
     */
    private static volatile ConnectType sCachedType;

    /**
     * A single static receiver, so the same object is registered however many times
     * registerReceiver succeeds. Each broadcast queries the system again instead of reading the
     * intent extras, so the cached value is whatever connection is active when the broadcast is
     * handled.
     */
    private static final BroadcastReceiver CONNECTIVITY_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectType type = queryConnectType(context);
            sCachedType = type;
            DeveloperLog.LogD("NetworkChecker", "connectivity changed, type = " + type.getLabel());
        }
    };

    private NetworkChecker() {
    }

    /**
     * Starts listening to connectivity changes on the application context, once per application.
     * A null activity falls back to the application.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static synchronized void registerReceiver(Activity activity) {
        // Always the application context, so the registration does not hold an activity and
        // matches the comparison in getConnectType.
        Context context = activity != null ? activity.getApplicationContext()
                : ApplicationUtil.getInstance().getApplicationContext();
        // The same application is already registered, so it is skipped rather than given the
        // receiver twice.
        if (context == null || context == sRegisteredContext) {
            return;
        }
        try {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // From Android 13 (TIRAMISU) the flagged overload is used, and RECEIVER_NOT_EXPORTED
            // keeps other apps from sending this action to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(CONNECTIVITY_RECEIVER, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(CONNECTIVITY_RECEIVER, filter);
            }
            // Seeds the cache at once, because the receiver may not fire until the connection next
            // changes.
            sCachedType = queryConnectType(context);
            sRegisteredContext = context;
        } catch (Throwable e) {
            // sRegisteredContext is written only after a successful registration, so a failure
            // leaves the cache unused and a later call tries again.
            DeveloperLog.LogD("NetworkChecker registerReceiver failed: " + e);
        }
    }

    /**
     * Whether the device has a connected network. When the state cannot be read (no context, no
     * permission) the answer is true, so requests are tried rather than refused.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return true;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return true;
            }
            // A non-null legacy NetworkInfo settles the answer on its own.
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                return info.isConnected();
            }
            // No legacy info: ask the active network's capabilities.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
                // NET_CAPABILITY_INTERNET only says the network claims internet access, not that
                // access has been validated.
                return capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
            // Below API 23, with no active network info, the device counts as offline.
            return false;
        } catch (Throwable e) {
            DeveloperLog.LogD("NetworkChecker isNetworkAvailable failed: " + e);
            return true;
        }
    }

    /**
     * The kind of the active connection; {@link ConnectType#NONE} when offline and
     * {@link ConnectType#UNKNOWN} when it cannot be read.
     */
    public static ConnectType getConnectType(Context context) {
        // Both statics are read once into locals, so the null checks and the returned value use
        // the same reads even if a broadcast writes meanwhile.
        ConnectType cached = sCachedType;
        Context registered = sRegisteredContext;
        // Falls through to a live query if registerReceiver has not yet succeeded, or if the
        // caller's application context differs from the registered one.
        if (cached != null && registered != null && context != null
                && context.getApplicationContext() == registered) {
            return cached;
        }
        return queryConnectType(context);
    }

    /**
     * MCC and MNC of the registered mobile network, e.g. "46001", or "" when there is none.
     */
    public static String getNetworkOperator(Context context) {
        if (context == null) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            String operator = tm.getNetworkOperator();
            // A null is turned into an empty string, so callers can concatenate the result without
            // a check.
            return operator == null ? "" : operator;
        } catch (Throwable e) {
            return "";
        }
    }

    private static ConnectType queryConnectType(Context context) {
        if (context == null) {
            return ConnectType.UNKNOWN;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service counts as unknown rather than offline, whereas isNetworkAvailable
            // answers true in the same case.
            if (cm == null) {
                return ConnectType.UNKNOWN;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Both no active network and a network that is present but not connected count as
            // NONE.
            if (info == null || !info.isConnected()) {
                return ConnectType.NONE;
            }
            // Uses the legacy TYPE_* values; any other type, such as Bluetooth or VPN, maps to
            // UNKNOWN.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return ConnectType.WIFI;
                case ConnectivityManager.TYPE_ETHERNET:
                    return ConnectType.ETHERNET;
                case ConnectivityManager.TYPE_MOBILE:
                    // The NetworkInfo subtype is a TelephonyManager NETWORK_TYPE_* value, which
                    // mobileType maps to a generation.
                    return mobileType(context, info.getSubtype());
                default:
                    return ConnectType.UNKNOWN;
            }
        } catch (Throwable e) {
            return ConnectType.UNKNOWN;
        }
    }

    /**
     * Generation of a mobile connection from its network subtype, asking the telephony service
     * when the subtype is not given.
     */
    @SuppressLint("MissingPermission")
    private static ConnectType mobileType(Context context, int subtype) {
        int type = subtype;
        // getDataNetworkType exists from API 24 (N); if it throws, the type stays
        // NETWORK_TYPE_UNKNOWN.
        if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    type = tm.getDataNetworkType();
                }
            } catch (Throwable ignored) {
                // Reading the data network type needs READ_PHONE_STATE.
            }
        }
        // For example, NETWORK_TYPE_LTE returns MOBILE_4G and NETWORK_TYPE_HSPAP returns
        // MOBILE_3G. A type that is still unknown, or one absent from this table, returns MOBILE.
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return ConnectType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return ConnectType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return ConnectType.MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return ConnectType.MOBILE_5G;
            default:
                return ConnectType.MOBILE;
        }
    }
}
