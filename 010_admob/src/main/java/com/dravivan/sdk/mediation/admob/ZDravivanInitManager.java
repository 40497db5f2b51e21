/*
 * Initializes the ZDravivan SDK for the adapter and reports the result to the caller's
 * InitCallback. init reads the app key from manifest meta-data, builds an InitConfiguration with
 * logging on and source=admob, and calls DravivanAds.init. The static flag becomes true only in
 * the success callback, so later init calls go straight to callback.onSuccess. A failure clears
 * the flag, so the next init call tries again, and calls made before the first success arrives
 * each start their own DravivanAds.init.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dravivan.sdk.InitConfiguration;
import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.utils.error.InternalError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Initializes the ZDravivan SDK for the adapter with the app key from the manifest meta-data.
 */
public class ZDravivanInitManager {

    private static final String TAG = "AdmobAdapter";

    /**
     * The holder class is loaded only on the first getInstance call, which creates the single
     * instance lazily under the JVM's class-init locking.
     */
    private static class InnerHolder {
        public static final ZDravivanInitManager instance = new ZDravivanInitManager();
    }

    public static ZDravivanInitManager getInstance() {
        return ZDravivanInitManager.InnerHolder.instance;
    }

    /**
     * Static and shared by all callers; it records only a completed success, not an init that is
     * still running.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean();

    private ZDravivanInitManager() {
    }

    public void init(Context context, final InitCallback callback) {
        if (!initialized.get()) {
            // A null key from the lookup below is still logged and passed to the builder
            // unchanged.
            String appKey = retrieveAppKeyFromMetadata(context);
            Log.d(TAG, "[AdmobAdapter] initialize, appKey = " + appKey);
            Map<String,Object> admobLocalExtra=new HashMap<>();
            admobLocalExtra.put("source","admob");
            InitConfiguration configuration = new InitConfiguration.Builder()
                    .appKey(appKey).logEnable(true).localExtra(admobLocalExtra)
                    .build();

            DravivanAds.init(configuration, new InitCallback() {
                @Override
                public void onSuccess() {
                    initialized.set(true);
                    Log.d(TAG, "[AdmobAdapter] initialize, onSuccess");
                    // callback must not be null; both branches call it without a check.
                    callback.onSuccess();
                }

                @Override
                public void onError(InternalError result) {
                    initialized.set(false);
                    Log.d(TAG, "[AdmobAdapter] initialize, error result = "+ result.getErrorMessage());
                    callback.onError(result);
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Returns the string "dravivan_app_key" from the application meta-data. Returns null when there
     * is no meta-data, the key is absent or not a string, or the package is not found.
     */
    private String retrieveAppKeyFromMetadata(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) return null;
            return ai.metaData.getString("dravivan_app_key");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

}
