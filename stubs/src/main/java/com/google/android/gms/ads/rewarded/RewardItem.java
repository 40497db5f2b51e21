// Stand-in for the Google Mobile Ads RewardItem (com.google.android.gms.ads.rewarded), which no
// registry serves whole: a reward's type and amount, and the default reward the AdMob plug-in
// grants. Plain stand-in, not the real library.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {

    /**
     * No type and an amount of 0: the reward when the network gives none of its own.
     */
    RewardItem DEFAULT_REWARD = new RewardItem() {
        @Override
        public String getType() {
            return "";
        }

        @Override
        public int getAmount() {
            return 0;
        }
    };

    String getType();

    int getAmount();
}
