/*
 * Runs the SDK start-up sequence and reports its outcome to an InitCallback. init lets only one
 * run proceed at a time and moves the work onto the Mat thread. There, initImpl sets up HTTP,
 * lifecycle, executors and receivers, and startInitRequest checks ban and black-device status
 * before asking DeviceUtil for a device id. Its completion calls requestConfig, which fetches the
 * server configuration. InitRequestCallback validates and parses the reply, stores its values in
 * Preference, posts success or failure to the UI thread through the two runnables, and starts
 * preloading. The static flags, mediation and sInitStart are shared by all these steps, and the
 * runnables reset the flags.
 */
package com.dravivan.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.dravivan.sdk.InitConfiguration;
import com.dravivan.sdk.ad.utils.AdsUtil;
import com.dravivan.sdk.ad.utils.Cache;
import com.dravivan.sdk.ad.utils.DownloadManager2;
import com.dravivan.sdk.db.MATDBHelper;
import com.dravivan.sdk.om.OmHelper;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.IOUtil;
import com.dravivan.sdk.utils.NetworkMonitor;
import com.dravivan.sdk.utils.PlacementUtils;
import com.dravivan.sdk.utils.SdkUtil;
import com.dravivan.sdk.utils.TimeUtils;
import com.dravivan.sdk.utils.anr.MATAnrMonitorManager;
import com.dravivan.sdk.utils.async.MatExecutor;
import com.dravivan.sdk.utils.async.MatThreadUtil;
import com.dravivan.sdk.utils.constant.CommonConstants;
import com.dravivan.sdk.utils.crash.CrashUtil;
import com.dravivan.sdk.utils.debug.DebugSwitchApi;
import com.dravivan.sdk.utils.debug.DravivanDebugUtils;
import com.dravivan.sdk.utils.debug.ThreadPollSwitchApi;
import com.dravivan.sdk.utils.device.DeviceUtil;
import com.dravivan.sdk.utils.error.InternalError;
import com.dravivan.sdk.utils.event.EventReportManager;
import com.dravivan.sdk.utils.helper.ConfigurationHelper;
import com.dravivan.sdk.utils.lifecycle.ActLifecycle;
import com.dravivan.sdk.utils.log.AdLog;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.model.Placement;
import com.dravivan.sdk.utils.prefs.Preference;
import com.dravivan.sdk.utils.request.NetworkCheckHelper;
import com.dravivan.sdk.utils.request.RequestBuilder;
import com.dravivan.sdk.utils.request.network.DravivanHttpClient;
import com.dravivan.sdk.utils.request.network.Request;
import com.dravivan.sdk.utils.request.network.Response;
import com.dravivan.sdk.utils.request.network.monitor.NetworkEventListenerFactory;
import com.dravivan.sdk.utils.request.network.monitor.sample.RatioSamplingStrategy;
import com.dravivan.sdk.utils.request.network.util.NetworkChecker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * All state lives in static fields, so one init cycle is shared by every caller in the process.
 */
public final class InitImp {

    /**
     * Wall-clock start of initImpl, used by the success and failure reports; a start of 1000 ms
     * and success at 3500 ms gives a reported duration of 2500.
     */
    private static long sInitStart;
    /**
     * True only after InitSuccessRunnable has run; unInit, setBlackDeviceStatus and the failure
     * runnable clear it.
     */
    private static final AtomicBoolean HAS_INIT = new AtomicBoolean(false);

    /**
     * Guard taken by init's compareAndSet and released when the success or failure runnable runs,
     * or by unInit or setBlackDeviceStatus.
     */
    private static final AtomicBoolean IS_INIT_RUNNING = new AtomicBoolean(false);

    /**
     * Set only by setBlackDeviceStatus and never cleared here, so once it is set every later init
     * fails with error 153.
     */
    private static final AtomicBoolean IS_BLACK_DEVICE_INIT = new AtomicBoolean(false);

    /**
     * Volatile because it is written on the Mat thread and read from other threads, including the
     * UI-thread runnables.
     */
    private static volatile boolean isEnableLocalHost = false;

    /**
     * Stays "None" unless a config is given, then comes from the config's local extra; every init
     * report carries it.
     */
    private static String mediation="None";



    /**
     * A call made while a run is in flight returns without touching its callback. Once success or
     * failure clears the flag, a later call runs the whole sequence again.
     */
    public static void init(Activity activity, InitConfiguration config, InitCallback callback) {
        if(!IS_INIT_RUNNING.compareAndSet(false,true)){
            return;
        }
        MatThreadUtil.getInstance().runOnMatThread(new Runnable() {
            @Override
            public void run() {
                InitImp.initImpl(activity, config, callback);
            }
        });
    }

