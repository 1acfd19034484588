/*
 * Tests the Store screen against the local billing client, which only ever leaves a launched
 * purchase pending. Each test signs Alice in and opens Store, then waits for the ad row and the
 * four packs. A purchase's outcome is read from the dice count that a freshly opened Bank screen
 * shows in its Sell Dice dialog. The test reaches the paid path by handing Store's private
 * purchase listener a purchase directly. held() uses its own billing client and finds Store's
 * purchases because the local client keeps them in one process-wide list.
 */
package gartaro.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Store: the dice packs through Play Billing, the purchase's verification and the rewarded-ad row. */
@Config(qualifiers = "h1000dp")    // a screen tall enough to show all five rows
public class StoreTest extends ScreenTest {
    /**
     * The numeric user id that Store receives as its UserID extra.
     */
    private static final int ALICE_ID = 5;
    private Store store;

    /** Opens Store as the home's drawer does and waits for the ad row and the four packs. */
    private void openStore(int userId) {
        store = open(Store.class, new Intent().putExtra("UserID", userId));
        // RecyclerView only creates views for rows that fit on screen, so five children need the
        // h1000dp config set on the class.
        waitFor(() -> list().getChildCount() == 5);
    }

    private RecyclerView list() {
        return store.findViewById(R.id.my_recycler_view);
    }

    private View row(int position) {
        // This gives null for a row that is not laid out, so callers rely on openStore having
        // waited for all five.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** The dice the app's next Bank load reports (its load runs after the app's earlier reports). */
    private static String bankDice() {
        // open() makes Bank the last opened screen. Its progress bar going away marks the end of
        // its load, so the dialog shows the current dice.
        Bank bank = open(Bank.class, null);
        waitFor(() -> bank.findViewById(R.id.progress_bar2).getVisibility() == View.GONE);
        bank.findViewById(R.id.selldice).performClick();
        return shadowOf(waitForDialog("Sell Dice")).getMessage().toString();
    }

    /** The purchases Play holds for this device, oldest first. */
    private List<Purchase> held() {
        List<Purchase> purchases = new ArrayList<>();
        // build() throws without a listener or without enablePendingPurchases, so both are set
        // even though this client launches nothing.
        BillingClient client = BillingClient.newBuilder(app).enablePendingPurchases().setListener((r, p) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // The query runs in the setup callback because the local client answers
                // SERVICE_DISCONNECTED with an empty list until startConnection has run.
                client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (r, p) -> purchases.addAll(p));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // This returns only once something is held, so it is called only after a purchase has been
        // launched.
        waitFor(() -> !purchases.isEmpty());
        return purchases;
    }

    @Test
    public void listsTheAdRowAndTheFourPacks() {
        signIn(ALICE);
        openStore(ALICE_ID);
        // Row 0 is the ad row: its price text changes with the ad's state, so only rows 1 to 4
        // have their price checked.
        String[] titles = {"Free Pack(5 Dice)", "Small Pack(100 Dice)", "Medium Pack(300 Dice)", "Large Pack(500 Dice)", "Mega Pack(1000 Dice)"};
        String[] prices = {null, "$1.99", "$4.99", "$7.99", "$14.99"};
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], text(i, R.id.name));
            if (i > 0) assertEquals(prices[i], text(i, R.id.price));
        }
    }

    @Test
    public void unpaidPurchaseIsReportedPendingAndCreditsNothing() {
        signIn(ALICE);
        openStore(ALICE_ID);
        // An earlier dialog may still be the latest one, so the wait below needs a different
        // dialog.
        AlertDialog before = dialog();
        // Row 2 is the Medium Pack: the ad row is 0 and Small is 1.
        row(2).performClick();
        waitFor(() -> dialog() != before && dialog().isShowing());
        assertEquals("Pending.", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Waiting for purchase validation"));
        waitFor(() -> store.findViewById(R.id.progress_bar).getVisibility() == View.GONE);   // the report came back
        List<Purchase> held = held();
        // The local client appends each purchase and the query keeps that order, so the last one
        // held is the newest.
        Purchase launched = held.get(held.size() - 1);
        assertEquals(Collections.singletonList("monocity_medium_dicepack"), launched.getSkus());
        assertEquals(Purchase.PurchaseState.PENDING, launched.getPurchaseState());
        // The count is unchanged, so a pending purchase adds no dice.
        assertTrue(bankDice().contains("maximum of 100 dice"));
    }

    @Test
    public void paidPurchaseIsConsumedAndCredited() throws Exception {
        signIn(ALICE);
        openStore(ALICE_ID);
        // The local client never issues a paid purchase, so the test builds one itself and feeds
        // it to Store's listener.
        Purchase paid = new Purchase("{\"productId\":\"monocity_large_dicepack\",\"purchaseToken\":\"paid-large-1\","
                + "\"purchaseState\":0,\"quantity\":1}", "");
        Field listener = Store.class.getDeclaredField("purchaseListener");
        listener.setAccessible(true);
        ((PurchasesUpdatedListener) listener.get(store)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(paid));
        AlertDialog done = waitForDialog("Completed.");
        assertEquals("Your purchase is complete. Dice will be deposited.", shadowOf(done).getMessage().toString());
        // The toast shows the sku of the purchase.
        assertEquals("monocity_large_dicepack", ShadowToast.getTextOfLatestToast());
        // 100 dice before, plus the Large Pack's 500, gives 600.
        assertTrue(bankDice().contains("maximum of 600 dice"));
    }

    @Test
    public void rewardedAdRow() {
        signIn(ALICE);
        openStore(ALICE_ID);
        // The test waits for the ad row to show that an ad is ready before clicking it.
        waitFor(() -> text(0, R.id.price).equals("Play an ad for 5 Dice"));
        row(0).performClick();
        waitFor(() -> text(0, R.id.price).equals("Next ad soon"));
        // Playing an ad that was ready logs nothing under TAG.
        assertTrue(ShadowLog.getLogsForTag("TAG").isEmpty());

        // openStore replaces store. With UserID 0, a click on the ad row logs that no ad was
        // ready.
        openStore(0);
        row(0).performClick();
        assertEquals("The rewarded ad wasn't ready yet.", ShadowLog.getLogsForTag("TAG").get(0).msg);
    }
}
