/*
 * Helpers shared by the loaders. They turn SDK errors or plain messages into AdMob AdError objects
 * in one fixed domain, copy mediation extras from a Bundle into a map, and build the JSON
 * description string sent with each adapter event report.
 */
package com.dravivan.sdk.mediation.admob;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.dravivan.sdk.ad.utils.error.Error;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdmobUtils {
    public static final String ERROR_DOMAIN = "com.dravivan.sdk.adapter.admob";

    public static AdError createAdError(Error error) {
        // A null error becomes code 0 with an empty message instead of failing.
        int errorCode = 0;
        String errorMsg = "";
        if (error != null) {
            errorCode = error.getCode();
            errorMsg = error.getMessage();
        }
        return new AdError(errorCode, errorMsg, ERROR_DOMAIN);
    }

    public static AdError createAdError(String errorMsg) {
        int errorCode = 0;
        return new AdError(errorCode, errorMsg, ERROR_DOMAIN);
    }

    /**
     * Copies each key; a null bundle gives an empty map, and an exception partway returns whatever
     * was copied so far.
     */
    public static Map<String, Object> readFromLocalExtra(Bundle extraBundle) {
        Map<String, Object> localExtra = new HashMap<>();
        try {
            if (extraBundle != null) {
                for (String key : extraBundle.keySet()) {
                    Object value = extraBundle.get(key);
                    localExtra.put(key, value);
                }
            }
        } catch (Exception e) {
        }
        return localExtra;
    }

    public static String getAdTypeDes(int adFormat, String placementId) {
        return getAdTypeDes(adFormat, placementId, null);
    }

    /**
     * For example, getAdTypeDes(1, "p1", "") gives an object with placementId "p1", adType 1 and
     * source "admob". A null or empty msg adds no msg key, and a JSON error returns an empty
     * string.
     */
    public static String getAdTypeDes(int adFormat, String placementId, String msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("placementId", placementId);
            jsonObject.put("adType", adFormat);
            jsonObject.put("source", AdmobAdapter.ADAPTER_PLAT);
            if (!TextUtils.isEmpty(msg)) {
                jsonObject.put("msg", msg);
            }
            return jsonObject.toString();
        } catch (Exception e) {
            return "";
        }
    }

}
