/*
 * Shows a store screen of five dice packs, where row 0 plays a rewarded ad and rows 1 to 4 start
 * an in-app purchase through the billing client. onCreate loads the rewarded ad, reads the stored
 * user hash and starts the billing connection. Once billing setup succeeds, purchases already
 * owned are handled, then the four pack SKUs are queried and their details go to showProducts,
 * which builds the list. Each handled purchase is reported to the server by SubmitPurchaseTask,
 * and the ad callbacks and the list share the static adStatusView and the rewardedAd field.
 */
package gartaro.dice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

import java.util.Arrays;
import java.util.List;

import app.network.AppUtils;
import app.network.BillingClientProvider;
import app.network.PropertyApi;
import app.network.ResponseParser;
import model.ActionResult;

public class Store extends androidx.fragment.app.FragmentActivity {

    /**
     * Static, so it holds whichever row-0 price view was bound last; the ad load and full-screen
     * callbacks write the ad status into it.
     */
    private static TextView adStatusView;
    /**
     * Stored user hash read in onCreate and sent with every purchase verification request.
     */
    String userToken = null;
    /**
     * A value above 0 is needed for onAdLoaded to keep the ad, and it is attached to the ad as the
     * server-side verification user id.
     */
    static int userId;
    /**
     * Assigned in startBillingConnection before the client connects, so it is set by the time
     * handlePurchases passes it to consumeAsync.
     */
    private ConsumeResponseListener consumeListener;
    /**
     * Non-null only from onAdLoaded (with a positive userId) until the first full-screen callback
     * clears it; row 0 taps check it.
     */
    private RewardedAd rewardedAd;

    private static RecyclerView recyclerView;
    private static RecyclerView.Adapter marketAdapter;
    /**
     * Reports one purchase to the server off the main thread. The progress views are looked up
     * when the task is constructed, so it has to be created after setContentView.
     */
    protected class SubmitPurchaseTask extends AsyncTask {
        String purchaseToken;
        String productId;
        String purchaseState;
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        LottieAnimationView progressAnim = findViewById(R.id.progress_bar2);
        ActionResult result;
        public SubmitPurchaseTask(String pToken, String pId, String pState){
            purchaseToken = pToken;
            productId = pId;
            purchaseState = pState;
        }
        @Override
        protected void onPreExecute() {
            // Pauses one second on the calling thread before showing both progress indicators.
            AppUtils.sleepSeconds(1);
            progressBar.setVisibility(View.VISIBLE);
            progressAnim.setVisibility(View.VISIBLE);

        }
        protected String submitPurchase(Context...args) {
            // Sends the token, product ids, state word and user hash for verification; the parsed
            // status goes into result and the method returns null, so the post-execute step
            // receives null.
            result = ResponseParser.parseStatusResponse(PropertyApi.verifyIap(Store.this, purchaseToken, productId, purchaseState, userToken));
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            progressAnim.setVisibility(View.GONE);
        }

