// Stand-in for TopOn's CustomRewardedVideoEventListener (com.anythink SDK), which no registry
// serves: the rewarded video events this plug-in forwards, and the replay end it must not send.
// Plain stand-in, not the real library.
package com.anythink.rewardvideo.unitgroup.api;

public interface CustomRewardedVideoEventListener {

    void onRewardedVideoAdPlayStart();

    void onRewardedVideoAdPlayFailed(String errorCode, String errorMsg);

    void onRewardedVideoAdPlayEnd();

    /** The end of a replayed video; this SDK has no replay, so the plug-in never sends it. */
    void onRewardedVideoAdAgainPlayEnd();

    void onReward();

    void onRewardedVideoAdPlayClicked();

    void onRewardedVideoAdClosed();
}
