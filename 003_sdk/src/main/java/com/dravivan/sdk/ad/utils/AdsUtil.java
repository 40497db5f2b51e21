/*
 * Builds each report's properties as a fresh JSONObject on the caller's thread and then hands them
 * off. BI events go straight to EventReportManager. Server events are timestamped and queued on
 * the work thread, where postServerEvent checks do-not-track and the event URL, wraps the
 * parameters in the common request body and posts it. Reports start from the caller's map through
 * toJsonObject, then add their own fields with put, which overwrites, or with putAdBean, which
 * only fills gaps. Numbered events get BI names through eventName. Failures are logged and
 * swallowed, so reporting never throws into ad code.
 */
package com.dravivan.sdk.ad.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.RenderProcessGoneDetail;

import com.dravivan.sdk.ad.utils.error.Error;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.bean.Bidresp;
import com.dravivan.sdk.core.AbstractAdsManager;
import com.dravivan.sdk.core.AdStateMachine;
import com.dravivan.sdk.core.DravivanAdNetworkManager;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.core.DravivanManager;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.IOUtil;
import com.dravivan.sdk.utils.TimeUtils;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.constant.CommonConstants;
import com.dravivan.sdk.utils.error.InternalError;
import com.dravivan.sdk.utils.event.Event;
import com.dravivan.sdk.utils.event.EventReportManager;
import com.dravivan.sdk.utils.helper.AdTimeHelper;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.utils.request.HeaderUtils;
import com.dravivan.sdk.utils.request.RequestBuilder;
import com.dravivan.sdk.utils.request.network.AdRequest;
import com.dravivan.sdk.utils.request.network.Request;
import com.dravivan.sdk.utils.request.network.Response;
import com.dravivan.sdk.utils.request.network.StringRequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * The SDK's report helpers. Two channels:
 * <ul>
 * <li><b>BI events</b>: a name and properties, queued on {@link EventReportManager}, which uploads
 * them to the configuration's BI URL. Every {@code call...}/{@code report...} method without
 * "ToServer" in its name goes here.</li>
 * <li><b>Server events</b>: a numeric event id and parameters, POSTed as JSON to the
 * configuration's event URL ({@link Preference#SERVER_EVENT_URL}): the {@code reportToServerEvent}
 * methods and the {@code ...ToServer} methods.</li>
 * </ul>
 * The caller's parameter map is read during the call, so a caller may change and reuse it right
 * after (several callers add "duration" for a second report). Values that are not JSON types are
 * sent as text (an enum as its name). Parameters the caller gives win over the fields these
 * methods add, except for the fields that are the point of a report (its duration, error, ...).
 */
public final class AdsUtil {

    /**
     * Log tag for every message from this class.
     */
    private static final String TAG = "AdsUtil";

    /**
     * The configuration's reportActive (set by init): 1 also sends the server events that are
     * marked active-only ({@link #reportToServerEvent(int, boolean, Map)} with true); 0 drops them.
     */
    public static volatile int sReportActive = 0;

    /** Server event: the ad is loaded and ready (the load-success callback). */
    static final int SERVER_EVENT_LOAD_SUCCESS = 105;
    /** Server event: the ad counted an impression. */
    static final int SERVER_EVENT_IMPRESSION = 108;
    /** Server event: a resource of the ad could not be downloaded (also sent by the manager). */
    static final int SERVER_EVENT_RESOURCE_FAILED = 213;
    /** Server event: the creative failed to render. */
    static final int SERVER_EVENT_RENDER_FAILED = 216;
    /** Server event: the WebView's render process went away. */
    static final int SERVER_EVENT_RENDER_GONE = 221;

    /**
     * A template render duration above this is the unset start time (the epoch), not a duration.
     */
    private static final long MAX_RENDER_DURATION_MILLIS = 24L * 60L * 60L * 1000L;

    /**
     * One callback shared by every server event: success only logs the status code and closes the
     * response, and failure only logs the message.
     */
    private static final Request.OnRequestCallback SERVER_EVENT_CALLBACK = new Request.OnRequestCallback() {
        @Override
        public void onRequestSuccess(Response response) {
            // A null response is logged as code 0.
            int code = response == null ? 0 : response.code();
            // The body is never read, so the response is closed here to release it.
            IOUtil.closeQuietly(response);
            DeveloperLog.LogD(TAG, "server event sent, code = " + code);
        }

        @Override
        public void onRequestFailed(String error) {
            DeveloperLog.LogD(TAG, "server event failed: " + error);
        }
    };

    /**
     * Private, since the class has only static members.
     */
    private AdsUtil() {
    }

    // ------------------------------------------------------------------ init

    /**
     * Init started (event 100).
     */
    public static void initReport(int eventId, String mediation) {
        // Event 100 goes out under the BI name "sdk_init_start" via eventName.
        JSONObject properties = new JSONObject();
        put(properties, "event_id", eventId);
        put(properties, "mediation", mediation);
        reportEvent(eventName(eventId, "sdk_init"), properties);
    }

