/*
 * Builds the JSON payload for one interaction-analytics event. produceLog wraps a single event
 * from produceEvent in a data array, then adds device-level automatic data, the token as app id
 * and a flush timestamp. produceEvent fills in the event metadata, then layers its properties in a
 * fixed order: common super properties, then the caller's properties, then SDK parameters. Because
 * mergeJSONObject overwrites existing keys, later layers win. Every builder catches and logs its
 * own exceptions, so callers always get a JSONObject back, possibly with only some keys filled.
 */
package com.dravivan.sdk.utils.log;

import android.content.Context;
import android.os.Build;

import com.dravivan.sdk.core.DravivanManager;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.DensityUtil;
import com.dravivan.sdk.utils.SdkUtil;
import com.dravivan.sdk.utils.TimeUtils;
import com.dravivan.sdk.utils.device.DeviceUtil;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.utils.request.network.util.NetworkChecker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 交互分析日志帮助类
 */
public class InteractLogHelper {

    /**
     * 组装交互分析日志json
     *
     * @param token                    上报token
     * @param event                    行为类型
     * @param eventName                自定义事件名称
     * @param c_easytracking_properties 自定义事件属性
     */
    public static JSONObject produceLog(String token, String event, String eventName, JSONObject c_easytracking_properties) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // The data array always holds exactly one event, and produceEvent never throws. A
            // failure inside it still yields a possibly partial object here.
            jsonArray.put(produceEvent(event, eventName, c_easytracking_properties));
            jsonObject.put("data", jsonArray);
            jsonObject.put("automaticData", getAutomaticData());
            jsonObject.put("#app_id", token);
            // The flush time is read separately from the event's #timestamp, so the two values are
            // taken at different moments.
            jsonObject.put("#flush_time", TimeUtils.getTime());
        } catch (Exception e) {
            DeveloperLog.LogD("produceLog, e = " + e);
        }
        return jsonObject;
    }

    private static JSONObject produceEvent(String event, String eventName, JSONObject c_easytracking_properties) {
        JSONObject eventObject = new JSONObject();
        try {
            eventObject.put("#type", event);
            // One time value feeds both #timestamp and the formatted #time, so the two always
            // describe the same instant.
            long time = TimeUtils.getTime();
            eventObject.put("#timestamp", time);
            String timeFormat = formatTimeStamp(time);
            // formatTimeStamp returns null on failure, and #time is then left out rather than
            // stored as null.
            if (timeFormat != null) {
                eventObject.put("#time", timeFormat);
            }
            // The advertising ID is added only when GDPR consent is recorded; otherwise the event
            // has no #gaid key at all.
            if (DravivanManager.getInstance().isGDPRConsent()) {
                eventObject.put("#gaid", Preference.GAID.getValue());
            }
            eventObject.put("#uuid", DeviceUtil.generateUid());
            eventObject.put("#event_name", eventName);
            JSONObject propertyObject = new JSONObject();
            // 公共属性放在properties属性内
            mergeJSONObject(propertyObject, getSuperProperties());
            // If the caller passes null, calling keys() on it throws inside mergeJSONObject, which
            // logs the error. The event then simply lacks caller properties.
            mergeJSONObject(propertyObject, c_easytracking_properties);
            addCustomEventParams(propertyObject);
            eventObject.put("properties", propertyObject);
        } catch (Exception e) {
            DeveloperLog.LogD("produceEvent, e = " + e);
        }
        return eventObject;
    }

    /**
     * 添加自定义公共属性
     * @param propertyObject 入参
     */
    private static void addCustomEventParams(JSONObject propertyObject) {
        // Values go straight into the given object, so a failure on any put skips the remaining
        // ones but keeps the keys already written.
        try {
            propertyObject.put("fit", DeviceUtil.getFit());
            propertyObject.put("tz", DeviceUtil.getTimeZone());
            propertyObject.put("flt", DeviceUtil.getFlt());
            propertyObject.put("syncTs", TimeUtils.isSyncTime());
            Context context = ApplicationUtil.getInstance().getApplicationContext();
            // Without an application context, bundle becomes an empty string and sha1 is left out,
            // since getSHA1 is only called with a non-null context.
            propertyObject.put("bundle", context != null ? context.getPackageName() : "");
            propertyObject.put("carrier", NetworkChecker.getNetworkOperator(context));
            propertyObject.put("fm", DeviceUtil.getFm());
            if (context != null)
                propertyObject.put("sha1", SdkUtil.getSHA1(context));
            propertyObject.put("ua", DeviceUtil.getUa());
            propertyObject.put("sdkv", "1.8.6.2");
            Configurations configurations = Preference.CONFIGURATION.getValue();
            // The test flag is set only when a stored configuration exists and its test value is
            // exactly 1; any other value adds nothing.
            if (configurations != null && configurations.getTest() == 1)
                propertyObject.put("test", 1);
        } catch (Exception e) {
            DeveloperLog.LogD("addCustomEventParams, e = " + e);
        }
    }


    /**
     * 获取公共属性
     */
    private static JSONObject getSuperProperties() {
        JSONObject newJsonObject = new JSONObject();
        try {
            // Any exception here ends the method early and returns the object with only the keys
            // put so far.
            String networkType = NetworkChecker.getConnectType(ApplicationUtil.getInstance().getApplicationContext()).getLabel();
            newJsonObject.put("#network_type", networkType);
            newJsonObject.put("#app_version", DeviceUtil.getAppVersion());
            newJsonObject.put("#zone_offset", DeviceUtil.getTimeZoneOffset_v2());
        } catch (Exception e) {
            DeveloperLog.LogD("getSuperProperties, e = " + e);
        }
        return newJsonObject;
    }

    /**
     * 获取自动属性
     */
    private static JSONObject getAutomaticData() {
        JSONObject newJsonObject = new JSONObject();
        try {
            Context context = ApplicationUtil.getInstance().getApplicationContext();
            // With no application context the automatic data is an empty object, so the envelope
            // still has the key but no device fields.
            if (context == null) {
                return newJsonObject;
            }
            newJsonObject.put("#lib_version", "1.8.6.2.dravivan");
            newJsonObject.put("#carrier", DeviceUtil.getCarrier(context));
            newJsonObject.put("#lib", "Android");
            newJsonObject.put("#os", "Android");
            newJsonObject.put("#device_id", Preference.APP_SET_ID.getValue());
            newJsonObject.put("#screen_height", DensityUtil.getPhoneHeight(context));
            newJsonObject.put("#screen_width", DensityUtil.getPhoneWidth(context));
            newJsonObject.put("#screen_width", DensityUtil.getPhoneWidth(context));
            newJsonObject.put("#manufacturer", Build.MANUFACTURER);
            newJsonObject.put("brand", Build.BRAND);
            newJsonObject.put("build", Build.DISPLAY);
            newJsonObject.put("#device_model", Build.MODEL);
            // getLanguage gives only the language code of the default locale, for example "en",
            // without the region.
            newJsonObject.put("#system_language", Locale.getDefault().getLanguage());
            newJsonObject.put("#os_version", android.os.Build.VERSION.RELEASE);
        } catch (Exception e) {
            DeveloperLog.LogD("getAutomaticData, e = " + e);
        }
        return newJsonObject;
    }

    /**
     * 把destJsonObject的内容全部拷贝到originJsonObject内，如果有相同的Key会被覆盖。
     *
     * @param originJsonObject 需要合并的源数据
     * @param destJsonObject   增加的目标数据
     */
    private static void mergeJSONObject(JSONObject originJsonObject, JSONObject destJsonObject) {
        try {
            // Each key of the source is written into the target, replacing any value the target
            // already has under that key.
            Iterator<String> iterator = destJsonObject.keys();
            // JSONArray 值逐项复制到新数组
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = destJsonObject.get(key);
                // Arrays are rebuilt element by element into a new JSONArray, so the target does
                // not share the array instance with the source. The elements themselves are still
                // the same objects.
                if (value instanceof JSONArray) {
                    JSONArray originJsonArray = new JSONArray();
                    JSONArray destJsonArray = (JSONArray) value;
                    int arrayLength = destJsonArray.length();
                    for (int i = 0; i < arrayLength; i++) {
                        Object mValue = destJsonArray.get(i);
                        originJsonArray.put(mValue);
                    }
                    originJsonObject.put(key, originJsonArray);
                } else {
                    originJsonObject.put(key, value);
                }
            }
        } catch (Exception e) {
            DeveloperLog.LogD("mergeJSONObject, e = " + e);
        }
    }

    private static String formatTimeStamp(long time) {
        try {
            // A fresh formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe. For example, 0 ms in a UTC zone formats as 1970-01-01 00:00:00.000.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                    Locale.CHINA);
            // Uses the device's default zone, so #time is local wall-clock time while #timestamp
            // stays in epoch milliseconds.
            sdf.setTimeZone(TimeZone.getDefault());
            return sdf.format(new Date(time));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