        /**
         * The raw AsyncTask type passes Object arrays; the cast expects the Context[] that callers
         * pass to execute.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return submitPurchase((Context[]) params);
        }

        /**
         * Routes the untyped callback to the String overload, which hides both progress
         * indicators.
         */
        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((String) result);
        }

    }
    /**
     * Static client from BillingClientProvider, shared by the adapter's click handler,
     * handlePurchases and the query methods.
     */
    private static BillingClient billingClient;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Binds parallel arrays indexed by row: row 0 is the rewarded ad, and every other row starts a
     * purchase flow for the SkuDetails whose title matches that row's sku name.
     */
    class MarketAdapter extends RecyclerView.Adapter<MarketAdapter.MarketViewHolder> {

        private String[] titles;

        private String[] prices;

        private Integer[] icons;
        private Context context;
        /**
         * SkuDetails as returned by queryInAppPurchases; their order follows the query response,
         * which is why the click handler searches by title rather than indexing by row.
         */
        private List skuDetails;
        private String[] skuNames;
        public MarketAdapter(String[] titles, String[] skuNames, String[] prices, Integer[] icons, List skuDetails, Context context) {
            this.titles = titles;
            this.prices = prices;
            this.icons = icons;
            this.context = context;
            this.skuDetails = skuDetails;
            this.skuNames = skuNames;
        }

        @Override
        public int getItemCount() {
            // The row count comes from titles alone, so the other arrays must be at least as long.
            return titles.length;
        }

        @Override
        public void onBindViewHolder(MarketViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public void bindItem(MarketViewHolder holder, int position) {

            TextView title = holder.titleView;
            TextView price = holder.priceView;
            ImageView icon = holder.iconView;

            title.setText(titles[position]);
            price.setText(Html.fromHtml(prices[position]));
            icon.setImageResource(icons[position]);
            // Row 0's price view is kept in the static adStatusView so the ad load callbacks in
            // onCreate can update it. A rebind shows the loading text unless an ad is already kept.
            if(position == 0)
            {
                adStatusView = price;
                if (rewardedAd == null)
                    adStatusView.setText(this.context.getResources().getString(R.string.loadingad));
            }
            // The listener captures position at bind time, so it acts on the row this holder was
            // last bound to.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(position == 0)
                    {
                        // Each tap sets a new full-screen callback before showing. Dismissal, a
                        // show failure, or the show itself all clear rewardedAd, so later taps
                        // only log that the ad is not ready until onAdLoaded sets it again.
                        if (rewardedAd != null) {
                            // Set the fullscreen callback.
                            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    rewardedAd = null;
                                    adStatusView.setText(getResources().getString(R.string.nextad));
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    rewardedAd = null;
                                    adStatusView.setText(getResources().getString(R.string.nextad));

                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    rewardedAd = null;
                                    adStatusView.setText(getResources().getString(R.string.nextad));

                                }
                            });
                            rewardedAd.show(Store.this, new OnUserEarnedRewardListener(){
                                @Override
                                public void onUserEarnedReward(RewardItem rewardItem) {
                                    rewardItem.getAmount();
                                    rewardItem.getType();

                                }
                            });

                        } else {
                            Log.d("TAG", "The rewarded ad wasn't ready yet.");
                        }
                    }
                    else {
                        // The last of the first four details whose title contains this row's sku
                        // name wins. If none matches, index 0 is used. skuDetails must hold at
                        // least four entries, or get(i) throws IndexOutOfBoundsException.
                        int skuToUse = 0;
                        for(int i = 0 ; i < 4 ; i++)
                        {
                            if(((SkuDetails) skuDetails.get(i)).getTitle().contains(skuNames[position]))
                                skuToUse = i;
                        }
                        // Launches the purchase for the chosen detail; the outcome comes back
                        // through purchaseListener, which forwards it to onPurchasesUpdated.
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails((SkuDetails)skuDetails.get(skuToUse))
                                .build();
                        billingClient.launchBillingFlow(Store.this, flowParams);
                    }
                }
            });
        }

        @Override
        public MarketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row inflates the market card layout, and MarketViewHolder caches its four views
            // so binding doesn't look them up again.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.element_market_card, parent, false);

            return new MarketViewHolder(view);
        }

        public class MarketViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView priceView;
            ImageView iconView;
            CardView cardView;
            public MarketViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView)itemView.findViewById(R.id.name);
                priceView = (TextView)itemView.findViewById(R.id.price);
                iconView = (ImageView)itemView.findViewById(R.id.imageViewIcon);
                cardView = (CardView)itemView.findViewById(R.id.card_view);
            }
        }
    }

    /**
     * Prices are fixed strings rather than values from the SkuDetails, and details reach the
     * adapter only to start purchase flows. Index i in each array describes the same row.
     */
    private void showProducts(List details) {
        String[] itemTitles = {"Free Pack(5 Dice)","Small Pack(100 Dice)", "Medium Pack(300 Dice)","Large Pack(500 Dice)","Mega Pack(1000 Dice)"};
        String[] skuNames = {"Ad", "Small Dice Pack","Medium Dice Pack","Large Dice Pack","Mega Dice Pack"};
        Integer[] imgResIds = {R.drawable.dice_pack_free, R.drawable.dice_pack_small, R.drawable.dice_pack_medium, R.drawable.dice_pack_large, R.drawable.dice_pack_mega};
        String[] prices = new String[5];
        String playVerb = getResources().getString(R.string.playbutton);
        String currency = this.getResources().getString(R.string.dollar);
        // Row 0 shows the play text plus the ad text, the same text onAdLoaded writes once an ad
        // is ready.
        prices[0] = playVerb + this.getResources().getString(R.string.adtext);
        prices[1] = currency+"1.99";
        prices[2] = currency+"4.99";
        prices[3] = currency+"7.99";
        prices[4] = currency+"14.99";

        // A new adapter replaces any earlier one each time the SKU query succeeds.
        marketAdapter = new MarketAdapter(itemTitles, skuNames, prices, imgResIds, details, this);
        recyclerView.setAdapter(marketAdapter);
        recyclerView.scrollToPosition(0);
    }

    /**
     * A purchase in the PENDING state gets a waiting dialog and is reported as "Pending" without
     * being consumed. Every other state is consumed, confirmed with a dialog and a toast of its
     * product ids, and reported as "Consumed".
     */
    private void handlePurchases(List  purchases) {
        for(Purchase purchase : (List<Purchase>) purchases) {

            if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // Product ids are joined with a comma and a space, so two ids a and b become "a,
                // b".
                String prodId = String.join(", ", purchase.getSkus());
                String purchaseToken = purchase.getPurchaseToken();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Waiting for purchase validation. Please wait on this screen few minutes for slow transactions.").setTitle("Pending.").setIcon(R.mipmap.ic_launcher)
                        .setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // Reports the pending purchase, then skips the consume steps below.
                new SubmitPurchaseTask(purchaseToken, prodId, "Pending").execute(new Context[]{this});
                continue;
            }
            // Pauses one second on the calling thread before consuming.
            AppUtils.sleepSeconds(1);

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            // Consumption is asynchronous: a failure only shows a toast in onConsumeResponse, and
            // the "Consumed" report below is sent without waiting for it.
            billingClient.consumeAsync(consumeParams, consumeListener);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Your purchase is complete. Dice will be deposited.").setTitle("Completed.").setIcon(R.mipmap.ic_launcher)
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            Toast.makeText(this, String.join(", ", purchase.getSkus()),
                    Toast.LENGTH_LONG).show();
            String prodId = String.join(", ", purchase.getSkus());
            String purchaseToken = purchase.getPurchaseToken();
            new SubmitPurchaseTask(purchaseToken, prodId, "Consumed").execute(new Context[]{this});
        }

    }

    /**
     * Purchase updates from the billing client, including the results of launchBillingFlow, go
     * through onPurchasesUpdated.
     */
    private PurchasesUpdatedListener purchaseListener
            = (billingResult, purchases) -> {
        onPurchasesUpdated(billingResult, purchases);
    };

    private void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            showProducts(skuDetailsList);
        }
    }

    /**
     * Only an OK result with a non-null list reaches handlePurchases. A user cancel does nothing,
     * and any other code is shown as a toast.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
        } else {
            // Handle any other error codes.
            Toast.makeText(this, "Error(OPU):"+billingResult.getResponseCode(),Toast.LENGTH_LONG).show();
        }
    }

    private void onConsumeResponse(BillingResult billingResult, String outToken) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(this, "Error(OCR):"+billingResult.getResponseCode(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for the four pack SKUs, and on an OK result showProducts builds the list. If the client
     * is not ready, the user only gets a toast and no list is shown.
     */
    void queryInAppPurchases()
    {
        if (billingClient.isReady()) {
            SkuDetailsParams skuQueryParams =
                    SkuDetailsParams.newBuilder()
                            .setSkusList(Arrays.asList("monocity_small_dicepack","monocity_medium_dicepack", "monocity_large_dicepack", "monocity_mega_dicepack"))
                            .setType(BillingClient.SkuType.INAPP)
                            .build();

            billingClient.querySkuDetailsAsync(skuQueryParams,
                    (billingResult, skuDetailsList) -> {
                        onSkuDetailsResponse(billingResult, skuDetailsList);
                    }
            );
        } else {
            Toast.makeText(this, "Please wait until billing client is ready", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs as a chain: connect, then on a successful setup query owned purchases, handle them, and
     * only then query SKU details. The list therefore appears only after billing setup succeeds.
     */
    public void startBillingConnection() {
        consumeListener
                = (billingResult, outToken) -> {
            onConsumeResponse(billingResult, outToken);
        };

        billingClient = BillingClientProvider.getBillingClient(this, purchaseListener);

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Pauses one second on the calling thread before querying owned purchases.
                    AppUtils.sleepSeconds(1);
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                                    // Purchases still owned from earlier sessions get the same
                                    // handling as new ones before the SKU query starts.
                                    handlePurchases(purchases);
                                    queryInAppPurchases();
                                }

                            });
                } else {
                    Toast.makeText(Store.this, "Error(OBSF):"+billingResult.getResponseCode(),Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        Bundle extras = getIntent().getExtras();
        // Only overwritten when extras exist; because userId is static, an intent without extras
        // leaves the value from an earlier launch.
        if(extras !=null)
        {
            userId = extras.getInt("UserID");
        }
        AdRequest adRequest = new AdRequest.Builder().build();



        // The ad loads alongside the billing connection, so either may finish first; the status
        // text is written only if row 0 has already been bound.
        RewardedAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        rewardedAd = null;
                        // The list may not be shown yet when the ad finishes loading
                        if (adStatusView != null) {
                            adStatusView.setText(getResources().getString(R.string.loadingad)+"failed");
                        }
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        if (adStatusView != null) {
                            adStatusView.setText(getResources().getString(R.string.playbutton)+getResources().getString(R.string.adtext));
                        }
                        // Without a positive userId the loaded ad is dropped: row 0 shows the play
                        // text, but tapping it only logs that the ad is not ready.
                        if(userId > 0) {
                            rewardedAd = ad;
                            ServerSideVerificationOptions extra = new ServerSideVerificationOptions.Builder()
                                    .setUserId(String.valueOf(userId))
                                    .build();
                            rewardedAd.setServerSideVerificationOptions(extra);
                        }
                    }
                });
        // Read before startBillingConnection, so it is set before any SubmitPurchaseTask can be
        // created.
        userToken = AppUtils.getStoredHash(this);
        startBillingConnection();

        // showProducts reads this static field, so it has to be set before the SKU query's
        // callback runs.
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

    }
}
