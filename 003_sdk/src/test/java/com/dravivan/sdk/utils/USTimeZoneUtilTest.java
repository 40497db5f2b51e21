/*
 * Checks USTimeZoneUtil.isLikelyInUS against the JVM's default time zone and locale. Each case
 * sets both, and the After method puts the originals back for later tests.
 */
package com.dravivan.sdk.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class USTimeZoneUtilTest {

    /**
     * Captured when JUnit creates the instance for each test, before a case changes anything.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    private static boolean likelyInUs(String zoneId, Locale locale) {
        TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
        Locale.setDefault(locale);
        return USTimeZoneUtil.isLikelyInUS();
    }

    @Test
    public void aListedZoneIsEnoughWhateverTheLocale() {
        assertTrue(likelyInUs("America/Chicago", Locale.FRANCE));
    }

    @Test
    public void anUnlistedZoneNeedsAnAmericanOffsetAndTheEnUsLocale() {
        assertTrue(likelyInUs("America/Toronto", Locale.US));
        assertFalse(likelyInUs("America/Toronto", Locale.CANADA_FRENCH));
        // Berlin with the US locale fails, so the locale alone is not enough.
        assertFalse(likelyInUs("Europe/Berlin", Locale.US));
    }
}
