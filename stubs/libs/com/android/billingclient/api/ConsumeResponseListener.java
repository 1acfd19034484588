// Stand-in for the Google Play Billing Library 4.x (com.android.billingclient:billing), not the real library.
// Receives the answer of consumeAsync with the purchase token that was to be consumed.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
