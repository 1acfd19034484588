// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the real library.
// The error a failed ad load reports (the stand-in's loads never fail; tests may make one).
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
