/*
 * Holds one optional set of video lifecycle callbacks, which MediaView reads anew on every
 * playback event, so a host can attach or swap them after the load has finished.
 */
package com.dravivan.sdk.ad.nativead;

import com.dravivan.sdk.ad.video.VideoOptions;

/**
 * Lets a host follow the playback of a native ad's video after the load, in addition to the
 * listener given in the load's VideoOptions. The MediaView showing the video calls both, on the UI
 * thread.
 */
public class VideoController {

    /**
     * Volatile, so callbacks set from any thread are seen by the next event on the UI thread.
     */
    private volatile VideoOptions.VideoAdListener mVideoLifecycleCallbacks;

    /**
     * Replaces the callbacks; null removes them.
     */
    public void setVideoLifecycleCallbacks(VideoOptions.VideoAdListener callbacks) {
        mVideoLifecycleCallbacks = callbacks;
    }

    /**
     * May be null.
     */
    public VideoOptions.VideoAdListener getVideoLifecycleCallbacks() {
        return mVideoLifecycleCallbacks;
    }
}
