/*
 * Pairs a view with its obstruction purpose so OM registration can read both from one object.
 */
package com.dravivan.sdk.om;

import android.view.View;

import com.iab.omid.library.zmaticoo.adsession.FriendlyObstructionPurpose;

/**
 * A view drawn over the ad that OM measurement should not count against viewability (logo, close
 * button, progress bars, click blockers), with the purpose it is registered for.
 */
public class OmFriendlyViewBean {

    public final View view;
    public final FriendlyObstructionPurpose purpose;
    /**
     * Optional detail for the obstruction; null when none is given.
     */
    public final String reason;

    /**
     * This constructor always leaves reason null.
     */
    public OmFriendlyViewBean(View view, FriendlyObstructionPurpose purpose) {
        this.view = view;
        this.purpose = purpose;
        this.reason = null;
    }
}