    /**
     * The HTTP client is created first because later steps send requests. The activity may be
     * null: it is then not set on ActLifecycle but is still handed to the receivers and the
     * user-agent lookup. With a null config the app key stays empty and mediation keeps its
     * default.
     */
    private static void initImpl(Activity activity, InitConfiguration config, InitCallback callback) {

        sInitStart = System.currentTimeMillis();

        DravivanHttpClient.initHttpClient();

        ActLifecycle.getInstance().init();
        if (activity != null) {
            ActLifecycle.getInstance().setActivity(activity);
        }

        MatExecutor.init();

        DeviceUtil.obtainUserAgentStr(activity);

        String appKey = "";
        if (config != null) {
            appKey = config.getAppKey();
        }
        // The app key is stored before any request is built, so later code can read it from
        // Preference.
        Preference.APP_KEY.setValue(appKey);
        if (config != null) {
            mediation = PlacementUtils.getMediation(config.getLocalExtra());
        }
        // Event 100 marks the start of init, tagged with the resolved mediation.
        AdsUtil.initReport(100, mediation);

        DebugSwitchApi.registerReceiver(activity);
        ThreadPollSwitchApi.registerReceiver(activity);
        NetworkMonitor.getInstance().startMonitoring();
        NetworkChecker.registerReceiver(activity);
        // The configuration request is issued from the device-id callback, so its timing depends
        // on DeviceUtil rather than on this call returning.
        startInitRequest(config, callback);
        // The localhost probe runs after the request has been started, and its connection attempt
        // can take up to one second.
        isEnableLocalHost = isCleartextTrafficPermittedFor127001();
    }

    /**
     * Resets the flags and clears the stored configuration so a new init starts fresh; the
     * black-device flag is left as it is.
     */
    static void unInit() {
        HAS_INIT.set(false);
        IS_INIT_RUNNING.set(false);
        EventReportManager.getInstance().setConfigurations(null);
        Preference.CONFIGURATION.setValue(null);
    }

    /**
     * Called when the server reports black == 1; this also frees the running guard so the failure
     * can be delivered.
     */
    public static void setBlackDeviceStatus() {
        HAS_INIT.set(false);
        IS_INIT_RUNNING.set(false);
        IS_BLACK_DEVICE_INIT.set(true);
    }

    public static boolean isInit() {
        return HAS_INIT.get();
    }

    public static boolean isBlackDevice() {
        return IS_BLACK_DEVICE_INIT.get();
    }

    public static boolean isEnableLocalHost() {
        return isEnableLocalHost;
    }

    static boolean isInitRunning() {
        return IS_INIT_RUNNING.get();
    }

    /**
     * The steps run in order: ban check, black-device check, ad network manager, then device id.
     * Any Throwable becomes error 151. For example, a null config throws on getAppKey, which is
     * caught here and reported as 151.
     */
    private static void startInitRequest(InitConfiguration config, InitCallback callback) {
        try {
            InternalError error = SdkUtil.banRun(config.getAppKey());
            if (error != null) {
                callbackInitErrorOnUIThread(callback, error);
                return;
            }

            if (isBlackDevice()) {
                error = new InternalError(153, "Init Error: blacklist device");
                // Not reportable, so InitFailRunnable skips the 104 report for this local
                // rejection.
                error.setReportEvent(false);
                callbackInitErrorOnUIThread(callback, error);
                return;
            }

            DravivanAdNetworkManager.getInstance().init();

            // requestConfig is passed as the completion callback, so the configuration request is
            // issued only when DeviceUtil invokes it.
            DeviceUtil.initDeviceId(ApplicationUtil.getInstance().getApplicationContext(),
                    () -> requestConfig(config, callback));
            // Opening the database has its own try, so a failure there is only logged and does not
            // fail init.
            try {
                Context context = ApplicationUtil.getInstance().getApplicationContext();
                if (context != null) {
                    MATDBHelper.getInstance(context).getWritableDatabase();
                }
            } catch (Exception e) {
                DeveloperLog.LogD("init_db  " + "exception : ", e);
            }

        } catch (Throwable e) {
            DeveloperLog.LogD("initOnAsyncThread  exception : ", e);
            CrashUtil.getSingleton().reportSDKException(e);
            InternalError error = new InternalError(151, "Init Unknown Error: " + e.getMessage());
            DeveloperLog.LogE(error + ", " + "initOnAsyncThread");
            callbackInitErrorOnUIThread(callback, error);
        }
    }


