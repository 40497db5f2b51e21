/*
 * Holds one icon of a video ad, read field by field from a JSON object with fallbacks, so a
 * missing key yields "" or 0, and written back to JSON under the same keys. VideoResp builds the
 * instances from its icons array, and the package-private constructor keeps creation inside the
 * bean package. Only the click and view trackers have getters. Every other field leaves the object
 * only through toJSON, which is why that static method reads the private fields directly.
 */
package com.dravivan.sdk.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A VAST industry icon of a video ad (for example an AdChoices mark): the image, where it sits
 * over the video, where a tap leads and the URLs fired on view and click. Parsed from one element
 * of the ad response's {@code video.icons} array.
 */
public class Icon {

    private final String mProgram;
    private final int mWidth;
    private final int mHeight;
    private final String mXPosition;
    private final String mYPosition;
    /**
     * Offset and duration are kept as the raw integers sent and pass unchanged through toJSON;
     * nothing here interprets their unit, and a missing key gives 0.
     */
    private final int mOffset;
    private final int mDuration;
    private final String mStaticResource;
    private final String mClickThrough;
    private final String[] mClickTracking;
    private final String mViewTracking;

    Icon(JSONObject json) {
        mProgram = json.optString("program", "");
        mWidth = json.optInt("width", 0);
        mHeight = json.optInt("height", 0);
        mXPosition = json.optString("x_position", "");
        mYPosition = json.optString("y_position", "");
        mOffset = json.optInt("offset", 0);
        mDuration = json.optInt("duration", 0);
        mStaticResource = json.optString("static_resource", "");
        mClickThrough = json.optString("click_through", "");
        List<String> clicks = AdBean.optStringList(json, "click_trackers");
        // The tracker list is copied into an array once here, so getClickTracking hands out this
        // same array on every call.
        mClickTracking = clicks.toArray(new String[0]);
        mViewTracking = json.optString("view_tracking", "");
    }

    /**
     * URLs fired when the icon is tapped; empty when there are none.
     */
    public String[] getClickTracking() {
        return mClickTracking;
    }

    /**
     * The URL fired once when the icon is shown; "" when there is none.
     */
    public String getViewTracking() {
        return mViewTracking;
    }

    /**
     * The icon as the video template page reads it (the "icon" entry of its init data), with the
     * same keys as the ad response. A null icon gives an empty object.
     */
    public static JSONObject toJSON(Icon icon) throws JSONException {
        JSONObject json = new JSONObject();
        if (icon == null) {
            return json;
        }
        json.put("program", icon.mProgram);
        json.put("width", icon.mWidth);
        json.put("height", icon.mHeight);
        json.put("x_position", icon.mXPosition);
        json.put("y_position", icon.mYPosition);
        json.put("offset", icon.mOffset);
        json.put("duration", icon.mDuration);
        json.put("static_resource", icon.mStaticResource);
        json.put("click_through", icon.mClickThrough);
        // The trackers go out as a JSON array in stored order, so an icon with no trackers still
        // writes an empty "click_trackers" array instead of leaving the key out.
        JSONArray clicks = new JSONArray();
        for (String url : icon.mClickTracking) {
            clicks.put(url);
        }
        json.put("click_trackers", clicks);
        json.put("view_tracking", icon.mViewTracking);
        return json;
    }

    @Override
    public String toString() {
        // Names only program, size and image; the click-through URL and the tracker URLs are left
        // out.
        return "Icon{program=" + mProgram + ", " + mWidth + "x" + mHeight + ", image=" + mStaticResource + "}";
    }
}