    /**
     * Init finished: 101 success, 104 failure with {@code error}. The duration runs from
     * {@code initStart} (epoch ms) to now.
     */
    public static void initCompleteReport(int eventId, String mediation, long initStart, boolean enableLocalHost, InternalError error) {
        JSONObject properties = new JSONObject();
        put(properties, "event_id", eventId);
        put(properties, "mediation", mediation);
        // sinceMillis turns a start of 0 or below into 0, instead of a duration counted from the
        // epoch.
        put(properties, "duration", sinceMillis(initStart));
        // The flag is sent as 1 or 0, like every boolean in this class.
        put(properties, "local_host", enableLocalHost ? 1 : 0);
        // Only the failure report carries error fields; for 101 the error is null and they are
        // left out.
        if (error != null) {
            put(properties, "error_code", error.getErrorCode());
            put(properties, "error_msg", error.getErrorMessage());
        }
        reportEvent(eventName(eventId, "sdk_init_result"), properties);
    }

    /**
     * After a successful init: the properties of this app user (platform, consent, first launch),
     * as the event "user_set".
     */
    public static void initCompleteSetUser(String mediation, long initStart) {
        JSONObject properties = new JSONObject();
        put(properties, "mediation", mediation);
        // Same rule as initCompleteReport: 0 when initStart is unset.
        put(properties, "init_duration", sinceMillis(initStart));
        put(properties, "app_key", Preference.APP_KEY.getValue());
        put(properties, "sdk_version", DravivanAds.getSDKVersion());
        put(properties, "first_launch_time", Preference.FIRST_LAUNCH_TIME.getValue());
        DravivanManager manager = DravivanManager.getInstance();
        // Consent goes out as 1 or 0, and coppa as whatever value the manager holds.
        put(properties, "gdpr_consent", manager.isGDPRConsent() ? 1 : 0);
        put(properties, "coppa", manager.getCoppa());
        reportEvent("user_set", properties);
    }

    // ------------------------------------------------------------------ load

    /**
     * A load was asked for (before any check). loadType: 0 load, 1 refresh, 2 preload.
     */
    public static void reportAdLoad(int loadType, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        // load_type is put after the caller's map is copied, so it replaces any load_type the
        // caller passed.
        put(properties, "load_type", loadType);
        reportEvent("ad_load", properties);
    }

    /**
     * A load was refused because the full-screen ad is on screen.
     */
    public static void reportAdShowing(AdBean adBean, int loadType, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        // putAdBean only fills fields the caller's map lacks, so a pid in params beats the bean's
        // pid.
        putAdBean(properties, adBean);
        put(properties, "load_type", loadType);
        reportEvent("ad_load_in_showing", properties);
    }

    /**
     * A load was answered from an ad already held (ready full-screen ad, banner cache).
     */
    public static void callAdLoadCachedReport(AdBean adBean, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        putAdBean(properties, adBean);
        reportEvent("ad_load_cached", properties);
    }

    /**
     * The ad request goes out.
     */
    public static void reportAdLoadRequest(int loadType, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        put(properties, "load_type", loadType);
        reportEvent("ad_request", properties);
    }

    /**
     * The ad request was answered; duration in ms.
     */
    public static void reportRequestSuccess(long duration, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        // The duration is measured by the caller, not here, and it replaces any duration in
        // params.
        put(properties, "duration", duration);
        reportEvent("ad_request_success", properties);
    }

    /**
     * The ad request failed (transport failure or an unexpected status).
     */
    public static void reportRequestFailed(String errorMsg, long duration, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        put(properties, "duration", duration);
        // A null errorMsg is skipped by put, which leaves any error_msg from params in place.
        put(properties, "error_msg", errorMsg);
        reportEvent("ad_request_failed", properties);
    }

    /**
     * The ad's resources finished downloading: {@code success} false when the load failed
     * afterwards. duration in ms.
     */
    public static void reportAdCacheSuccess(AdBean adBean, long duration, boolean success, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        putAdBean(properties, adBean);
        put(properties, "duration", duration);
        // result is 1 when the ad went on to load and 0 when the load failed after the download.
        put(properties, "result", success ? 1 : 0);
        reportEvent("ad_res_download", properties);
    }

    /**
     * An ad was taken from the poll cache. {@code params} is a map or the JSON text of a
     * {@link com.dravivan.sdk.core.common.parameter.MetricsParamGenerator}.
     */
    public static void reportLoadByPollCache(Object params) {
        // No fields are added; the parameters go out exactly as converted.
        reportEvent("ad_load_poll_cache", toParams(params));
    }

    /**
     * The ad is loaded and ready: the load, request, download and render times (ms) and the state
     * the ad was in.
     */
    public static void reportAdLoadSucceed(int loadType, AdTimeHelper timeHelper, Map<String, Object> params, AdStateMachine adState) {
        JSONObject properties = toJsonObject(params);
        put(properties, "load_type", loadType);
        // putLoadTimes adds nothing for a null helper, and the other fields are still sent.
        putLoadTimes(properties, timeHelper);
        if (adState != null) {
            // Whatever getState returns is converted by toJsonValue, for example an enum by its
            // name.
            put(properties, "ad_state", adState.getState());
        }
        reportEvent("ad_load_success", properties);
    }

