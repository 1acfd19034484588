// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the real library.
// Told when a full-screen ad is shown, fails to show, or is dismissed.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public static final int ERROR_CODE_AD_REUSED = 1;

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
