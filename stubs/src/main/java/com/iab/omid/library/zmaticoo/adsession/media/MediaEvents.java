// Stand-in for the OM SDK's MediaEvents: it checks the values it is given; nothing is kept,
// measured or sent. Plain stand-in, not the real library.
package com.iab.omid.library.zmaticoo.adsession.media;

import com.iab.omid.library.zmaticoo.adsession.AdSession;

public final class MediaEvents {

    private final AdSession adSession;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    /**
     * @throws IllegalArgumentException when the session is null
     */
    public static MediaEvents createMediaEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new MediaEvents(adSession);
    }

    /**
     * @param duration          the video's duration, above 0
     * @param mediaPlayerVolume the player's volume, from 0 to 1
     * @throws IllegalArgumentException for a duration of 0 or less, or a volume outside 0..1
     */
    public void start(float duration, float mediaPlayerVolume) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Invalid Media duration");
        }
        checkVolume(mediaPlayerVolume);
    }

    public void firstQuartile() {
    }

    public void midpoint() {
    }

    public void thirdQuartile() {
    }

    public void complete() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void bufferStart() {
    }

    public void bufferFinish() {
    }

    public void skipped() {
    }

    /**
     * @throws IllegalArgumentException for a volume outside 0..1
     */
    public void volumeChange(float mediaPlayerVolume) {
        checkVolume(mediaPlayerVolume);
    }

    /**
     * @throws IllegalArgumentException when the type is null
     */
    public void adUserInteraction(InteractionType interactionType) {
        if (interactionType == null) {
            throw new IllegalArgumentException("InteractionType is null");
        }
    }

    private static void checkVolume(float volume) {
        if (volume < 0f || volume > 1f) {
            throw new IllegalArgumentException("Invalid Media volume");
        }
    }
}
