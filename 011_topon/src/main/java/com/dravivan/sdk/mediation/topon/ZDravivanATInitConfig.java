/*
 * Starts SDK setup through ZDravivanInitManager as soon as TopOn builds this config. Both
 * callbacks are empty, so the result is seen only by later init calls, which skip setup after a
 * success.
 */
package com.dravivan.sdk.mediation.topon;

import android.content.Context;

import com.anythink.core.api.ATInitConfig;
import com.dravivan.sdk.core.InitCallback;

public class ZDravivanATInitConfig extends ATInitConfig {
    public ZDravivanATInitConfig(Context context, boolean enableLog) {
        ZDravivanInitManager.getInstance().init(context, enableLog, new InitCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(com.dravivan.sdk.utils.error.InternalError result) {
            }
        });
    }
}
