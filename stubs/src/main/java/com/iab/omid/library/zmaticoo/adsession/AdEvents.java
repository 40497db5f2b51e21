// Stand-in for the OM SDK's AdEvents: it checks the session state of the load and impression
// events it is given; nothing is kept or sent anywhere. Plain stand-in, not the real library.
package com.iab.omid.library.zmaticoo.adsession;

import com.iab.omid.library.zmaticoo.adsession.media.VastProperties;

public final class AdEvents {

    private final AdSession adSession;
    private boolean loaded;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    /**
     * @throws IllegalArgumentException when the session is null
     * @throws IllegalStateException    when the session is finished or already has AdEvents
     */
    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        if (adSession.isFinished()) {
            throw new IllegalStateException("AdSession is finished");
        }
        if (!adSession.claimAdEvents()) {
            throw new IllegalStateException("AdEvents already exists for AdSession");
        }
        return new AdEvents(adSession);
    }

    /**
     * @throws IllegalStateException when the session is not started or finished, or its
     *                               impression owner is not native
     */
    public void impressionOccurred() {
        checkActive();
        // Checks state only; the real AdEvents also sends the impression on to the session's
        // measurement.
        if (!adSession.getConfiguration().isNativeImpressionOwner()) {
            throw new IllegalStateException("Impression event is not owned by native");
        }
    }

    /** The load event of a display creative. */
    public void loaded() {
        checkActive();
        // Sets the flag only; the real load event is also sent on to the session's measurement.
        markLoaded();
    }

    /**
     * The load event of a video creative, with its skip and autoplay properties.
     *
     * @throws IllegalArgumentException when the properties are null
     */
    public void loaded(VastProperties vastProperties) {
        if (vastProperties == null) {
            throw new IllegalArgumentException("VastProperties is null");
        }
        checkActive();
        markLoaded();
    }

    private void markLoaded() {
        if (loaded) {
            throw new IllegalStateException("Loaded event can only be sent once");
        }
        loaded = true;
    }

    private void checkActive() {
        if (adSession.isFinished()) {
            throw new IllegalStateException("AdSession is finished");
        }
        if (!adSession.isStarted()) {
            throw new IllegalStateException("AdSession is not started");
        }
    }
}
