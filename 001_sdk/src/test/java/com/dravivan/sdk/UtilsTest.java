package com.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.dravivan.sdk.core.DravivanManager;
import com.dravivan.sdk.testing.SdkTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static void assertMapped(MaxAdapterError expected, int code, MaxAdapterError actual) {
        assertEquals(expected.getCode(), actual.getCode());
        assertEquals(expected.getMessage(), actual.getMessage());
        assertEquals(code, actual.getMediatedNetworkErrorCode());
    }

    @Test
    public void listedCodesMapTheSameForLoadAndShow() {
        assertMapped(MaxAdapterError.NOT_INITIALIZED, 30108, Utils.toMaxLoadError(30108));
        assertMapped(MaxAdapterError.INVALID_CONFIGURATION, 20132, Utils.toMaxShowError(20132));
        assertMapped(MaxAdapterError.NO_FILL, 20131, Utils.toMaxShowError(20131));
        assertMapped(MaxAdapterError.AD_DISPLAY_FAILED, 40004, Utils.toMaxLoadError(40004));
        assertMapped(MaxAdapterError.MISSING_ACTIVITY, 30105, Utils.toMaxLoadError(30105));
    }

    @Test
    public void otherCodesFallBackByPhase() {
        assertMapped(MaxAdapterError.NO_FILL, 209, Utils.toMaxLoadError(209));
        assertMapped(MaxAdapterError.AD_DISPLAY_FAILED, 209, Utils.toMaxShowError(209));
    }

    @Test
    public void maxsPrivacyChoicesAreCopied() {
        SdkTesting.reset();
        Context app = RuntimeEnvironment.getApplication();
        AppLovinPrivacySettings.setHasUserConsent(false, app);
        AppLovinPrivacySettings.setDoNotSell(true, app);
        Utils.updateConsentStatus(app);
        assertFalse(DravivanManager.getInstance().isGDPRConsent());
        assertTrue(DravivanManager.getInstance().isDoNotTrackStatus());

        // Without a context, the application's.
        AppLovinPrivacySettings.setHasUserConsent(true, app);
        AppLovinPrivacySettings.setDoNotSell(false, app);
        Utils.updateConsentStatus(null);
        assertTrue(DravivanManager.getInstance().isGDPRConsent());
        assertFalse(DravivanManager.getInstance().isDoNotTrackStatus());
    }
}
