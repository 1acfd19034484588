// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the real library.
// Told of the reward the user earned by watching a rewarded ad.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