    /**
     * The same as {@link #reportAdLoadSucceed}, as server event 105.
     */
    public static void reportAdLoadSucceedToServer(int loadType, AdTimeHelper timeHelper, Map<String, Object> params, AdStateMachine adState) {
        JSONObject properties = toJsonObject(params);
        put(properties, "load_type", loadType);
        putLoadTimes(properties, timeHelper);
        if (adState != null) {
            put(properties, "ad_state", adState.getState());
        }
        // Not active-only, so it is sent whatever sReportActive holds.
        sendServerEvent(SERVER_EVENT_LOAD_SUCCESS, false, properties);
    }

    /**
     * A load failed: 903 inside the SDK, 106 when the failure reaches the app.
     */
    public static void reportAdLoadFailed(int eventId, int loadType, AdBean adBean, AdTimeHelper timeHelper, Error error, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        putAdBean(properties, adBean);
        // The id is kept as a field too, since two ids share this method and get different names:
        // 903 becomes "ad_load_failed" and 106 "ad_load_failed_callback".
        put(properties, "event_id", eventId);
        put(properties, "load_type", loadType);
        // The duration is set only when a helper exists; otherwise any duration from params stays.
        if (timeHelper != null) {
            put(properties, "duration", timeHelper.getAdLoadDuration());
        }
        // putError runs last, so its error fields replace any the caller passed.
        putError(properties, error);
        reportEvent(eventName(eventId, "ad_load_failed"), properties);
    }

    /**
     * A load failure as a server event ({@code eventId}, 106 for the one reaching the app).
     */
    public static void reportAdLoadFailedToServer(int eventId, int loadType, AdTimeHelper timeHelper, Error error, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        put(properties, "load_type", loadType);
        if (timeHelper != null) {
            put(properties, "duration", timeHelper.getAdLoadDuration());
        }
        putError(properties, error);
        // The caller picks the server event id; no mapping is applied as for BI names.
        sendServerEvent(eventId, false, properties);
    }

    /**
     * A download the load waited for failed (e.g. 411, video download timeout), as server event
     * 213 with the time spent downloading.
     */
    public static void reportDownloadFailedToServer(Error error, AdTimeHelper timeHelper, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        if (timeHelper != null) {
            // Uses the download time, not the whole load time that the load-failure reports send.
            put(properties, "duration", timeHelper.getResDownloadDuration());
        }
        putError(properties, error);
        sendServerEvent(SERVER_EVENT_RESOURCE_FAILED, false, properties);
    }

    // ------------------------------------------------------------------ ad request timings

    /**
     * DNS time of the ad request. Each timing report takes a map or the JSON text of a
     * {@link com.dravivan.sdk.core.common.parameter.MetricsParamGenerator}; "duration" is in ms.
     */
    public static void reportAdLoadHttpDNSConnect(Object params) {
        // Each timing report passes its input straight through; toParams copies it into a new
        // object, so the caller's object is not kept.
        reportEvent("ad_http_dns", toParams(params));
    }

    /**
     * TLS handshake time of the ad request.
     */
    public static void reportAdLoadHttpSSLConnect(Object params) {
        reportEvent("ad_http_ssl", toParams(params));
    }

    /**
     * Connect time of the ad request.
     */
    public static void reportAdLoadHttpConnect(Object params) {
        reportEvent("ad_http_connect", toParams(params));
    }

    /**
     * Time to write the request headers.
     */
    public static void reportAdLoadHttpRequestHeader(Object params) {
        reportEvent("ad_http_request_header", toParams(params));
    }

    /**
     * Time until the response headers arrived.
     */
    public static void reportAdLoadHttpResponse(Object params) {
        reportEvent("ad_http_response", toParams(params));
    }

    /**
     * Time to read the response body.
     */
    public static void reportAdLoadHttpReadResponse(Object params) {
        reportEvent("ad_http_read_response", toParams(params));
    }

    /**
     * Whole time of the ad request.
     */
    public static void reportAdLoadHttpTotalResponse(Object params) {
        reportEvent("ad_http_total_response", toParams(params));
    }

    // ------------------------------------------------------------------ show

    /**
     * A show step succeeded: 119 show called, 122 the temporary layout is on screen.
     */
    public static void callActionReportSuccess(int loadType, AdBean adBean, int eventId, int childAdType, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        putAdBean(properties, adBean);
        put(properties, "event_id", eventId);
        put(properties, "load_type", loadType);
        put(properties, "ad_child_type", childAdType);
        // Example: eventId 119 is sent as "ad_show", and an unlisted id such as 120 as
        // "ad_action_120".
        reportEvent(eventName(eventId, "ad_action"), properties);
    }

