/*
 * Gathers device and app facts for requests and events. initDeviceId runs once on the SDK work
 * thread to create the stored device id and first-launch time and to clear GAID, and then runs the
 * caller's callback. The user agent is cached in memory and in preferences: getUserAgentStr may
 * ask the WebView, while getUa only reads what is already known. The other getters read
 * PackageManager, ActivityManager, TelephonyManager and the default time zone, and return 0 or ""
 * instead of throwing when a context or service is missing.
 */
package com.dravivan.sdk.utils.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.prefs.Preference;

import java.util.TimeZone;
import java.util.UUID;

/**
 * Device and app facts the SDK sends with requests and events. Google Play services are not
 * used: the device id is generated locally, once per app install, and kept in
 * {@link Preference#APP_SET_ID}; there is no advertising id.
 */
public final class DeviceUtil {

    /**
     * Memo shared by getUserAgentStr and getUa; volatile because callers may be on any thread.
     */
    private static volatile String sUserAgent;

    private DeviceUtil() {
    }

    /**
     * Makes sure the device id exists, generating and storing it on first use, then runs
     * {@code callback} on the SDK work thread. The advertising id stays empty. The callback runs
     * even when the id cannot be stored (it then lives in memory only).
     */
    public static void initDeviceId(Context context, Runnable callback) {
        MatThreadUtil.getInstance().runOnWorkThread(() -> {
            try {
                String id = Preference.APP_SET_ID.getValue();
                // Only an empty id is replaced, so once stored the id stays the same for the life
                // of the install.
                if (TextUtils.isEmpty(id)) {
                    id = UUID.randomUUID().toString();
                    Preference.APP_SET_ID.setValue(id);
                    DeveloperLog.LogD("DeviceUtil generated device id " + id);
                }
                // Set only while 0 or less, so the first run's time is kept; getFlt reads it.
                if (Preference.FIRST_LAUNCH_TIME.getValue() <= 0L) {
                    Preference.FIRST_LAUNCH_TIME.setValue(System.currentTimeMillis());
                }
                // A stored GAID is cleared.
                if (!TextUtils.isEmpty(Preference.GAID.getValue())) {
                    Preference.GAID.resetValue();
                }
            } catch (Throwable e) {
                // A failed preference step is reported, and the callback below still runs.
                CrashUtil.getSingleton().reportSDKException(e, "initDeviceId");
            }
            if (callback != null) {
                callback.run();
            }
        });
    }

    /**
     * Reads the WebView user agent through {@code activity} (or the application when null) and
     * keeps it in memory and in preferences. Does nothing when it is already known.
     */
    public static void obtainUserAgentStr(Activity activity) {
        // An activity is used when given, otherwise the application context.
        Context context = activity != null ? activity : ApplicationUtil.getInstance().getApplicationContext();
        getUserAgentStr(context);
    }

    /**
     * The WebView user agent: from memory, else from preferences, else read through
     * {@code context} and stored. Falls back to the JVM's "http.agent" when the WebView cannot be
     * asked; that fallback is not stored, so a later call asks again.
     */
    public static String getUserAgentStr(Context context) {
        String ua = sUserAgent;
        if (!TextUtils.isEmpty(ua)) {
            return ua;
        }
        ua = Preference.USER_AGENT.getValue();
        if (!TextUtils.isEmpty(ua)) {
            sUserAgent = ua;
            return ua;
        }
        if (context != null) {
            try {
                // getDefaultUserAgent can throw, for example when no WebView is available; that
                // case falls through to the JVM fallback.
                ua = WebSettings.getDefaultUserAgent(context);
            } catch (Throwable e) {
                DeveloperLog.LogD("DeviceUtil getDefaultUserAgent failed: " + e);
                ua = null;
            }
            if (!TextUtils.isEmpty(ua)) {
                sUserAgent = ua;
                Preference.USER_AGENT.setValue(ua);
                return ua;
            }
        }
        // Not stored, so the next call tries the WebView again.
        ua = System.getProperty("http.agent");
        return ua == null ? "" : ua;
    }

    /**
     * The user agent already known, without asking the WebView; "" when none is.
     */
    public static String getUa() {
        // Never calls the WebView, so it is cheap on any thread.
        String ua = sUserAgent;
        if (TextUtils.isEmpty(ua)) {
            ua = Preference.USER_AGENT.getValue();
        }
        if (TextUtils.isEmpty(ua)) {
            ua = System.getProperty("http.agent");
        }
        return ua == null ? "" : ua;
    }

    /**
     * A new random id of 32 hex digits.
     */
    public static String generateUid() {
        // A UUID's 36 characters minus its 4 hyphens leaves 32.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Epoch milliseconds when the app was first installed; 0 when unknown.
     */
    public static long getFit() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0L : info.firstInstallTime;
    }

    /**
     * Epoch milliseconds when the SDK first ran in this app install; 0 before that is known.
     */
    public static long getFlt() {
        return Preference.FIRST_LAUNCH_TIME.getValue();
    }

    /**
     * Memory available to apps right now, in MB; 0 when unknown.
     */
    public static long getFm() {
        ActivityManager.MemoryInfo info = getMemoryInfo(ApplicationUtil.getInstance().getApplicationContext());
        // availMem is in bytes: 2147483648 bytes gives 2048 MB.
        return info == null ? 0L : info.availMem / (1024L * 1024L);
    }

    /**
     * Total memory of the device, in MB; 0 when unknown.
     */
    public static int getTotalMemory(Context context) {
        ActivityManager.MemoryInfo info = getMemoryInfo(context);
        // Total memory in bytes, divided to MB and narrowed to int.
        return info == null ? 0 : (int) (info.totalMem / (1024L * 1024L));
    }

    /**
     * The default time zone id, e.g. "Asia/Shanghai".
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Offset of the default time zone from UTC right now, in hours, daylight saving included
     * (e.g. 8.0, -4.0, 5.5).
     */
    public static double getTimeZoneOffset_v2() {
        int offsetMillis = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // getOffset includes daylight saving at this instant: 19800000 ms gives 5.5.
        return offsetMillis / 3600000d;
    }

    /**
     * The app's version name; "" when unknown.
     */
    public static String getAppVersion() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Name of the mobile network operator; "" without SIM, telephony or context.
     */
    public static String getCarrier(Context context) {
        if (context == null) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            // A null name becomes "".
            String name = tm.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Throwable e) {
            DeveloperLog.LogD("DeviceUtil getCarrier failed: " + e);
            return "";
        }
    }

    private static PackageInfo getPackageInfo() {
        Context context = ApplicationUtil.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            DeveloperLog.LogD("DeviceUtil getPackageInfo failed: " + e);
            return null;
        }
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return null;
            }
            // getMemoryInfo fills the object passed in.
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            return info;
        } catch (Throwable e) {
            DeveloperLog.LogD("DeviceUtil getMemoryInfo failed: " + e);
            return null;
        }
    }
}
