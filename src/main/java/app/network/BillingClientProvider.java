package app.network;

import android.content.Context;

import billing.PurchasesListener;

import com.android.billingclient.api.BillingClient;

public abstract class BillingClientProvider {
    private static BillingClient instance = null;
    public static BillingClient getBillingClient(Context context, PurchasesListener listener) {
        return (instance == null? buildBillingClient(context, listener): instance);
    }
    /**
     * Builds a client that sends purchase updates to the given listener and has pending purchases
     * enabled.
     */
    private static BillingClient buildBillingClient(Context context, PurchasesListener listener) {
        return BillingClient.newBuilder(context).enablePendingPurchases().setListener(listener).build();
    }
}
