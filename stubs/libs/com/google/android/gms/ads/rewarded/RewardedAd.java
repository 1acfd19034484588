// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the real library.
// load reaches no ad network: it makes a local stand-in ad and calls onAdLoaded on the main
// thread after returning. show displays nothing: it posts, in this order,
// onAdShowedFullScreenContent, the reward (5 "dice") and onAdDismissedFullScreenContent.
// An ad can be shown once; a second show reports onAdFailedToShowFullScreenContent.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        if (context == null || adUnitId == null || adRequest == null || loadCallback == null) {
            throw new NullPointerException("context, adUnitId, adRequest and loadCallback must not be null");
        }
        RewardedAd ad = new LocalRewardedAd();
        post(() -> loadCallback.onAdLoaded(ad));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void setServerSideVerificationOptions(ServerSideVerificationOptions options);

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The ad that load hands out here. */
    private static final class LocalRewardedAd extends RewardedAd {
        private FullScreenContentCallback callback;
        private ServerSideVerificationOptions options;
        private boolean shown;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        /**
         * The options are only stored and never read in this stub, unlike Google Mobile Ads, which
         * passes their user id on when it verifies the reward server-side.
         */
        @Override
        public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
            this.options = options;
        }

        /**
         * The activity argument is ignored in this stub, unlike Google Mobile Ads, which shows the
         * ad full-screen over that activity.
         */
        @Override
        public void show(Activity activity, OnUserEarnedRewardListener listener) {
            if (shown) {
                post(() -> {
                    if (callback != null) {
                        callback.onAdFailedToShowFullScreenContent(new AdError(
                                FullScreenContentCallback.ERROR_CODE_AD_REUSED,
                                "The ad has already been shown.", "com.google.android.gms.ads"));
                    }
                });
                return;
            }
            shown = true;
            RewardItem reward = new RewardItem() {
                @Override
                public int getAmount() {
                    return 5;
                }

                @Override
                public String getType() {
                    return "dice";
                }
            };
            post(() -> {
                if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                }
            });
            post(() -> {
                if (listener != null) {
                    listener.onUserEarnedReward(reward);
                }
            });
            post(() -> {
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            });
        }
    }
}
