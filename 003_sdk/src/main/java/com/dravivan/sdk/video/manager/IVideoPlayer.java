/*
 * A video engine contract that a view drives without knowing the implementation. The caller passes
 * a render view to prepareVideo, steers playback with resumeVideo, pauseVideo and setVolume, and
 * ends the engine with releasePlayer. The cache queries and the ahead-of-time download, with its
 * switchable progress callback, run alongside playback. All results flow back through the nested
 * PlayerEventListener, whose methods all default to doing nothing, so a listener overrides only
 * the events it needs.
 */
package com.dravivan.sdk.video.manager;

import android.view.View;

/**
 * The player behind {@link com.dravivan.sdk.video.view.ExoVideoView}. The implementation is
 * loaded by class name, so the view only knows this interface. It is created with the video URL
 * and reports back through {@link PlayerEventListener}.
 */
public interface IVideoPlayer {

    /**
     * Builds the player on the given view (a SurfaceView or a TextureView) and prepares the video.
     * Playback starts only once {@link #resumeVideo()} has been asked for.
     */
    void prepareVideo(View view);

    void pauseVideo();

    void resumeVideo();

    void releasePlayer();

    /**
     * 0 is silent, 1 is full volume.
     */
    void setVolume(float volume);

    /**
     * Whether the whole file is in the player's cache. May touch the disk, so not on the UI thread.
     */
    boolean isMediaCached();

    /**
     * Cached share of the file, from 0 to 100.
     */
    float getCachePercent();

    /**
     * Whether the cached part can be played, that is the file's index (moov box) comes first.
     */
    boolean isMoovAtStart();

    /**
     * Starts downloading the file into the cache ahead of playback.
     */
    void startDownload();

    /**
     * Starts forwarding download progress and errors to the listener.
     */
    void openDownloadCallback();

    /**
     * Counterpart of openDownloadCallback: it stops forwarding download progress and errors to the
     * listener.
     */
    void disableDownloadCallback();

    /**
     * Player callbacks. Except where the implementation says otherwise they arrive on the UI
     * thread.
     */
    interface PlayerEventListener {

        /**
         * @param type      the kind of failure as the player classes it (source, renderer,
         *                  unexpected or remote)
         * @param code      the player's error code
         * @param errorMsg  short description
         * @param errorInfo details, may be empty
         */
        default void onPlayError(int type, int code, String errorMsg, String errorInfo) {
        }

        /**
         * Failure of the ahead-of-time download started by startDownload, kept apart from the
         * playback failures that go to onPlayError.
         */
        default void onDownloadError(String errorMsg, String errorInfo) {
        }

        /**
         * The first frame is ready.
         */
        default void onPrepared() {
        }

        /**
         * @param cacheType 1 for the ahead-of-time download, 2 for the cache filled while playing
         * @param percent   0 to 100
         */
        default void onCacheProgress(int cacheType, float percent) {
        }

        /**
         * Times in milliseconds; percent is the played share from 0 to 100.
         */
        default void onPlayProgress(long duration, long currentPosition, float percent) {
        }

        default void onCompletion() {
        }

        default void onVideoSizeChanged(int videoWidth, int videoHeight) {
        }
    }
}
