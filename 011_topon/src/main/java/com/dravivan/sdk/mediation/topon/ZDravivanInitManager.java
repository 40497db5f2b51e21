/*
 * Runs DravivanAds initialization for the TopOn adapter with the app key from
 * SdkUtil.retrieveAppKeyFromMetadata and a "mediation" tag in the local extras. The singleton
 * instance is created lazily, and the success flag is a static AtomicBoolean. After the first
 * success, init answers onSuccess at once. A failure clears the flag, so the next call starts
 * over. Callers run their bid or load only from callback.onSuccess.
 */
package com.dravivan.sdk.mediation.topon;

import android.content.Context;

import com.dravivan.sdk.InitConfiguration;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.utils.SdkUtil;
import com.dravivan.sdk.utils.log.AdLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZDravivanInitManager {
    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, and class
     * initialization makes that thread-safe without locks.
     */
    static private class InnerHolder {
        static public final ZDravivanInitManager instance = new ZDravivanInitManager();
    }

    static public ZDravivanInitManager getInstance() {
        return InnerHolder.instance;
    }

    /**
     * Static and atomic. It is set only when DravivanAds.init reports success.
     */
    private final static AtomicBoolean initialized = new AtomicBoolean();

    private ZDravivanInitManager() {
    }

    /**
     * callback is called on every path without a null check, so it must not be null.
     */
    public void init(Context context, boolean enableLog, InitCallback callback) {
        AdLog.getSingleton().LogD("[TopOnAdapter] " + "initialized, initialized = " + initialized.get());
        // The check and the init are separate steps. Every call made before the first success
        // starts its own DravivanAds.init and receives its own callback.
        if (!initialized.get()) {
            String appKey = SdkUtil.retrieveAppKeyFromMetadata(context);
            AdLog.getSingleton().LogD("[TopOnAdapter] " + "initialize, appKey = " + appKey);
            Map<String, Object> localParams = new HashMap<>();
            // The same "mediation" entry the adapters put into their load extras.
            localParams.put("mediation", TopOnConstant.ADAPTER_PLAT);

            final InitConfiguration config = new InitConfiguration.Builder().appKey(appKey).logEnable(enableLog).localExtra(localParams).build();
            DravivanAds.init(config, new InitCallback() {
                @Override
                public void onSuccess() {
                    initialized.set(true);
                    AdLog.getSingleton().LogD("[TopOnAdapter] " + "initialize, onSuccess");
                    // Reports the init event with the app key and an empty message on success. The
                    // error branch reports its own event with result's text, or empty when result
                    // is null.
                    AdsUtil.reportInitEventWithAdapter(203, TopOnConstant.ADAPTER_PLAT, appKey, "");
                    callback.onSuccess();
                }

                @Override
                public void onError(com.dravivan.sdk.utils.error.InternalError result) {
                    initialized.set(false);
                    AdLog.getSingleton().LogD("[TopOnAdapter] " + "initialize, result = " + result);
                    String msg = "";
                    if (result != null) {
                        msg = result.toString();
                    }
                    AdsUtil.reportInitEventWithAdapter(204, TopOnConstant.ADAPTER_PLAT, appKey, msg);
                    callback.onError(result);
                }
            });
        } else {
            AdLog.getSingleton().LogD("[TopOnAdapter] " + "initialized, callback success");
            callback.onSuccess();
        }
    }
}
