package com.dravivan.sdk;

import android.content.Context;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.dravivan.sdk.core.DravivanAds;
import com.zmaticoo.sdk.base.common.DravivanContext;
import com.zmaticoo.sdk.base.common.logging.ZmaticooLog;

public class Utils {

    /**
     * Use on load paths, so an unlisted code becomes NO_FILL.
     */
    static MaxAdapterError toMaxLoadError(int dravivanError){
        return toMaxError(dravivanError, true);
    }

    /**
     * Use on show paths, so an unlisted code becomes AD_DISPLAY_FAILED.
     */
    static MaxAdapterError toMaxShowError(int dravivanError){
        return toMaxError(dravivanError, false);
    }

    private static MaxAdapterError toMaxError(int dravivanError, boolean isLoadInvoke){
        MaxAdapterError maxError;
        // Listed codes map the same way for load and show. isLoadInvoke only matters in the
        // default branch.
        switch (dravivanError) {
            case 20100:
            case 20103:
            case 20107:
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
                maxError = MaxAdapterError.NO_FILL;
                break;

            case 20106:
                maxError = MaxAdapterError.INTERNAL_ERROR;
                break;

            case 20108:
            case 20110:
                maxError = MaxAdapterError.BAD_REQUEST;
                break;

            case 30100:
            case 30102:
            case 30106:
            case 30107:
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

            case 30104:
                maxError = MaxAdapterError.NO_CONNECTION;
                break;

            case 30105:
                maxError = MaxAdapterError.MISSING_ACTIVITY;
                break;

            default:
                // Unknown codes: load failures count as no fill, show failures as display failures
                if(isLoadInvoke){
                    maxError = MaxAdapterError.NO_FILL;
                }else{
                    maxError = MaxAdapterError.AD_DISPLAY_FAILED;
                }
                break;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(" toMaxError").append(", ").append("isLoad = ").append(isLoadInvoke).append("  dravivanError = ").append(dravivanError).append("  maxError = ").append(maxError.getErrorCode());
        ZmaticooLog.log(ZmaticooLog.AdLogEvent.CUSTOM, new Object[]{builder.toString()});

        // The mapped constant only supplies the MAX code and message. The original Dravivan code is
        // kept as the mediated network code, with an empty mediated message.
        return new MaxAdapterError(maxError.getErrorCode(), maxError.getErrorMessage(), dravivanError,"");

    }

    /**
     * Copies AppLovin's GDPR consent and do-not-sell flags into Dravivan. A null context falls back
     * to the shared DravivanContext. Any exception is swallowed, so callers never see a failure
     * from here.
     */
    public static void updateConsentStatus(Context context) {
        try {
            if (context == null) {
                context = DravivanContext.getInstance().getContext();
            }
            boolean setConsent = AppLovinPrivacySettings.isUserConsentSet(context);
            ZmaticooLog.log(ZmaticooLog.AdLogEvent.CUSTOM, new Object[]{" [Max], " + "updateConsentStatus, isUserConsentSet = " + setConsent});

            // Consent is forwarded only when the user has set it, so an unset value leaves the
            // Dravivan setting untouched.
            if (setConsent) {
                boolean enableConsent = AppLovinPrivacySettings.hasUserConsent(context);
                ZmaticooLog.log(ZmaticooLog.AdLogEvent.CUSTOM, new Object[]{" [Max], " + "updateConsentStatus, hasUserConsent = " + enableConsent});
                DravivanAds.setGDPRConsent(enableConsent);
            }

            boolean setDoNotSell = AppLovinPrivacySettings.isDoNotSellSet(context);
            ZmaticooLog.log(ZmaticooLog.AdLogEvent.CUSTOM, new Object[]{" [Max], " + "updateConsentStatus, isDoNotSellSet = " + setDoNotSell});

            // The do-not-sell flag feeds Dravivan's do-not-track setting, again only once it has
            // been set.
            if (setDoNotSell) {
                boolean enableDoNotSell = AppLovinPrivacySettings.isDoNotSell(context);
                ZmaticooLog.log(ZmaticooLog.AdLogEvent.CUSTOM, new Object[]{" [Max], " + "updateConsentStatus, isDoNotSell = " + enableDoNotSell});
                DravivanAds.setDoNotTrackStatus(enableDoNotSell);
            }
        }catch (Exception e){
        }
    }
}