    /**
     * The impression: duration is the time from show() to the impression, in ms.
     */
    public static void callActionReportShowSuccess(int loadType, AdBean adBean, int childAdType, AdTimeHelper timeHelper, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        putAdBean(properties, adBean);
        put(properties, "load_type", loadType);
        put(properties, "ad_child_type", childAdType);
        if (timeHelper != null) {
            // adDisplayDuration is read from the helper's field at the moment of the call.
            put(properties, "duration", timeHelper.adDisplayDuration);
        }
        reportEvent("ad_impression", properties);
    }

    /**
     * The impression as server event 108.
     */
    public static void callActionReportShowSuccessToServer(int loadType, AdTimeHelper timeHelper, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        put(properties, "load_type", loadType);
        if (timeHelper != null) {
            put(properties, "duration", timeHelper.adDisplayDuration);
        }
        // With a null helper the event is still sent, just without a duration.
        sendServerEvent(SERVER_EVENT_IMPRESSION, false, properties);
    }

    /**
     * A show failed: 904 every failure, 107 the one reaching the app.
     */
    public static void callActionReportFailed(int loadType, AdBean adBean, int eventId, int childAdType, AdTimeHelper timeHelper, Error error, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        putAdBean(properties, adBean);
        put(properties, "event_id", eventId);
        put(properties, "load_type", loadType);
        put(properties, "ad_child_type", childAdType);
        if (timeHelper != null) {
            put(properties, "duration", timeHelper.adDisplayDuration);
        }
        putError(properties, error);
        // 904 becomes "ad_show_failed" and 107 "ad_show_failed_callback".
        reportEvent(eventName(eventId, "ad_show_failed"), properties);
    }

    /**
     * A show failure as a server event ({@code eventId}, 107).
     */
    public static void callActionReportFailedToServer(int loadType, int eventId, AdTimeHelper timeHelper, Error error, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        put(properties, "load_type", loadType);
        if (timeHelper != null) {
            put(properties, "duration", timeHelper.adDisplayDuration);
        }
        putError(properties, error);
        // The caller supplies the id, for example 107 for the failure that reaches the app.
        sendServerEvent(eventId, false, properties);
    }

    /**
     * The ad's view was covered by another view at the impression.
     */
    public static void reportAdCovered(AdBean adBean, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        putAdBean(properties, adBean);
        reportEvent("ad_covered", properties);
    }

    /**
     * The check some time after the impression: visible 1 fully visible, 2 above the configured
     * share, 0 not visible enough.
     */
    public static void callViewCheck(AdBean adBean, int visible, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        putAdBean(properties, adBean);
        // The visibility code is sent as given, with no range check.
        put(properties, "visible", visible);
        reportEvent("ad_view_check", properties);
    }

    // ------------------------------------------------------------------ render

    /**
     * The WebView's render process went away (crashed or killed).
     */
    public static void callReportRenderGone(AbstractAdsManager adsManager, RenderProcessGoneDetail detail) {
        // Same properties as the server variant; the two differ only in channel.
        JSONObject properties = renderGoneProperties(adsManager, detail);
        reportEvent("ad_render_gone", properties);
    }

    /**
     * The same as {@link #callReportRenderGone}, as server event 221.
     */
    public static void callReportRenderGoneToServer(AbstractAdsManager adsManager, RenderProcessGoneDetail detail) {
        JSONObject properties = renderGoneProperties(adsManager, detail);
        sendServerEvent(SERVER_EVENT_RENDER_GONE, false, properties);
    }

    /**
     * The creative failed to render (page script failed, WebView load timeout), as server event
     * 216 with the reason and the time since the page load started.
     */
    public static void callReportRenderFailToServer(AbstractAdsManager adsManager, String msg) {
        // Without a manager, only error_msg is sent: no common parameters and no duration.
        JSONObject properties = adsManager == null ? new JSONObject() : toJsonObject(adsManager.getEventCommonParams());
        put(properties, "error_msg", msg);
        if (adsManager != null) {
            long duration = adsManager.getTemplateRenderDuration();
            // Example: a render that took 1,500 ms is sent. With the start unset, the value is
            // about the current epoch time, far above 86,400,000 ms, so the field is left out, as
            // is a negative value.
            if (duration >= 0 && duration <= MAX_RENDER_DURATION_MILLIS) {
                put(properties, "duration", duration);
            }
        }
        sendServerEvent(SERVER_EVENT_RENDER_FAILED, false, properties);
    }

    // ------------------------------------------------------------------ user interaction

    /**
     * A click on the ad; position names the element ("picture", "native", a page's position).
     */
    public static void callAdClickReport(AdBean adBean, int childAdType, String position, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        putAdBean(properties, adBean);
        put(properties, "ad_child_type", childAdType);
        put(properties, "position", position);
        reportEvent("ad_click", properties);
    }

    /**
     * A click reported by a page that has no manager at hand.
     */
    public static void callAdClickReport(String placementId, int adType, String position) {
        // pid and ad_type come from the arguments, as there is no manager to supply common
        // parameters.
        JSONObject properties = placementProperties(placementId, adType);
        put(properties, "position", position);
        reportEvent("ad_click", properties);
    }