    /**
     * Runs from the device-id callback, so the black-device flag is checked again because it may
     * have been set since. Do-not-track status stops init with 152. Otherwise the request URL is
     * built from the init host and app key, and the reply goes to InitRequestCallback.
     */
    private static void requestConfig(InitConfiguration config, InitCallback callback) {
        try {
            DeveloperLog.LogD("Dravivan sdk init request config");


            if (isBlackDevice()) {
                InternalError error = new InternalError(153, "Init Error: blacklist device");
                callbackInitErrorOnUIThread(callback, error);
                return;
            }
            if (DravivanManager.getInstance().isDoNotTrackStatus()) {
                InternalError error = new InternalError(152, "Current user has not authorized data collection.");
                DeveloperLog.LogE(error + ", " + "requestConfig");
                callbackInitErrorOnUIThread(callback, error);
                return;
            }
            String host = CommonConstants.getInitUrl();
            String initUrl = RequestBuilder.buildInitUrl(host, config.getAppKey());
            DeveloperLog.LogD("initUrl = initUrl = " + initUrl);

            ConfigurationHelper.getConfiguration(initUrl, new InitRequestCallback(config.getAppKey(), callback), mediation);

        } catch (Throwable e) {
            DeveloperLog.LogD("requestConfig  " + "exception : ", e);
            CrashUtil.getSingleton().reportSDKException(e);
            InternalError error = new InternalError(151, "Init Unknown Error: " + e.getMessage());
            DeveloperLog.LogE(error + ", " + "requestConfig");
            callbackInitErrorOnUIThread(callback, error);
        }

    }


    /**
     * The debug switch forces developer logging on; otherwise the server's debug field decides (1
     * means on). Errors are reported but never reach the callback, because success has already
     * been posted.
     */
    private static void doAfterGetConfig(String appKey, Configurations configurations) {
        try {
            if (DravivanDebugUtils.debugMode) {
                DeveloperLog.enableDebug(true);
            } else {
                DeveloperLog.enableDebug(configurations.getDebug() == 1);
            }

            preload();

        } catch (Throwable e) {
            DeveloperLog.LogD("doAfterGetConfig  " + "exception : ", e);
            CrashUtil.getSingleton().reportSDKException(e);
        }
    }

    /**
     * Reads the configuration from Preference, so it relies on InitRequestCallback storing it
     * before calling doAfterGetConfig. If nothing is stored, it reports and stops.
     */
    private static void preload() {
        Configurations configurations = Preference.CONFIGURATION.getValue();
        if (configurations == null) {
            CrashUtil.getSingleton().reportSDKException("configurations is null", "InitImp-preload");
            return;
        }
        List<String> resources = configurations.getResources();
        if (resources != null && !resources.isEmpty()) {
            // Each resource URL is downloaded with a null listener, so results are not observed
            // here.
            preDownload(resources);
        }
        Map<String, Placement> pls = configurations.getPls();
        if (pls == null) {
            return;
        }
        // Each configured placement goes through preloadPlacement; a missing placement map skips
        // this step.
        for (Placement placement : pls.values()) {
            preloadPlacement(placement);
        }
    }

    private static void preDownload(List<String> downloadResources) {
        for (String url : downloadResources) {
            DownloadManager2.downloadFile(url, null);
        }
    }

    /**
     * Only placements flagged for preload are loaded, and only interstitial and rewarded-video
     * types; other types are ignored.
     */
    private static void preloadPlacement(Placement placement) {
        DeveloperLog.LogD("preloadPlacement, " + placement);
        if (!placement.isPreload()) {
            return;
        }

        if (placement.getT() == DravivanAdNetworkManager.AD_TYPE_INTERSTITIAL) {
            DravivanAdNetworkManager.getInstance().preLoad(DravivanAdNetworkManager.AD_TYPE_INTERSTITIAL, placement.getId());
        } else if (placement.getT() == DravivanAdNetworkManager.AD_TYPE_REWARDED_VIDEO) {
            DravivanAdNetworkManager.getInstance().preLoad(DravivanAdNetworkManager.AD_TYPE_REWARDED_VIDEO, placement.getId());
        }
    }


