// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the real library.
// A request for an ad; it carries no targeting here.
package com.google.android.gms.ads;

public class AdRequest {
    protected AdRequest(Builder builder) {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