    /**
     * The sound button: isMute 1 muted, 0 unmuted, -1 unknown.
     */
    public static void callAdClickTrumpetReport(AdBean adBean, int isMute, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        putAdBean(properties, adBean);
        put(properties, "is_mute", isMute);
        reportEvent("ad_trumpet_click", properties);
    }

    public static void callAdClickTrumpetReport(String placementId, int adType, int isMute) {
        JSONObject properties = placementProperties(placementId, adType);
        put(properties, "is_mute", isMute);
        reportEvent("ad_trumpet_click", properties);
    }

    /**
     * The ad was closed: position names the control ("close_btn", "back_btn", "close_template",
     * ...), reason the choice on the close panel (null when none was asked).
     */
    public static void callAdCloseReport(AdBean adBean, String position, String reason, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        putAdBean(properties, adBean);
        put(properties, "position", position);
        // An empty reason is left out as well as a null one.
        if (!TextUtils.isEmpty(reason)) {
            put(properties, "reason", reason);
        }
        reportEvent("ad_close", properties);
    }

    public static void callAdCloseReport(String placementId, int adType, String position) {
        JSONObject properties = placementProperties(placementId, adType);
        put(properties, "position", position);
        reportEvent("ad_close", properties);
    }

    /**
     * The video started; duration is the time from the page load to the start, in whole seconds.
     */
    public static void callAdVideoImplReport(AdBean adBean, long duration, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        putAdBean(properties, adBean);
        // Whole seconds here, unlike the millisecond durations of the other reports.
        put(properties, "duration", duration);
        reportEvent("ad_video_start", properties);
    }

    public static void callAdVideoImplReport(String placementId, int adType, long duration) {
        JSONObject properties = placementProperties(placementId, adType);
        put(properties, "duration", duration);
        reportEvent("ad_video_start", properties);
    }

    /**
     * The video played to its end.
     */
    public static void callAdVideoCompletedReport(AdBean adBean, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        putAdBean(properties, adBean);
        reportEvent("ad_video_complete", properties);
    }

    public static void callAdVideoCompletedReport(String placementId, int adType) {
        reportEvent("ad_video_complete", placementProperties(placementId, adType));
    }

    /**
     * A click URL is about to be opened.
     */
    public static void reportClickStart(AdBean adBean, String url, int adType) {
        // No caller map: click start and result carry only the bean's identity and the given
        // fields.
        JSONObject properties = new JSONObject();
        putAdBean(properties, adBean);
        put(properties, "ad_type", adType);
        put(properties, "url", url);
        reportEvent("ad_click_start", properties);
    }

    /**
     * How the click ended: success when the user left the app before the timeout. duration in ms
     * from the click.
     */
    public static void reportClickResult(boolean success, AdBean adBean, int adType, long duration) {
        JSONObject properties = new JSONObject();
        putAdBean(properties, adBean);
        put(properties, "ad_type", adType);
        // 1 means the user left the app before the timeout, 0 that the timeout came first.
        put(properties, "result", success ? 1 : 0);
        put(properties, "duration", duration);
        reportEvent("ad_click_result", properties);
    }

    /**
     * The SDK logo was clicked: stage 1 at the click, 2 when the app is still in front a second
     * later.
     */
    public static void reportLogoClick(AdBean adBean, int stage, Map<String, Object> params) {
        JSONObject properties = toJsonObject(params);
        putAdBean(properties, adBean);
        // One logo click can produce two events, stage 1 and then stage 2.
        put(properties, "stage", stage);
        reportEvent("ad_logo_click", properties);
    }

    /**
     * The entrance (icon) of an interactive ad is on screen.
     */
    public static void reportInteractEntranceShow(AdBean adBean, String placementId) {
        JSONObject properties = new JSONObject();
        // The pid argument is put before putAdBean, so it wins over the bean's bid pid.
        put(properties, "pid", placementId);
        put(properties, "ad_type", DravivanAdNetworkManager.AD_TYPE_INTERACT);
        putAdBean(properties, adBean);
        reportEvent("interact_entrance_show", properties);
    }

    /**
     * The entrance of an interactive ad was clicked.
     */
    public static void reportInteractEntranceClick(AdBean adBean, String placementId) {
        JSONObject properties = new JSONObject();
        put(properties, "pid", placementId);
        put(properties, "ad_type", DravivanAdNetworkManager.AD_TYPE_INTERACT);
        putAdBean(properties, adBean);
        reportEvent("interact_entrance_click", properties);
    }

    // ------------------------------------------------------------------ mediation adapters

    /**
     * A step of a mediation adapter: 201 load, 202 show, 205 loaded, 207 displayed, 209 clicked.
     * platform: "max", "top_on", "admob".
     */
    public static void reportEventWithAdapter(String placementId, int eventId, int adType, String platform) {
        JSONObject properties = placementProperties(placementId, adType);
        put(properties, "event_id", eventId);
        put(properties, "mediation", platform);
        // Example: 205 becomes "adapter_load_success", and an unlisted id such as 212 becomes
        // "adapter_event_212".
        reportEvent(eventName(eventId, "adapter_event"), properties);
    }

