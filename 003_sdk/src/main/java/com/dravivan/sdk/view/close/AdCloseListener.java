package com.dravivan.sdk.view.close;

import com.dravivan.sdk.ad.utils.CloseReason;

/**
 * Result of an {@link AdCloseView}.
 */
public interface AdCloseListener {

    /**
     * The user picked a reason; the ad should close.
     */
    void onClosed(CloseReason closeReason);

    /**
     * The user went back to the ad.
     */
    void onCloseCancel();
}