    /**
     * Logs right away; the flags are reset later, when the runnable runs on the UI thread.
     */
    private static void callbackInitErrorOnUIThread(InitCallback callback, InternalError result) {

        AdLog.getSingleton().LogE("DravivanAds_Init_Failed", result);

        MatThreadUtil.getInstance().runOnUiThread(new InitFailRunnable(callback, result));
    }

    /**
     * Dereferences configurations, and it is only called after the non-null check in
     * InitRequestCallback.
     */
    private static void callbackInitSuccessOnUIThread(InitCallback callback, Configurations configurations) {
        AdLog.getSingleton().LogD("DravivanAds_Init_Success", configurations.toString());
        MatThreadUtil.getInstance().runOnUiThread(new InitSuccessRunnable(callback));
    }

    /**
     * Sets the flags before calling onSuccess, so isInit() already returns true inside the
     * callback.
     */
    private static class InitSuccessRunnable implements Runnable {

        private final InitCallback mCallback;

        InitSuccessRunnable(InitCallback callback) {
            this.mCallback = callback;
        }

        @Override
        public void run() {
            DeveloperLog.LogD("Dravivan init Success ");
            HAS_INIT.set(true);
            IS_INIT_RUNNING.set(false);
            if (mCallback != null) {
                mCallback.onSuccess();
            }
            // Event 101 reports completion, followed by a server event whose duration is now minus
            // sInitStart.
            AdsUtil.initCompleteReport(101, mediation, sInitStart, isEnableLocalHost, null);
            long duration = System.currentTimeMillis() - sInitStart;
            AdsUtil.reportToServerEvent(101, false,
                    new Pair<>("mediation", mediation),
                    new Pair<>("duration", duration)
            );
            AdsUtil.initCompleteSetUser(mediation, sInitStart);
            // Open Measurement is set up only after success, using the application context.
            OmHelper.init(ApplicationUtil.getInstance().getApplicationContext());
        }
    }

    /**
     * Clears both flags first, so a failed run can be retried from the callback.
     */
    private static class InitFailRunnable implements Runnable {

        private final InitCallback mCallback;
        private final InternalError mError;

        InitFailRunnable(InitCallback callback, InternalError result) {
            this.mError = result;
            this.mCallback = callback;
        }

        @Override
        public void run() {
            DeveloperLog.LogD("Dravivan init error  " + mError);
            IS_INIT_RUNNING.set(false);
            HAS_INIT.set(false);
            // Event 104 is sent only for reportable errors; a null error skips the report but is
            // still passed to onError.
            if (mError != null && mError.getReportEvent()) {
                AdsUtil.initCompleteReport(104, mediation, sInitStart, isEnableLocalHost, mError);
            }
            if (mCallback != null) {
                mCallback.onError(mError);
            }
        }
    }


    /**
     * Handles the configuration reply, decides between the success and failure paths, and closes
     * the response on every path.
     */
    private static class InitRequestCallback implements Request.OnRequestCallback {

        private final InitCallback mCallback;
        private final String appKey;

        InitRequestCallback(String appKey, InitCallback callback) {
            this.appKey = appKey;
            this.mCallback = callback;
        }

