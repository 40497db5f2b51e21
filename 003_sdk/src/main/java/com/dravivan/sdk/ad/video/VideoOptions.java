/*
 * Immutable playback settings for a native ad's video. A Builder collects the start-muted flag and
 * an optional VideoAdListener, and build() copies them into final fields, so later changes to the
 * builder do not alter options already built. VideoAdListener is a base class with empty methods
 * for the playback events.
 */
package com.dravivan.sdk.ad.video;

/**
 * Playback options of a native ad's video. Build with {@link Builder}.
 */
public class VideoOptions {

    private final boolean mStartMuted;
    private final VideoAdListener mVideoAdListener;

    /**
     * Copies the builder's values, so one builder can build several independent VideoOptions.
     */
    private VideoOptions(Builder builder) {
        mStartMuted = builder.mStartMuted;
        mVideoAdListener = builder.mVideoAdListener;
    }

    public boolean isStartMuted() {
        return mStartMuted;
    }

    /**
     * May be null.
     */
    public VideoAdListener getVideoAdListener() {
        return mVideoAdListener;
    }

    public static class Builder {
        /**
         * Videos start muted unless setStartMuted(false) is called before build().
         */
        private boolean mStartMuted = true;
        private VideoAdListener mVideoAdListener;

        /**
         * Defaults to true.
         */
        public Builder setStartMuted(boolean startMuted) {
            mStartMuted = startMuted;
            return this;
        }

        /**
         * Null means no video callbacks.
         */
        public Builder setVideoAdListener(VideoAdListener videoAdListener) {
            mVideoAdListener = videoAdListener;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(this);
        }
    }

    /**
     * Playback events of the video shown in a MediaView. Called on the UI thread. Override the
     * ones needed; the others do nothing.
     */
    public abstract static class VideoAdListener {

        /**
         * The first playback started.
         */
        public void onVideoStart() {
        }

        /**
         * Playback resumed after a pause.
         */
        public void onVideoPlay() {
        }

        public void onVideoPause() {
        }

        public void onVideoEnd() {
        }

        public void onVideoMute(boolean isMute) {
        }
    }
}
