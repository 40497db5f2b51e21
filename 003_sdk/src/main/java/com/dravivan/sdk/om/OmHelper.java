/*
 * Wraps the OMID measurement library for the SDK. It activates the library once, creates the
 * partner identity and starts downloading the OM SDK JavaScript whose URL comes from the cached
 * configuration. It then builds ad sessions of two kinds: HTML display sessions bound to a
 * WebView, and native video sessions that carry the OMID script and verification resources taken
 * from the ad's bid data. All state is static and shared, and init sets partner, which both
 * session factories pass into their contexts. If the downloaded script is not yet available, the
 * video factory loads it from the application context instead.
 */
package com.dravivan.sdk.om;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.iab.omid.library.zmaticoo.Omid;
import com.iab.omid.library.zmaticoo.adsession.AdSession;
import com.iab.omid.library.zmaticoo.adsession.AdSessionConfiguration;
import com.iab.omid.library.zmaticoo.adsession.AdSessionContext;
import com.iab.omid.library.zmaticoo.adsession.CreativeType;
import com.iab.omid.library.zmaticoo.adsession.ImpressionType;
import com.iab.omid.library.zmaticoo.adsession.Owner;
import com.iab.omid.library.zmaticoo.adsession.Partner;
import com.iab.omid.library.zmaticoo.adsession.VerificationScriptResource;
import com.dravivan.sdk.ad.utils.DownloadManager2;
import com.dravivan.sdk.bean.AdBean;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.log.DeveloperLog;
import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.prefs.Preference;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class OmHelper {
    /**
     * Set only when activation, partner creation and the download request all finish without an
     * exception, so a failed init leaves it false and a later call tries again.
     */
    private static boolean isInitialized = false;
    /**
     * Created in init and passed into every session context, so init has to run before either
     * factory is called.
     */
    private static Partner partner;
    private static String PARTNER_NAME = "zmaticoo";
    /**
     * Written by the download callback in updateOMJS, or lazily by createAdSessionForVideo when
     * still empty. It is exposed through getOmSDKJavaScript.
     */
    private static String omSDKJavaScript;
    private static final String CONTENT_URL = null;
    private static final String CUSTOM_REFERENCE_DATA = "";

    public static String getOmSDKJavaScript() {
        return omSDKJavaScript;
    }
    public static boolean isInitialized() {
        return isInitialized;
    }
    private OmHelper (){}

    /**
     * om sdk init
     */
    @MainThread
    public static void init (@NonNull Context context){
        // Repeated calls return at once, so activation and the script download happen at most once
        // after a successful init.
        if (isInitialized){
            return;
        }
        try {
            Omid.activate((context.getApplicationContext()));
            partner = Partner.createPartner(PARTNER_NAME, "1.8.6.2");
            // This only requests the download, and omSDKJavaScript is assigned inside the callback
            // rather than by this call.
            updateOMJS();
            Omid.updateLastActivity();
            DeveloperLog.LogD("om sdk init success");
        }catch (Exception e){
            // Returning here skips the flag assignment below, leaving the helper uninitialized.
            DeveloperLog.LogD("om sdk init Exception: " + e);
            return;
        }
        isInitialized = true;
    }

    public static void updateLastActivity(){
        DeveloperLog.LogD("om updateLastActivity");
        Omid.updateLastActivity();
    }

    private static void updateOMJS (){
        DeveloperLog.LogD("om updateOMJS, start");
        // A missing configuration or an empty OM JS URL ends the update quietly, and
        // omSDKJavaScript then stays empty until createAdSessionForVideo falls back to the bundled
        // loader.
        Configurations configurations = Preference.CONFIGURATION.getValue();
        if (configurations == null){
            DeveloperLog.LogD("om updateOMJS, configurations is null, return");
            return;
        }
        String url = configurations.getOmJsUrl();
        if (TextUtils.isEmpty(url)){
            DeveloperLog.LogD("om updateOMJS, url is empty, return");
            return;
        }
        DownloadManager2.downloadFile(url, new DownloadManager2.OnResDownloaded() {
            @Override
            public void onCompleted(String url, File file) {
                // The downloaded file is turned into script text by OmidJsLoader, replacing any
                // value loaded earlier.
                omSDKJavaScript = OmidJsLoader.getOmidJs(file);
            }
        });
   }

    public static AdSession createAdSessionForHtml(WebView webView) {
        // HTML display session in which the native side owns impression events and no side owns
        // media events (Owner.NONE), so OmSession creates no MediaEvents for it.
        AdSessionConfiguration adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.HTML_DISPLAY,
                ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NONE, false);
        AdSessionContext adSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, webView, CONTENT_URL, CUSTOM_REFERENCE_DATA);
        return AdSession.createAdSession(adSessionConfiguration, adSessionContext);
    }

    public static AdSession createAdSessionForVideo(AdBean adBean) {
        // Hybrid ads count their impression at LOADED, and all others at BEGIN_TO_RENDER; a null
        // adBean keeps BEGIN_TO_RENDER and gets an empty verification list.
        ImpressionType type = ImpressionType.BEGIN_TO_RENDER;
        if (adBean != null && adBean.isHybrid()){
            type = ImpressionType.LOADED;
        }
        AdSessionConfiguration adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.VIDEO,
                type, Owner.NATIVE, Owner.NATIVE, false);
        List<VerificationScriptResource> verifiScripts = createVerificationWithAdBean(adBean);
        // Fallback for when the download has not completed or was skipped. The result is cached in
        // the shared field, so later video sessions reuse it.
        if (TextUtils.isEmpty(omSDKJavaScript)){
            omSDKJavaScript = OmidJsLoader.getOmidJs(ApplicationUtil.getInstance().getApplicationContext());
        }
        AdSessionContext adSessionContext = AdSessionContext.createNativeAdSessionContext(partner, omSDKJavaScript, verifiScripts, CONTENT_URL, CUSTOM_REFERENCE_DATA);
        return AdSession.createAdSession(adSessionConfiguration, adSessionContext);
    }

    /**
     * 初始化omsdk的验证代码
     */
    private static List<VerificationScriptResource> createVerificationWithAdBean(AdBean adBean){
        // Returns an empty, non-null list when the ad, its bid or the bid's omv list is missing,
        // so the native session context always receives a list.
        List<VerificationScriptResource> verificationScriptResourceList = new ArrayList<VerificationScriptResource>();
        if (adBean == null || adBean.getBidBean() == null || adBean.getBidBean().getOmv() == null){
            return verificationScriptResourceList;
        }
        List<OmVerification> verificationList = adBean.getBidBean().getOmv();
        for (OmVerification verification : verificationList){
            try {
                if (verification != null) {
                    // Entries valid with parameters supply vendor, URL and params. Otherwise the
                    // entry is used by URL alone if one is present, and entries with neither are
                    // left out.
                    if (verification.isValidWithParameters()) {
                        String vendor = verification.getVendor();
                        String params = verification.getParams();
                        // A malformed URL throws MalformedURLException, which the catch below
                        // absorbs, so only that entry is dropped and the loop goes on.
                        URL url = new URL(verification.getUrl());
                        DeveloperLog.LogD("om createVerification with para: url=" + verification.getUrl()
                                + "_vendor=" + vendor + "_params=" + params);
                        VerificationScriptResource scriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendor, url, params);
                        verificationScriptResourceList.add(scriptResource);
                    } else if (!TextUtils.isEmpty(verification.getUrl())){
                        URL url = new URL(verification.getUrl());
                        DeveloperLog.LogD("om createVerification without para: url=" + verification.getUrl());
                        VerificationScriptResource scriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url);
                        verificationScriptResourceList.add(scriptResource);
                    }
                }
            }catch (Exception e){
            }
        }
        return verificationScriptResourceList;
    }

}
