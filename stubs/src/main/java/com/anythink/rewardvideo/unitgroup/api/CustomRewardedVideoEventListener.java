// Stand-in for TopOn's CustomRewardedVideoEventListener (com.anythink SDK), which no registry
// serves: the rewarded video events this plug-in forwards, nothing more. Plain stand-in, not the
// real library.
package com.anythink.rewardvideo.unitgroup.api;

public interface CustomRewardedVideoEventListener {

    void onRewardedVideoAdPlayStart();

    void onRewardedVideoAdPlayFailed(String errorCode, String errorMsg);

    void onRewardedVideoAdPlayEnd();

    void onReward();

    void onRewardedVideoAdPlayClicked();

    void onRewardedVideoAdClosed();
}
