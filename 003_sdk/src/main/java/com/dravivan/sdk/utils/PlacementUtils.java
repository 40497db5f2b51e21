/*
 * Reads the mediation name from an ad's local extras and finds placements in the configuration
 * stored in Preference.CONFIGURATION. The lookup reports why it failed as a code together with the
 * placement, and getPlacement keeps only the placement. The configuration is read again on every
 * lookup, so a newly stored one is used at once.
 */
package com.dravivan.sdk.utils;

import android.text.TextUtils;

import com.dravivan.sdk.utils.model.Configurations;
import com.dravivan.sdk.utils.model.Placement;
import com.dravivan.sdk.utils.prefs.Preference;

import java.util.Map;

/**
 * Looks up placements in the stored configuration and reads the mediation name from local
 * extras.
 */
public final class PlacementUtils {

    /**
     * Mediation name used when the extras name none, i.e. when the app itself uses the SDK.
     */
    private static final String NO_MEDIATION = "None";

    /** Lookup results of {@link #getPlacement2(String)}. */
    private static final int FOUND = 0;
    private static final int NO_CONFIGURATION = 1;
    private static final int NO_PLACEMENTS = 2;
    private static final int NOT_FOUND = 3;

    private PlacementUtils() {
    }

    /**
     * The "mediation" entry of the extras as text, else the "source" entry (the AdMob adapter
     * names itself that way), else "None". Empty values count as absent.
     */
    public static String getMediation(Map<String, Object> localExtra) {
        if (localExtra == null) {
            return NO_MEDIATION;
        }
        Object mediation = localExtra.get("mediation");
        // The value is judged by its toString, so a non-string value such as a number counts; an
        // empty value falls through to "source".
        if (mediation == null || TextUtils.isEmpty(mediation.toString())) {
            mediation = localExtra.get("source");
        }
        if (mediation == null || TextUtils.isEmpty(mediation.toString())) {
            return NO_MEDIATION;
        }
        // For example {"mediation": "", "source": "abc"} gives "abc", while {} or a null map gives
        // "None".
        return mediation.toString();
    }

    /**
     * The configured placement with this id, or null when there is no configuration or no such
     * placement.
     */
    public static Placement getPlacement(String placementId) {
        // Index 1 is null for every outcome except a found placement, so all failure codes
        // collapse to null here.
        return (Placement) getPlacement2(placementId)[1];
    }

    /**
     * Element 0 is the lookup result as an Integer: 0 found, 1 no configuration stored, 2 the
     * configuration has no placements, 3 no placement with this id (also for an empty id).
     * Element 1 is the Placement, or null unless found.
     */
    public static Object[] getPlacement2(String placementId) {
        Configurations configurations = Preference.CONFIGURATION.getValue();
        if (configurations == null) {
            return new Object[]{NO_CONFIGURATION, null};
        }
        Map<String, Placement> pls = configurations.getPls();
        // A configuration whose placement map is null or empty is reported as NO_PLACEMENTS even
        // when the id is empty.
        if (pls == null || pls.isEmpty()) {
            return new Object[]{NO_PLACEMENTS, null};
        }
        // The map is keyed by the exact id string; an empty id skips the lookup and is reported as
        // NOT_FOUND.
        Placement placement = TextUtils.isEmpty(placementId) ? null : pls.get(placementId);
        if (placement == null) {
            return new Object[]{NOT_FOUND, null};
        }
        // The int codes are autoboxed to Integer, so callers read element 0 with a cast to
        // Integer.
        return new Object[]{FOUND, placement};
    }
}
