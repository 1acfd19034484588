// Stand-in for the Google Play Billing Library 4.x (com.android.billingclient:billing), not the real library.
// Told when the connection that startConnection opens is set up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
