// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the real library.
// A reward granted by a rewarded ad (the stand-in grants 5 "dice").
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
