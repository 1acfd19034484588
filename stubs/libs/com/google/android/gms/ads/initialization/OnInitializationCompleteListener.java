// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the real library.
// Called back once by MobileAds.initialize.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
