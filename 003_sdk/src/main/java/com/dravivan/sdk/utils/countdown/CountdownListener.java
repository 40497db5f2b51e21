package com.dravivan.sdk.utils.countdown;

/**
 * Events of a {@link Countdown}, delivered on the UI thread.
 */
public interface CountdownListener {

    /**
     * The countdown started; time is the full duration.
     */
    int TYPE_START = 1;

    /**
     * A regular tick, about once a second; time is what is left.
     */
    int TYPE_TICK = 2;

    /**
     * The countdown ran out; time is 0. Sent once, and not after a stop.
     */
    int TYPE_FINISH = 3;

    /**
     * @param type TYPE_START, TYPE_TICK or TYPE_FINISH
     * @param time milliseconds left
     */
    void onCountdown(int type, long time);
}
