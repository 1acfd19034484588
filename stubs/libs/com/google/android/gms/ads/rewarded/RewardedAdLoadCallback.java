// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the real library.
// Told whether RewardedAd.load produced an ad.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd rewardedAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
