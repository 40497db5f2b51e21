/*
 * Translates Dravivan SDK error codes into MAX adapter errors for the load and show paths, and
 * copies AppLovin's privacy choices into the Dravivan SDK. Both error entry points share one
 * switch and differ only in how they treat a code the switch does not list. updateConsentStatus
 * reads AppLovin's GDPR and do-not-sell flags and forwards each one to DravivanAds only when
 * AppLovin reports it as set. The class keeps no state.
 */
package com.dravivan.sdk;

import android.content.Context;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.utils.ApplicationUtil;
import com.dravivan.sdk.utils.log.AdLog;

public class Utils {

    /**
     * Load-side mapping: a code not listed in the switch becomes NO_FILL.
     */
    static MaxAdapterError toMaxLoadError(int error) {
        return toMaxError(error, true);
    }

    /**
     * Show-side mapping: a code not listed in the switch becomes AD_DISPLAY_FAILED.
     */
    static MaxAdapterError toMaxShowError(int error) {
        return toMaxError(error, false);
    }

    // Maps a Dravivan SDK error code to the matching MAX adapter error.
    private static MaxAdapterError toMaxError(int error, boolean isLoad) {
        MaxAdapterError maxError;
        // A listed code maps the same way whatever isLoad is, so 30101 gives AD_NOT_READY even on
        // a load, and 20105 gives NO_FILL even on a show.
        switch (error) {
            case 20100:
            case 20103:
            case 20107:
            case 20125:
            case 20126:
            case 20128:
            case 20132:
                maxError = MaxAdapterError.INVALID_CONFIGURATION;
                break;
            case 20101:
            case 30108:
                maxError = MaxAdapterError.NOT_INITIALIZED;
                break;
            case 20102:
                maxError = MaxAdapterError.INVALID_LOAD_STATE;
                break;
            case 20105:
            case 20109:
            case 20131:
                maxError = MaxAdapterError.NO_FILL;
                break;
            case 20106:
            case 20129:
                maxError = MaxAdapterError.INTERNAL_ERROR;
                break;
            case 20108:
            case 20110:
            case 20127:
                maxError = MaxAdapterError.BAD_REQUEST;
                break;
            case 20130:
            case 30104:
                maxError = MaxAdapterError.NO_CONNECTION;
                break;
            case 30100:
            case 30102:
            case 30106:
            case 30107:
            case 30115:
            case 40000:
            case 40001:
            case 40002:
            case 40003:
            case 40004:
                maxError = MaxAdapterError.AD_DISPLAY_FAILED;
                break;
            case 30101:
                maxError = MaxAdapterError.AD_NOT_READY;
                break;
            case 30105:
                maxError = MaxAdapterError.MISSING_ACTIVITY;
                break;
            default:
                // Only unlisted codes depend on isLoad. For example, 99999 gives NO_FILL through
                // toMaxLoadError and AD_DISPLAY_FAILED through toMaxShowError.
                if (isLoad) {
                    maxError = MaxAdapterError.NO_FILL;
                } else {
                    maxError = MaxAdapterError.AD_DISPLAY_FAILED;
                }
                break;
        }

        // Logs the input code and the chosen MAX code before the error is built.
        AdLog.getSingleton().LogD(" toMaxError, isLoad = " + isLoad + "  dravivanError = " + error + "  maxError = " + maxError.getErrorCode());
        // Keeps MAX's own code and message, but passes the raw Dravivan code on as the mediated
        // network code, with an empty mediated message.
        return new MaxAdapterError(maxError.getErrorCode(), maxError.getErrorMessage(), error, "");
    }

    public static void updateConsentStatus(Context context) {
        // Any exception from the privacy reads or the Dravivan setters is swallowed. A failure in
        // the GDPR step therefore also skips the do-not-sell step, and the caller gets no signal.
        try {
            // A null context falls back to the application context.
            if (context == null) {
                context = ApplicationUtil.getInstance().getApplicationContext();
            }
            boolean isGDPRSet = AppLovinPrivacySettings.isUserConsentSet(context);
            AdLog.getSingleton().LogD(" [Max], updateConsentStatus, isUserConsentSet = " + isGDPRSet);
            // Consent is forwarded only once the user has set it. Until then, Dravivan's GDPR
            // setting is left untouched.
            if (isGDPRSet) {
                boolean isConsent = AppLovinPrivacySettings.hasUserConsent(context);
                AdLog.getSingleton().LogD(" [Max], updateConsentStatus, hasUserConsent = " + isConsent);
                DravivanAds.setGDPRConsent(isConsent);
            }

            // The do-not-sell flag is checked apart from the GDPR result, with the same rule: it
            // is read and forwarded only once it has been set.
            boolean isDoNotSellSet = AppLovinPrivacySettings.isDoNotSellSet(context);
            AdLog.getSingleton().LogD(" [Max], updateConsentStatus, isDoNotSellSet = " + isDoNotSellSet);
            if (isDoNotSellSet) {
                boolean isDoNotSell = AppLovinPrivacySettings.isDoNotSell(context);
                AdLog.getSingleton().LogD(" [Max], updateConsentStatus, isDoNotSell = " + isDoNotSell);
                DravivanAds.setDoNotSell(isDoNotSell);
            }
        } catch (Exception ignore) {
        }
    }
}
