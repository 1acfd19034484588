// Stand-in for the Google Play Billing Library 4.x (com.android.billingclient:billing), not the real library.
// Told of purchases made or updated through launchBillingFlow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
