/*
 * Serializes an ad's placement id, ad type and adapter source, plus an optional message, into a
 * JSON string, falling back to an empty string on failure.
 */
package com.dravivan.sdk.mediation.topon;

import android.text.TextUtils;

import org.json.JSONObject;

public class Utils {

    public static String getAdTypeDes(int adType, String unitId){
        // A null message means the JSON has no "msg" key.
        return getAdTypeDes(adType, unitId, null);
    }

    public static String getAdTypeDes(int adType, String unitId, String msg){
        try {
            JSONObject jsonObject =new JSONObject();
            jsonObject.put("placementId", unitId);
            jsonObject.put("adType", adType);
            jsonObject.put("source", TopOnConstant.ADAPTER_PLAT);
            // Both null and "" skip the key.
            if(!TextUtils.isEmpty(msg)){
                jsonObject.put("msg", msg);
            }
            return jsonObject.toString();

        } catch (Exception e) {
            // Callers get "" instead of an exception.
            return "";
        }
    }
}
