/*
 * Builds error reports for failed ad loads and sends each one as a JSON POST to the error endpoint
 * from CommonConstants. WebView callbacks for SSL, HTTP and resource errors go through
 * reportErrorForWebView. Video, auto-web and large-asset failures build their own small JSON
 * message. Every path ends in reportError, which wraps the message with device and bid fields and
 * posts it. Each step returns early when the bid response is missing or JSON building fails, so
 * those reports are dropped without notice.
 */
package com.dravivan.sdk.report;

import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.bean.Bidresp;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.TimeUtils;
import com.dravivan.sdk.utils.constant.CommonConstants;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.utils.request.HeaderUtils;
import com.dravivan.sdk.utils.request.network.AdRequest;
import com.dravivan.sdk.utils.request.network.Headers;
import com.dravivan.sdk.utils.request.network.StringRequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VastErrorReport {

    /**
     * Turns an SSL error into a webview report. On API 23 and above the code is the primary error
     * and the text is the error's toString; below that both stay 0 and "". A null sslError still
     * sends a report, with an empty url and code 0. Any exception is printed and swallowed.
     */
    public static void reportErrorForWebViewSslError(AdBean adBean, SslError sslError) {
        try {
            int code = 0;
            String msg = "";
            String url = "";
            if(sslError != null) {
                url = sslError.getUrl();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    code = 0;
                } else {
                    code = sslError.getPrimaryError();
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    msg = "";
                } else {
                    msg = sslError.toString();
                }
            }
            reportErrorForWebView(adBean, url, code, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns an HTTP error into a webview report. The message is always empty, so the report
     * carries only the status code (API 23+) and the request url (API 21+). Missing arguments
     * leave the defaults 0 and "".
     */
    public static void reportErrorForWebViewHttpError(AdBean adBean, WebResourceRequest request, WebResourceResponse errorResponse ) {
        try {
            int code = 0;
            String msg = "";
            if (errorResponse != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    code = 0;
                } else {
                    code = errorResponse.getStatusCode();
                }
            }

            String url = "";
            if (request != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    url = "";
                } else {
                    url = request.getUrl().toString();
                }
            }
            reportErrorForWebView(adBean, url, code, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a resource-load error into a webview report, using the error code and description on
     * API 23+ and the request url on API 21+. When either argument is null, its fields keep the
     * defaults.
     */
    public static void reportErrorForWebViewError(AdBean adBean, WebResourceRequest request, WebResourceError error) {
        try {
            int code = 0;
            String msg = "";
            if (error != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    code = 0;
                } else {
                    code = error.getErrorCode();
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    msg = "";
                } else {
                    msg = error.getDescription().toString();
                }
            }

            String url = "";
            if (request != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    url = "";
                } else {
                    url = request.getUrl().toString();
                }
            }
            reportErrorForWebView(adBean, url, code, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both the AdBean and its bid response, or it does nothing. It packs the fields under
     * type "webview_failed" and always sends duration 0. The caller's message goes under the key
     * "extra".
     */
    public static void reportErrorForWebView(AdBean adBean, String url, int code, String msg) {
        if (adBean == null) {
            return;
        }

        Bidresp bidresp = adBean.getBidBean();
        if (bidresp == null) {
            return;
        }

        String type = "webview_failed";
        JSONObject extra = new JSONObject();
        try {
            extra.put("code", code);
            extra.put("url", url);
            extra.put("duration", 0);
            extra.put("currentTime", TimeUtils.getTime());
            extra.put("extra", msg);
        } catch (JSONException e) {
            return;
        }

        reportError(bidresp, type, extra.toString());
    }

    /**
     * Under type "video_failed", the int extra and the text msg go under separate keys. This
     * differs from the webview layout, where the text sits under "extra".
     */
    public static void reportErrorForVideo(Bidresp bidresp, String url, long duration, int currentTime, int code, int extra, String msg, int player) {
        if (bidresp == null) {
            return;
        }

        String type = "video_failed";
        JSONObject message = new JSONObject();
        try {
            message.put("code", code);
            message.put("url", url);
            message.put("duration", duration);
            message.put("currentTime", currentTime);
            message.put("extra", extra);
            message.put("msg", msg);
            message.put("player", player);
        } catch (JSONException e) {
            return;
        }

        reportError(bidresp, type, message.toString());
    }

    /**
     * Sends only the url, under type "web_auto".
     */
    public static void reportErrorForAuto(Bidresp bidresp, String url) {
        if (bidresp == null) {
            return;
        }
        String type = "web_auto";
        JSONObject message = new JSONObject();
        try {
            message.put("url", url);
        } catch (JSONException e) {
            return;
        }
        reportError(bidresp, type, message.toString());
    }

    /**
     * Sends only the url, under type "big_failed".
     */
    public static void reportErrorForBig(Bidresp bidresp, String url) {
        if (bidresp == null) {
            return;
        }
        String type = "big_failed";
        JSONObject message = new JSONObject();
        try {
            message.put("url", url);
        } catch (JSONException e) {
            return;
        }
        reportError(bidresp, type, message.toString());
    }


    /**
     * Wraps a typed message in the shared envelope. message and ua are inserted as strings, so
     * they arrive JSON-encoded inside the outer object. For example, "message":"{\"url\":\"a\"}"
     * is sent rather than a nested object.
     */
    public static void reportError(Bidresp bidresp, String type, String message) {
        if (bidresp == null) {
            return;
        }

        String requestId = bidresp.getAdRequestId();
        String body = "";
        try {
            JSONObject data = new JSONObject();
            //生成基础数据
            JSONObject ua = new JSONObject();
            ua.put("os", "Android");
            ua.put("osv", Build.VERSION.RELEASE);
            ua.put("model", Build.MODEL);
            ua.put("sdkv", DravivanAds.getSDKVersion());
            Context context = ApplicationUtil.getInstance().getApplicationContext();
            // The bundle name is added only when an application context is available; otherwise
            // the key is left out.
            if (context != null) {
                ua.put("bundle", ApplicationUtil.getInstance().getApplicationContext().getPackageName());
            }
            ua.put("pid", bidresp.getPid());
            ua.put("dsp", bidresp.getDsp());
            String gaid = Preference.GAID.getValue();
            // TextUtils.isEmpty treats null and "" alike, so an unset GAID or app-set id omits the
            // did or appsid key entirely.
            if (!TextUtils.isEmpty(gaid)) {
                ua.put("did", gaid);
            }
            String appsid = Preference.APP_SET_ID.getValue();
            if (!TextUtils.isEmpty(appsid)) {
                ua.put("appsid", appsid);
            }

            String crid = bidresp.getCrid();
            data.put("request_id", requestId);
            data.put("type", type);
            data.put("message", message);
            data.put("crid", crid);
            // The vast field is always sent as an empty string.
            data.put("vast", "");
            data.put("ua", ua.toString());

            body = data.toString();
            DeveloperLog.LogD("VastErrorReport reportError msg=" + body);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }

        StringRequestBody requestBody = new StringRequestBody(body);
        Headers headers = HeaderUtils.getBaseHeaders();
        // Posts with a 5 second connect timeout and a 12 second read timeout. No callback is
        // attached, so the outcome of the request is not observed here.
        AdRequest.post()
                .url(CommonConstants.getVastErrorUrl())
                .body(requestBody)
                .headers(headers)
                .connectTimeout(5 * 1000)
                .readTimeout(12 * 1000)
                .performRequest(ApplicationUtil.getInstance().getApplicationContext());
    }
}
