// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the real library.
// The status that MobileAds.initialize hands to its listener (it carries nothing here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
