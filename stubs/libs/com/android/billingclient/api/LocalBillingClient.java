// Stand-in for the Google Play Billing Library 4.x (com.android.billingclient:billing), not the real library.
// The client that BillingClient.Builder builds here. The Play Store is absent, so it answers
// UNPAID: startConnection answers OK; sku details come from its own small product listing; a
// launched purchase is recorded as PENDING in a process-wide list held for this device and is
// never made paid; a pending purchase cannot be consumed. Callbacks are posted to the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LocalBillingClient extends BillingClient {

    /** The store's catalogue: sku -> details JSON. */
    private static final Map<String, String> CATALOGUE = new LinkedHashMap<>();
    static {
        // This catalogue is fixed in code, unlike the real client, which gets its products and
        // prices from Google Play.
        listProduct("monocity_small_dicepack", "Small Dice Pack", "$1.99", 1_990_000L);
        listProduct("monocity_medium_dicepack", "Medium Dice Pack", "$4.99", 4_990_000L);
        listProduct("monocity_large_dicepack", "Large Dice Pack", "$7.99", 7_990_000L);
        listProduct("monocity_mega_dicepack", "Mega Dice Pack", "$14.99", 14_990_000L);
    }

    /** One purchase held for this device, with the product type it was bought under. */
    private static final class Held {
        final String type;
        final Purchase purchase;

        Held(String type, Purchase purchase) {
            this.type = type;
            this.purchase = purchase;
        }
    }

    /** Purchases held for this device, shared by every client in the process. */
    private static final List<Held> HELD = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    LocalBillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.purchasesUpdatedListener = listener;
    }

    private static void listProduct(String sku, String title, String price, long micros) {
        try {
            CATALOGUE.put(sku, new JSONObject()
                    .put("productId", sku)
                    .put("type", SkuType.INAPP)
                    .put("title", title)
                    .put("price", price)
                    .put("price_amount_micros", micros)
                    .put("price_currency_code", "USD")
                    .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // This always reports OK on the main thread, while the real client connects to the Play
        // Store service and can report failure or disconnection.
        post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        if (!ready) {
            post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        List<Purchase> found = new ArrayList<>();
        synchronized (HELD) {
            for (Held h : HELD) {
                if (h.type.equals(skuType)) {
                    found.add(h.purchase);
                }
            }
        }
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                String json = CATALOGUE.get(sku);
                if (json != null) {
                    SkuDetails details = new SkuDetails(json);
                    if (details.getType().equals(params.getSkuType())) {
                        found.add(details);
                    }
                }
            }
        } catch (JSONException e) {
            post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.ERROR), null));
            return;
        }
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        SkuDetails details = params == null ? null : params.skuDetails();
        if (details == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        if (!CATALOGUE.containsKey(details.getSku())) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        // No payment can be made here, so the purchase stays pending.
        Purchase purchase;
        try {
            // The purchase carries an empty signature and stays pending, while a real purchase is
            // signed by Google Play and can become purchased once paid.
            purchase = new Purchase(new JSONObject()
                    .put("packageName", context.getPackageName())
                    .put("productId", details.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 4)
                    .put("purchaseToken", newToken())
                    .put("quantity", 1)
                    .put("acknowledged", false)
                    .toString(), "");
        } catch (JSONException e) {
            return result(BillingResponseCode.ERROR);
        }
        synchronized (HELD) {
            HELD.add(new Held(details.getType(), purchase));
        }
        List<Purchase> updated = new ArrayList<>();
        updated.add(purchase);
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), updated));
        return result(BillingResponseCode.OK);
    }

    @Override
    public void consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener) {
        String token = consumeParams.getPurchaseToken();
        if (!ready) {
            post(() -> listener.onConsumeResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), token));
            return;
        }
        int code = BillingResponseCode.OK;
        synchronized (HELD) {
            for (int i = 0; i < HELD.size(); i++) {
                Purchase p = HELD.get(i).purchase;
                if (p.getPurchaseToken().equals(token)) {
                    if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        code = BillingResponseCode.ITEM_NOT_OWNED; // a pending purchase cannot be consumed
                    } else {
                        HELD.remove(i);
                    }
                    break;
                }
            }
        }
        int answer = code;
        post(() -> listener.onConsumeResponse(result(answer), token));
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
