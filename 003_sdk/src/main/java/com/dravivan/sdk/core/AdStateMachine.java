/*
 * Keeps one volatile state that the transition methods overwrite and the check methods compare
 * against. No transition checks the current state first, so any state can follow any other. All
 * writes go through synchronized methods, which also keep the saved pre-expand state in step with
 * the current one, while the checks read the volatile field without locking. onExpand and
 * backState work as a pair: the first saves the current state and the second restores it, and any
 * other transition out of EXPAND discards the saved value.
 */
package com.dravivan.sdk.core;

import com.dravivan.sdk.utils.log.DeveloperLog;

/**
 * The life cycle state of one ads manager. The machine records where the ad is; the managers
 * decide from these checks what they may do (load, show, call back, destroy).
 *
 * <p>The usual paths are:
 * <ul>
 *     <li>load: IDLE, LOADING, then LOAD_SUCCESS or LOAD_FAILED;</li>
 *     <li>full-screen show: LOAD_SUCCESS, SHOW (show() called, page not yet open), SHOWING
 *     (impression counted), then SHOW_FAILED or the close sequence CLOSE_FAKE, DESTROY, CLOSE;</li>
 *     <li>view ads (banner, native): LOAD_SUCCESS, SHOW (visibility check started), IMPRESSION
 *     (visibility reached), SHOWING;</li>
 *     <li>an expanded MRAID banner goes to EXPAND and back to the state it left.</li>
 * </ul>
 */
public class AdStateMachine {

    private static final String TAG = "AdStateMachine";

    /**
     * The declaration order matters: AbstractAdsManager drops a network result that arrives in
     * LOAD_FAILED or any state declared after it, so only IDLE, LOADING and LOAD_SUCCESS accept a
     * response.
     */
    public enum State {
        /** Nothing loaded yet. */
        IDLE,
        /** A load is running. */
        LOADING,
        /** The ad is loaded, rendered and ready to show. */
        LOAD_SUCCESS,
        /** The load ended with a failure (including a timeout). */
        LOAD_FAILED,
        /** show() was accepted, or a view's visibility check started. */
        SHOW,
        /** A view ad reached the visibility needed for an impression. */
        IMPRESSION,
        /** The impression is counted and the ad is on screen. */
        SHOWING,
        /** The show failed; a new load may start. */
        SHOW_FAILED,
        /** An MRAID ad is expanded; loads are refused until it goes back. */
        EXPAND,
        /** The page closed and the manager is being torn down; the close callback follows. */
        CLOSE_FAKE,
        /** The ad was closed and the close callback was made. */
        CLOSE,
        /** The manager was destroyed. */
        DESTROY
    }

    /**
     * Volatile, so the unsynchronized checks on other threads see the latest state written under
     * the lock.
     */
    private volatile State mState = State.IDLE;
    /**
     * The state that onExpand left, restored by backState.
     */
    private State mStateBeforeExpand;

    public State getState() {
        return mState;
    }

    private synchronized void moveTo(State state) {
        State old = mState;
        // A repeated transition returns early, so calling onLoading twice logs one line and
        // changes nothing.
        if (old == state) {
            return;
        }
        // Any move away from EXPAND other than backState forgets the saved state.
        if (old == State.EXPAND) {
            mStateBeforeExpand = null;
        }
        mState = state;
        // The log line is written inside the lock, so the logged transitions appear in the order
        // they took effect.
        DeveloperLog.LogD(TAG, "state " + old + " -> " + state);
    }

    // ------------------------------------------------------------ transitions

    public void onLoading() {
        moveTo(State.LOADING);
    }

    public void onLoadSuccess() {
        moveTo(State.LOAD_SUCCESS);
    }

    public void onLoadFailed() {
        moveTo(State.LOAD_FAILED);
    }

    public void onShow() {
        moveTo(State.SHOW);
    }

    public void onImpression() {
        moveTo(State.IMPRESSION);
    }

    public void onShowing() {
        moveTo(State.SHOWING);
    }

    public void onShowFailed() {
        moveTo(State.SHOW_FAILED);
    }

    /**
     * Remembers the current state so backState can return to it. A second call while expanded
     * keeps the first saved state.
     */
    public synchronized void onExpand() {
        if (mState == State.EXPAND) {
            return;
        }
        // Example: a banner in SHOWING expands and SHOWING is saved, so backState returns it to
        // SHOWING; if onClose runs first, moveTo clears the saved value and a later backState does
        // nothing.
        mStateBeforeExpand = mState;
        mState = State.EXPAND;
        DeveloperLog.LogD(TAG, "state " + mStateBeforeExpand + " -> " + State.EXPAND);
    }

    /**
     * Leaves EXPAND for the state it was entered from. Does nothing in any other state, so a
     * collapse that arrives after a close or destroy does not revive the ad.
     */
    public synchronized void backState() {
        if (mState != State.EXPAND) {
            return;
        }
        State back = mStateBeforeExpand != null ? mStateBeforeExpand : State.IDLE;
        mStateBeforeExpand = null;
        mState = back;
        DeveloperLog.LogD(TAG, "state " + State.EXPAND + " -> " + back + " (back)");
    }

    /**
     * Closes without a callback: the page is gone, so the manager no longer counts as showing and
     * destroy can run before the real close callback.
     */
    public void onCloseFake() {
        moveTo(State.CLOSE_FAKE);
    }

    public void onClose() {
        moveTo(State.CLOSE);
    }

    public void onDestroy() {
        moveTo(State.DESTROY);
    }

    // ------------------------------------------------------------ checks

    public boolean isLoading() {
        return mState == State.LOADING;
    }

    public boolean isLoadSuccess() {
        return mState == State.LOAD_SUCCESS;
    }

    public boolean isLoadFailed() {
        return mState == State.LOAD_FAILED;
    }

    /**
     * True for SHOW only; a view that has already reached IMPRESSION or SHOWING gives false here,
     * unlike isShowAndShowing.
     */
    public boolean isShow() {
        return mState == State.SHOW;
    }

    public boolean isImpression() {
        return mState == State.IMPRESSION;
    }

    public boolean isShowing() {
        return mState == State.SHOWING;
    }

    /**
     * From an accepted show until the ad leaves the screen: SHOW, IMPRESSION or SHOWING.
     */
    public boolean isShowAndShowing() {
        // The field is read once into a local, so all three comparisons see the same state even if
        // another thread moves it between them.
        State state = mState;
        return state == State.SHOW || state == State.IMPRESSION || state == State.SHOWING;
    }

    public boolean isShowFailed() {
        return mState == State.SHOW_FAILED;
    }

    public boolean isExpand() {
        return mState == State.EXPAND;
    }

    /**
     * CLOSE_FAKE does not count, so this stays false between onCloseFake and onClose.
     */
    public boolean isClose() {
        return mState == State.CLOSE;
    }

    public boolean isDestroy() {
        return mState == State.DESTROY;
    }

    @Override
    public String toString() {
        // Gives only the current state's name, such as "LOAD_SUCCESS"; the saved expand state is
        // not included.
        return String.valueOf(mState);
    }
}