    /**
     * A failure in a mediation adapter: 206 load failed, 208 show failed.
     */
    public static void reportErrorEventWithAdapter(String placementId, int eventId, int adType, String platform, String msg) {
        JSONObject properties = placementProperties(placementId, adType);
        put(properties, "event_id", eventId);
        put(properties, "mediation", platform);
        put(properties, "error_msg", msg);
        reportEvent(eventName(eventId, "adapter_error"), properties);
    }

    /**
     * The adapter's SDK init: 203 success, 204 failure with msg.
     */
    public static void reportInitEventWithAdapter(int eventId, String platform, String appKey, String msg) {
        JSONObject properties = new JSONObject();
        put(properties, "event_id", eventId);
        put(properties, "mediation", platform);
        put(properties, "app_key", appKey);
        // msg is expected only for failures, and an empty msg is left out.
        if (!TextUtils.isEmpty(msg)) {
            put(properties, "error_msg", msg);
        }
        reportEvent(eventName(eventId, "adapter_init"), properties);
    }

    /**
     * The mediation platform says our bid won (event 210).
     */
    public static void reportEventWithAdapterBidWin(String placementId, int adType, String platform, double costPrice, double secondPrice) {
        JSONObject properties = placementProperties(placementId, adType);
        put(properties, "event_id", 210);
        put(properties, "mediation", platform);
        // The cost price goes out under "price".
        put(properties, "price", costPrice);
        put(properties, "second_price", secondPrice);
        reportEvent(eventName(210, "adapter_bid_win"), properties);
    }

    /**
     * The mediation platform says our bid lost (event 211), with the winning price.
     */
    public static void reportEventWithAdapterBidLoss(String placementId, int adType, String platform, double winPrice, String reason) {
        JSONObject properties = placementProperties(placementId, adType);
        put(properties, "event_id", 211);
        put(properties, "mediation", platform);
        // A null reason is left out by put.
        put(properties, "win_price", winPrice);
        put(properties, "reason", reason);
        reportEvent(eventName(211, "adapter_bid_loss"), properties);
    }

    // ------------------------------------------------------------------ server events

    /**
     * Sends server event {@code eventId} with the parameters.
     */
    public static void reportToServerEvent(int eventId, Map<String, Object> params) {
        // Not active-only, so it always reaches the do-not-track and URL checks in
        // postServerEvent.
        sendServerEvent(eventId, false, toJsonObject(params));
    }

    /**
     * Sends server event {@code eventId}; with {@code activeOnly} true only when the configuration's
     * reportActive is 1 ({@link #sReportActive}).
     */
    public static void reportToServerEvent(int eventId, boolean activeOnly, Map<String, Object> params) {
        sendServerEvent(eventId, activeOnly, toJsonObject(params));
    }

    /**
     * Sends server event {@code eventId} with the pairs as parameters (a null pair or key is
     * skipped).
     */
    @SafeVarargs
    public static void reportToServerEvent(int eventId, boolean activeOnly, Pair<String, ?>... pairs) {
        JSONObject properties = new JSONObject();
        if (pairs != null) {
            for (Pair<String, ?> pair : pairs) {
                // A null pair or null key is skipped here; a null value is skipped later by put.
                if (pair != null && pair.first != null) {
                    put(properties, pair.first, pair.second);
                }
            }
        }
        // Example: the pairs ("code", 3) and ("msg", null) send {"code":3}.
        sendServerEvent(eventId, activeOnly, properties);
    }

    // ------------------------------------------------------------------ JSON helpers

