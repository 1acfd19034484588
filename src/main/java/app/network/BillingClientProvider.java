/*
 * Hands out a Play Billing client with pending purchases enabled and the caller's purchase
 * listener attached. It returns the static instance when one is set and otherwise builds a new
 * client from the given context.
 */
package app.network;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

public abstract class BillingClientProvider {
    private static BillingClient instance = null;
    public static BillingClient getBillingClient(Context context, PurchasesUpdatedListener listener) {
        return (instance == null? buildBillingClient(context, listener): instance);
    }
    private static BillingClient buildBillingClient(Context context, PurchasesUpdatedListener listener) {
        return BillingClient.newBuilder(context).enablePendingPurchases().setListener(listener).build();
    }
}
