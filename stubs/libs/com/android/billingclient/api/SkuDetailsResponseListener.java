// Stand-in for the Google Play Billing Library 4.x (com.android.billingclient:billing), not the real library.
// Receives the answer of querySkuDetailsAsync (the list is null when the query fails).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