        @Override
        public void onRequestSuccess(Response response) {
            try {
                int code = response.code();
                // A non-200 body is parsed as JSON; a non-JSON body throws and ends in the outer
                // catch as 151. black == 1 marks the device and gives 153. Otherwise a reply with
                // code 500 and msg "x" gives 131 "Init Server Error, Response Code: 500 x".
                if (code != 200) {

                    String bodyStr = response.getBodyString();
                    JSONObject jsonObject = new JSONObject(bodyStr);
                    String msg = jsonObject.optString("msg");
                    int black = jsonObject.optInt("black", 0);

                    DeveloperLog.LogE("Dravivan init response : code = " + response.code() + "  msg = " + msg);
                    if (black == 1) {
                        InitImp.setBlackDeviceStatus();
                        InternalError error = new InternalError(153, "Init Error: blacklist device");
                        callbackInitErrorOnUIThread(mCallback, error);
                    } else {
                        InternalError error = new InternalError(131, "Init Server Error, Response Code: " + code + " " + msg);
                        callbackInitErrorOnUIThread(mCallback, error);
                    }
                    return;
                }
                TimeUtils.initT2();
                String responseData = response.getBodyString();
                DeveloperLog.LogD(responseData);

                // An empty or null body on a 200 reply gives error 132.
                if (TextUtils.isEmpty(responseData)) {
                    InternalError error = new InternalError(132, "Init Error: Response data check error");
                    DeveloperLog.LogE(error + ", Dravivan init response data is null: " + responseData);
                    callbackInitErrorOnUIThread(mCallback, error);
                    return;
                }
                Configurations configurations = ConfigurationHelper.parseFormServerResponse(responseData);
                DeveloperLog.LogD("init result: config = " + configurations);
                // A body that does not parse into Configurations gives error 133.
                if (configurations != null) {
                    // The server timestamp is passed to TimeUtils before syncTime, so the clock
                    // sync can use it.
                    TimeUtils.initT3(configurations.getServerTs());
                    TimeUtils.syncTime();

                    DeveloperLog.LogD("Dravivan init request config success");
                    EventReportManager.getInstance().setConfigurations(configurations);

                    // The OkHttp preference is true only when enh2 equals 1.
                    Preference.USE_OKHTTP.setValue(configurations.getEnh2() == 1);
                    Preference.SSL_TIMEOUT.setValue(configurations.getSslTimeout());
                    Preference.NETWORK_READ_TIMEOUT.setValue(configurations.getNetworkReadTimeout());
                    Preference.FAIL_TIMEOUT.setValue(configurations.getFailTimeout());
                    String biUrl = configurations.getBiUrl();
                    // An empty URL resets the preference instead of keeping a value from an
                    // earlier run; the event URL below follows the same rule.
                    if (!TextUtils.isEmpty(biUrl)) {
                        Preference.BI_URL.setValue(biUrl);
                    } else {
                        Preference.BI_URL.resetValue();
                    }
                    String eventUrl = configurations.getEventUrl();
                    if (!TextUtils.isEmpty(eventUrl)) {
                        Preference.SERVER_EVENT_URL.setValue(eventUrl);
                    } else {
                        Preference.SERVER_EVENT_URL.resetValue();
                    }

                    // Must be stored before doAfterGetConfig, because preload reads the
                    // configuration back from Preference.
                    Preference.CONFIGURATION.setValue(configurations);
                    AdsUtil.sReportActive = configurations.getReportActive();
                    // Success is posted before preloading and monitor setup. A Throwable from the
                    // crash, ANR or sampling setup below reaches the outer catch and also posts a
                    // 151 failure.
                    callbackInitSuccessOnUIThread(mCallback, configurations);
                    doAfterGetConfig(appKey, configurations);

                    // Crash collection starts only when the server sends status 1.
                    if (configurations.getCrashCollectStatus() == 1) {
                        CrashUtil.getSingleton().init();
                    }
                    MATAnrMonitorManager.startAnrMonitor(configurations.getAnrTimeout());


                    // The server's duration ratio is passed to a RatioSamplingStrategy for network
                    // event sampling.
                    double durationRatio = configurations.getDurationRatio();
                    NetworkEventListenerFactory.getInstance().setSamplingStrategy(new RatioSamplingStrategy(durationRatio));

                } else {
                    InternalError error = new InternalError(133, "Init Error: Response data parse error");
                    DeveloperLog.LogE(error + ", Dravivan init format config is null");
                    callbackInitErrorOnUIThread(mCallback, error);
                }
                // Runs after both the parse-success and parse-failure branches, but not after the
                // non-200 or empty-body returns or an exception.
                Cache.init();
            } catch (Throwable e) {
                CrashUtil.getSingleton().reportSDKException(e);
                InternalError error = new InternalError(151, "Init Unknown Error: " + e.getMessage());
                DeveloperLog.LogE(error + ", request config exception:" + e);
                callbackInitErrorOnUIThread(mCallback, error);
            } finally {
                // Closes the response on every path, including the early returns.
                IOUtil.closeQuietly(response);
            }
        }

        @Override
        public void onRequestFailed(String error) {

            InternalError result = new InternalError(135, "Init Request Error: " + error);
            DeveloperLog.LogE("request config failed : " + result + ", error:" + error);
            callbackInitErrorOnUIThread(mCallback, result);
            NetworkCheckHelper.getInstance().check(error);

        }
    }

    private static boolean isCleartextTrafficPermittedFor127001() {
        boolean hasLocalHost = false;

        try {
            URL url = new URL("http://127.0.0.1");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1000);
            conn.connect();
            conn.disconnect();
            hasLocalHost = true;

        } catch (IOException e) {
            String str = e.getMessage();
            if (TextUtils.isEmpty(str)) {
                hasLocalHost = false;
            } else {
                hasLocalHost = !str.contains("Cleartext HTTP traffic");

            }
        }
        DeveloperLog.LogD("hasLocalHost=" + hasLocalHost);
        return hasLocalHost;
    }


}
