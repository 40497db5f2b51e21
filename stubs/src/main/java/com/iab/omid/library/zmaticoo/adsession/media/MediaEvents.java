// Stand-in for the OM SDK's MediaEvents: it checks the values it is given and records the video
// events in order; nothing is measured or sent. Plain stand-in, not the real library.
package com.iab.omid.library.zmaticoo.adsession.media;

import com.iab.omid.library.zmaticoo.adsession.AdSession;

import java.util.ArrayList;
import java.util.List;

public final class MediaEvents {

    private final AdSession adSession;
    private final List<String> events = new ArrayList<>();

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
        record("start duration=" + duration + " volume=" + mediaPlayerVolume);
    }

    public void firstQuartile() {
        record("firstQuartile");
    }

    public void midpoint() {
        record("midpoint");
    }

    public void thirdQuartile() {
        record("thirdQuartile");
    }

    public void complete() {
        record("complete");
    }

    public void pause() {
        record("pause");
    }

    public void resume() {
        record("resume");
    }

    public void bufferStart() {
        record("bufferStart");
    }

    public void bufferFinish() {
        record("bufferFinish");
    }

    public void skipped() {
        record("skipped");
    }

    /**
     * @throws IllegalArgumentException for a volume outside 0..1
     */
    public void volumeChange(float mediaPlayerVolume) {
        checkVolume(mediaPlayerVolume);
        record("volumeChange " + mediaPlayerVolume);
    }

    /**
     * @throws IllegalArgumentException when the type is null
     */
    public void adUserInteraction(InteractionType interactionType) {
        if (interactionType == null) {
            throw new IllegalArgumentException("InteractionType is null");
        }
        record("adUserInteraction " + interactionType);
    }

    private static void checkVolume(float volume) {
        if (volume < 0f || volume > 1f) {
            throw new IllegalArgumentException("Invalid Media volume");
        }
    }

    private void record(String event) {
        events.add(event);
    }
}
