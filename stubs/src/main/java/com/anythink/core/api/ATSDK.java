// Stand-in for TopOn's ATSDK (com.anythink SDK), which no registry serves: the GDPR data level
// this plug-in reads, held as plain state that the host sets. Plain stand-in, not the real library.
package com.anythink.core.api;

import android.content.Context;

public class ATSDK {

    /**
     * 0 = personalized, 1 = non-personalized, 2 = unknown (the level before the host sets one).
     */
    private static volatile int sGDPRDataLevel = 2;

    private ATSDK() {
    }

    public static void setGDPRUploadDataLevel(Context context, int level) {
        sGDPRDataLevel = level;
    }

    public static int getGDPRDataLevel(Context context) {
        return sGDPRDataLevel;
    }
}
