// Stand-in for the Google Play Billing Library 4.x (com.android.billingclient:billing), not the real library.
// Receives the answer of queryPurchasesAsync: the purchases held for this device.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
