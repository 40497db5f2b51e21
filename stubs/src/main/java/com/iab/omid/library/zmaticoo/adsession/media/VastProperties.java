// Stand-in for the OM SDK's VastProperties: skip offset, autoplay and position of a video
// creative. Plain stand-in, not the real library.
package com.iab.omid.library.zmaticoo.adsession.media;

public final class VastProperties {

    private final boolean skippable;
    private final Float skipOffset;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(boolean skippable, Float skipOffset, boolean autoPlay, Position position) {
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    /**
     * @param skipOffset seconds after which the video can be skipped
     * @throws IllegalArgumentException when the position is null
     */
    public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean isAutoPlay,
                                                                       Position position) {
        if (position == null) {
            throw new IllegalArgumentException("Position is null");
        }
        return new VastProperties(true, skipOffset, isAutoPlay, position);
    }

    /**
     * @throws IllegalArgumentException when the position is null
     */
    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean isAutoPlay, Position position) {
        if (position == null) {
            throw new IllegalArgumentException("Position is null");
        }
        return new VastProperties(false, null, isAutoPlay, position);
    }

    @Override
    public String toString() {
        return "VastProperties{skippable=" + skippable + ", skipOffset=" + skipOffset
                + ", autoPlay=" + autoPlay + ", position=" + position + "}";
    }
}