    /**
     * The map as a JSON object: numbers, booleans and strings as they are, maps, collections and
     * arrays nested, JSON values as given, anything else (an enum, a state) as its text. Null
     * values and null keys are left out; a null map gives an empty object. Never null.
     */
    public static JSONObject toJsonObject(Map<String, ?> map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            // A null key has no JSON form, so its entry is left out.
            if (key != null) {
                put(json, key, entry.getValue());
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) {
        if (value == null) {
            return null;
        }
        // Types that org.json accepts as they are; floating values need the extra check below,
        // because JSONObject.put rejects NaN and infinity.
        if (value instanceof JSONObject || value instanceof JSONArray
                || value instanceof String || value instanceof Boolean
                || value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            // Example: Float.NaN is sent as the text "NaN", while 2.5f stays a number.
            double d = ((Number) value).doubleValue();
            // JSON has no NaN or infinity.
            return Double.isNaN(d) || Double.isInfinite(d) ? String.valueOf(d) : value;
        }
        if (value instanceof Number || value instanceof Character) {
            // Any other Number, such as BigDecimal or AtomicInteger, and any Character go out as
            // text.
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getKey() != null) {
                    // Keys of any type become text and null keys are dropped; values are converted
                    // recursively through put.
                    put(json, String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                Object converted = toJsonValue(item);
                // A null element stays in the array as JSON null so positions are kept, unlike map
                // entries, which are dropped.
                array.put(converted == null ? JSONObject.NULL : converted);
            }
            return array;
        }
        // Primitive arrays are included, since Array.get boxes each element: an int[] {1, 2}
        // becomes [1,2].
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                Object converted = toJsonValue(Array.get(value, i));
                array.put(converted == null ? JSONObject.NULL : converted);
            }
            return array;
        }
        // Any other object goes out as its toString text.
        return value.toString();
    }

    /**
     * Parameters given as a map, as JSON text (from a MetricsParamGenerator) or as a JSON object.
     * Text that is not a JSON object is kept under "params".
     */
    private static JSONObject toParams(Object params) {
        if (params == null) {
            return new JSONObject();
        }
        if (params instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet()) {
                if (entry.getKey() != null) {
                    put(json, String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            return json;
        }
        if (params instanceof JSONObject) {
            JSONObject copy = new JSONObject();
            JSONObject source = (JSONObject) params;
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each key is copied into a new object, so later puts never change the caller's
                // JSONObject.
                put(copy, key, source.opt(key));
            }
            return copy;
        }
        // Anything else, such as a MetricsParamGenerator result, is read through its text.
        String text = params.toString();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Example: the text "abc", or a JSON array such as "[1,2]", is not an object and
            // becomes {"params": text}.
            JSONObject json = new JSONObject();
            put(json, "params", text);
            return json;
        }
    }

    /**
     * Sets the key (a null value removes nothing and adds nothing).
     */
    private static void put(JSONObject json, String key, Object value) {
        Object converted = toJsonValue(value);
        // A null value leaves any existing entry for the key unchanged.
        if (converted == null) {
            return;
        }
        try {
            json.put(key, converted);
        } catch (JSONException e) {
            // A value that org.json still refuses is logged and dropped, so one bad field does not
            // cancel the whole report.
            DeveloperLog.LogD(TAG, "drop " + key + ": " + e);
        }
    }

    private static void putIfAbsent(JSONObject json, String key, Object value) {
        // Fills only a missing key, so identity fields the caller gave win over the bean's.
        if (!json.has(key)) {
            put(json, key, value);
        }
    }

    /**
     * The ad's identity, where the caller's parameters do not already carry it.
     */
    private static void putAdBean(JSONObject json, AdBean adBean) {
        if (adBean == null) {
            return;
        }
        Bidresp bidresp = adBean.getBidBean();
        if (bidresp != null) {
            // An empty bid pid is skipped, while crid, dsp and the bid ad type go in whenever put
            // accepts them.
            if (!TextUtils.isEmpty(bidresp.getPid())) {
                putIfAbsent(json, "pid", bidresp.getPid());
            }
            putIfAbsent(json, "crid", bidresp.getCrid());
            putIfAbsent(json, "dsp", bidresp.getDsp());
            putIfAbsent(json, "bid_ad_type", bidresp.getAdType());
        }
        String uniqueId = adBean.getUniqueId();
        if (!TextUtils.isEmpty(uniqueId)) {
            putIfAbsent(json, "request_id", uniqueId);
        }
        String localId = adBean.getLocalAdRequestId();
        if (!TextUtils.isEmpty(localId)) {
            putIfAbsent(json, "ad_request_id", localId);
        }
        // The price is always offered, so every report with a bean carries one unless the caller
        // set it.
        putIfAbsent(json, "price", adBean.getPrice());
    }

    private static void putError(JSONObject json, Error error) {
        if (error == null) {
            return;
        }
        // Code and message replace any caller fields; the sub code is added only when the error
        // has one.
        put(json, "error_code", error.getCode());
        if (error.getErrorCode() != null) {
            put(json, "error_sub_code", error.getErrorCode());
        }
        put(json, "error_msg", error.getMessage());
    }

    private static void putLoadTimes(JSONObject json, AdTimeHelper timeHelper) {
        if (timeHelper == null) {
            return;
        }
        // All four timings replace caller fields; the three phase times are read directly from the
        // helper's fields.
        put(json, "duration", timeHelper.getAdLoadDuration());
        put(json, "request_duration", timeHelper.adRequestDuration);
        put(json, "download_duration", timeHelper.adResDownloadDuration);
        put(json, "render_duration", timeHelper.adRenderDuration);
    }

    private static JSONObject placementProperties(String placementId, int adType) {
        JSONObject json = new JSONObject();
        put(json, "pid", placementId);
        put(json, "ad_type", adType);
        return json;
    }

    private static JSONObject renderGoneProperties(AbstractAdsManager adsManager, RenderProcessGoneDetail detail) {
        JSONObject properties = adsManager == null ? new JSONObject() : toJsonObject(adsManager.getEventCommonParams());
        // RenderProcessGoneDetail's methods exist from API 26, so below that only the common
        // parameters are sent.
        if (detail != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            put(properties, "did_crash", detail.didCrash() ? 1 : 0);
            put(properties, "renderer_priority", detail.rendererPriorityAtExit());
        }
        return properties;
    }

    private static long sinceMillis(long start) {
        // Example: a start 2,000 ms ago gives 2000, and a start of 0 or below gives 0.
        return start > 0 ? System.currentTimeMillis() - start : 0;
    }

    /**
     * BI event name of a numbered event; {@code fallback}_id for a number not listed.
     */
    private static String eventName(int eventId, String fallback) {
        switch (eventId) {
            case 100:
                return "sdk_init_start";
            case 101:
                return "sdk_init_success";
            case 104:
                return "sdk_init_failed";
            case 106:
                return "ad_load_failed_callback";
            case 107:
                return "ad_show_failed_callback";
            case 119:
                return "ad_show";
            case 122:
                return "ad_show_layout";
            case 201:
                return "adapter_load";
            case 202:
                return "adapter_show";
            case 203:
                return "adapter_init_success";
            case 204:
                return "adapter_init_failed";
            case 205:
                return "adapter_load_success";
            case 206:
                return "adapter_load_failed";
            case 207:
                return "adapter_display";
            case 208:
                return "adapter_show_failed";
            case 209:
                return "adapter_click";
            case 210:
                return "adapter_bid_win";
            case 211:
                return "adapter_bid_loss";
            case 903:
                return "ad_load_failed";
            case 904:
                return "ad_show_failed";
            default:
                // An unlisted id gets the fallback with the id appended, so each id still has its
                // own name.
                return fallback + "_" + eventId;
        }
    }

    // ------------------------------------------------------------------ sending

    private static void reportEvent(String name, JSONObject properties) {
        try {
            // Hands the event to EventReportManager, where any upload takes place.
            EventReportManager.getInstance().reportEvent(new Event(name, properties));
        } catch (Exception e) {
            // Any exception is logged and swallowed, so a report cannot break the ad flow that
            // called it.
            DeveloperLog.LogD(TAG, "report " + name + " failed: " + e);
        }
    }

    /**
     * Posts the server event from the work thread. The parameters are already a snapshot.
     */
    private static void sendServerEvent(final int eventId, boolean activeOnly, final JSONObject params) {
        // Active-only events are dropped unless reportActive is exactly 1; all others pass this
        // check.
        if (activeOnly && sReportActive != 1) {
            DeveloperLog.LogD(TAG, "server event " + eventId + " skipped, reportActive = " + sReportActive);
            return;
        }
        // The time is taken on the caller's thread, so waiting in the work-thread queue does not
        // shift event_ts.
        final long eventTime = TimeUtils.getTime();
        MatThreadUtil.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                // params was built before queuing, so later changes to the caller's map do not
                // reach it.
                postServerEvent(eventId, eventTime, params);
            }
        });
    }

    private static void postServerEvent(int eventId, long eventTime, JSONObject params) {
        // The whole post runs inside one try that catches Throwable, so nothing escapes onto the
        // work thread.
        try {
            // Same rule as the BI upload: nothing leaves the device while the user opted out.
            if (DravivanManager.getInstance().isDoNotTrackStatus()) {
                DeveloperLog.LogD(TAG, "server event " + eventId + " not sent, do not track");
                return;
            }
            String url = RequestBuilder.buildEventUrl(getServerEventUrl());
            if (TextUtils.isEmpty(url)) {
                DeveloperLog.LogD(TAG, "server event " + eventId + " not sent, no event url");
                return;
            }
            // Starts from the common base body from RequestBuilder; the event fields are added to
            // it and the parameters nested under "params".
            JSONObject body = RequestBuilder.getRequestBodyBaseJson();
            body.put("event_id", eventId);
            body.put("event_ts", eventTime);
            // A device id is attached only with GDPR consent, and only when one is stored.
            if (DravivanManager.getInstance().isGDPRConsent()) {
                String deviceId = Preference.APP_SET_ID.getValue();
                if (!TextUtils.isEmpty(deviceId)) {
                    body.put("device_id", deviceId);
                }
            }
            body.put("params", params == null ? new JSONObject() : params);
            DeveloperLog.LogD(TAG, "server event " + eventId + ": " + body);

            Context context = ApplicationUtil.getInstance().getApplicationContext();
            // Connect timeout 5 s and read timeout 12 s; the shared callback handles the result.
            AdRequest.post()
                    .url(url)
                    .headers(HeaderUtils.getBaseHeaders())
                    .body(new StringRequestBody(body.toString()))
                    .connectTimeout(5 * 1000)
                    .readTimeout(12 * 1000)
                    .tracker(true)
                    .callback(SERVER_EVENT_CALLBACK)
                    .performRequest(context);
        } catch (Throwable e) {
            DeveloperLog.LogD(TAG, "server event " + eventId + " failed: " + e);
        }
    }

    /**
     * The configuration's event URL, or the built-in BASE/event while it names none.
     */
    private static String getServerEventUrl() {
        String url = Preference.SERVER_EVENT_URL.getValue();
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        // Used whenever the preference is unset or empty.
        return CommonConstants.getServerEventUrl();
    }
}
