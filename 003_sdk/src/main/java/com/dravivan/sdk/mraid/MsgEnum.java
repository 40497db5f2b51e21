package com.dravivan.sdk.mraid;

/**
 * Messages an MRAID view sends to its manager through {@link RequestHolder#sendAdMsg(MsgEnum)}.
 */
public enum MsgEnum {
    /** The creative has loaded and MRAID is ready: the ad can be shown. */
    MSG_ID_RENDER_SUCCESSFUL,
    /** The user closed the ad from inside the creative (mraid.close()). */
    MSG_ID_AD_CLICK_CLOSED
}
