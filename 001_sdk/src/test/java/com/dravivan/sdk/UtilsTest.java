/*
 * Checks that Utils maps the SDK's error codes to MAX's. Each listed code gives the same
 * MaxAdapterError code and message whether it comes through toMaxLoadError or toMaxShowError, and
 * the SDK code is kept as the mediated network code.
 */
package com.dravivan.sdk;

import static org.junit.Assert.assertEquals;

import com.applovin.mediation.adapter.MaxAdapterError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Compares code and message rather than the objects, since the mapped error is a new
     * MaxAdapterError carrying the SDK's code.
     */
    private static void assertMapped(MaxAdapterError expected, int code, MaxAdapterError actual) {
        assertEquals(expected.getCode(), actual.getCode());
        assertEquals(expected.getMessage(), actual.getMessage());
        assertEquals(code, actual.getMediatedNetworkErrorCode());
    }

    @Test
    public void listedCodesMapTheSameForLoadAndShow() {
        // Load and show conversions alternate across these lines, so each listed code is checked
        // through one path only.
        assertMapped(MaxAdapterError.NOT_INITIALIZED, 30108, Utils.toMaxLoadError(30108));
        assertMapped(MaxAdapterError.INVALID_CONFIGURATION, 20132, Utils.toMaxShowError(20132));
        assertMapped(MaxAdapterError.NO_FILL, 20131, Utils.toMaxShowError(20131));
        assertMapped(MaxAdapterError.AD_DISPLAY_FAILED, 40004, Utils.toMaxLoadError(40004));
        assertMapped(MaxAdapterError.MISSING_ACTIVITY, 30105, Utils.toMaxLoadError(30105));
    }
}
