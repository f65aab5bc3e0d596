/*
 * Wraps a billing client for subscription purchases. The constructor builds the client with this
 * object as its purchase listener and connects, and a successful setup then queries owned
 * subscriptions. Actions that need a live connection go through runWhenConnected, which runs them
 * at once when the `connected` flag is set and otherwise starts a new connection that runs them
 * after setup succeeds. Purchases from a query or a live update both pass through
 * onPurchasesUpdated, which checks signatures, acknowledges them, appends them to pendingPurchases
 * under its lock and hands the batch to the callback. After endConnection nulls the client, most
 * entry points return early.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import com.obdera.oruxmapsIGN.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Set true when setup succeeds and false when the service disconnects; runWhenConnected reads
     * it to decide whether to reconnect first.
     */
    public boolean connected;
    public BillingClient billingClient;
    public final Context context;
    public final BillingCallback callback;
    /**
     * Acknowledge results reach ignoreResult, which drops them, so acknowledgment success or
     * failure is never reported.
     */
    public AcknowledgePurchaseResponseListener purchaseResultListener = result -> ignoreResult(result);
    /**
     * Guarded by synchronizing on the list itself: onPurchasesUpdated appends to it and
     * onSubscriptionsQueried clears it first, so after a query it holds just that query's verified
     * purchases.
     */
    public final List pendingPurchases = new ArrayList();
    /**
     * Stays -1 until the first setup finishes, then holds that setup's response code.
     */
    public int lastResponseCode = -1;

    public static void ignoreResult(BillingResult result) {
        //do nothing
    }

    public BillingManager(Context context, BillingCallback callback) {

        this.context = context;
        this.callback = callback;

        // Registering this object as listener routes purchase updates to onPurchasesUpdated;
        // enabling pending purchases is what lets state-2 purchases reach handlePurchase.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // On success queryOnConnect runs, and since `connected` is already true by then,
        // runWhenConnected queries subscriptions directly.
        startConnection(this::queryOnConnect);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
        // Late callbacks arriving after endConnection are dropped here.
        if (billingClient == null)
            return;

        // A null list is reported as an error with an empty message, whatever the response code.
        if (list == null) {
            callback.onError("");
        } else {
            if (billingResult.getResponseCode() == 0) {
                List verifiedPurchases = new ArrayList();
                Iterator iterator = list.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Purchase purchase = (Purchase) iterator.next();
                    // Purchases failing the check are skipped silently: not acknowledged and not
                    // delivered.
                    if (!this.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                        continue;
                    }
                    this.handlePurchase(purchase);
                    verifiedPurchases.add(purchase);
                }

                List toBeDeliveredPurchases;
                // The callback gets a copy of only this batch, not everything accumulated in
                // pendingPurchases.
                synchronized (pendingPurchases) {
                    pendingPurchases.addAll(verifiedPurchases);
                    toBeDeliveredPurchases = new ArrayList(verifiedPurchases);
                }

                callback.onPurchasesLoaded(toBeDeliveredPurchases);
            } else {
                // Any non-zero code, such as a cancelled flow, becomes onError("").
                callback.onError("");
            }
        }
    }

    public final boolean isReady() {
        // Ready means the client exists and reports the subscriptions feature as supported (code
        // 0); this is checked on every call.
        return this.billingClient != null && this.billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0;
    }

    public void endConnection() {
        // Nulling the client afterwards turns every null-checking method into a no-op.
        if (billingClient != null && this.billingClient.isReady()) {
            this.billingClient.endConnection();
        }

        billingClient = null;
    }

    /**
     * A failed setup drops the runnable; with a null client startConnection does nothing, so the
     * runnable never runs.
     */
    public final void runWhenConnected(Runnable runnable) {
        if (this.connected) {
            runnable.run();
        } else {
            startConnection(runnable);
        }

    }

    /**
     * Every onError call in this class passes an empty string.
     */
    public interface BillingCallback {

        void onBillingConnected();

        void onBillingDisconnected();

        void onError(String message);

        void onPurchasesLoaded(List<Purchase> purchases);

    }

    public int getLastResponseCode() {
        return this.lastResponseCode;
    }

    public Context getContext() {
        return this.context;
    }

    public final void handlePurchase(Purchase purchase) {
        if (!this.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            //忽略
            return;
        }

        // Already acknowledged purchases need nothing. State 1 is purchased and is acknowledged;
        // state 2 is pending and only gets a toast, leaving acknowledgment to a later update where
        // the state has become 1.
        if (!purchase.isAcknowledged()) {

            if (purchase.getPurchaseState() == 1) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                billingClient.acknowledgePurchase(params, this.purchaseResultListener);

            } else if (purchase.getPurchaseState() == 2) {
                Toast.makeText(this.context, R.string.gp_pending, Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * The flow is deferred until a connection exists.
     */
    public void launchBillingFlow(Activity activity, ProductDetails flowParams) {
        runWhenConnected(() -> launchFlow(flowParams, activity));
    }

    public final void launchFlow(ProductDetails flowParams, Activity activity) {
        if (billingClient != null) {
            // The product must have at least one subscription offer; the first offer's token is
            // the one bought.
            String obfuscatedAccountId = ((ProductDetails.SubscriptionOfferDetails) flowParams.getSubscriptionOfferDetails().get(0)).getOfferToken();
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(flowParams)
                    .setOfferToken(obfuscatedAccountId)
                    .build());

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Only a thrown exception is reported here; the purchase outcome arrives later through
            // onPurchasesUpdated.
            try {
                billingClient.launchBillingFlow(activity, billingFlowParams);
            } catch (Exception ex) {
                callback.onError("");
            }

        }

    }

    public final void querySubscriptions() {
        if (billingClient == null)
            return;

        // The query is only sent when isReady passes; otherwise the callback gets an error.
        if (isReady()) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), this::onSubscriptionsQueried);
        } else {
            callback.onError("");
        }
    }

    public final void querySkuDetails(List skus, String type, ProductDetailsResponseListener listener) {
        if (billingClient == null) {
            return;
        }

        // One product entry per id, all sharing `type`; e.g. ids ["a","b"] with "subs" give two
        // entries.
        List productList = new ArrayList();
        Iterator iterator = skus.iterator();

        while (iterator.hasNext()) {
            String sku = (String) iterator.next();
            QueryProductDetailsParams.Product skuInfo = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(type)
                    .build();
            productList.add(skuInfo);
        }


        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        // The query is sent only when the "fff" feature check returns 0; otherwise the listener
        // gets a built result with code 6 and an empty list, so it hears back in both cases.
        if (billingClient.isFeatureSupported("fff").getResponseCode() == 0) {
            billingClient.queryProductDetailsAsync(params, listener);
        } else {
            BillingResult result = BillingResult.newBuilder().setResponseCode(6).build();
            listener.onProductDetailsResponse(result, new ArrayList());
        }
    }

    /**
     * Clears pendingPurchases, then replays the queried list through onPurchasesUpdated with a
     * built OK result, so owned subscriptions are verified, acknowledged if needed and delivered
     * like new purchases.
     */
    public final void onSubscriptionsQueried(BillingResult result, List purchases) {
        if (this.billingClient == null)
            return;

        if (result.getResponseCode() == 0) {
            synchronized (pendingPurchases) {
                pendingPurchases.clear();
            }

            BillingResult.Builder empty = BillingResult.newBuilder();
            empty.setResponseCode(0);
            onPurchasesUpdated(empty.build(), purchases);
        } else {
            callback.onError("");
        }
    }

    public void queryOnConnect() {
        runWhenConnected(() -> querySubscriptions());
    }

    public void queryProductDetails(String type, List skus, ProductDetailsResponseListener listener) {
        runWhenConnected(() -> querySkuDetails(skus, type, listener));
    }

    /**
     * The client is read once into a local; with a null client nothing happens and onConnected is
     * never run.
     */
    public final void startConnection(Runnable onConnected) {
        BillingClient localBillingClient = this.billingClient;

        if (localBillingClient != null) {
            localBillingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Order on success: flag set, then onBillingConnected, then onConnected;
                    // lastResponseCode is updated only afterwards, so code running in those
                    // callbacks still sees the previous value.
                    if (billingResult.getResponseCode() == 0) {
                        connected = true;

                        if (callback != null) {
                            callback.onBillingConnected();
                        }

                        if (onConnected != null) {
                            onConnected.run();
                        }
                    } else if (callback != null) {
                        callback.onBillingDisconnected();
                    }

                    lastResponseCode = billingResult.getResponseCode();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // No reconnect is attempted here; the next runWhenConnected call starts one.
                    connected = false;
                }
            });
        }

    }

    public final boolean verifyValidSignature(String signedData, String signature) {

        try {
            // The decoded key, the signed JSON and the signature go to Security2.verifyPurchase;
            // an IOException counts as an invalid signature.
            return Security2.verifyPurchase(StringDecoder.decode("JiMvMSIOJyQpDgJJUSMjMkwiWAUYKHBwdCYoGgYoDXd4IyMqFhIjKyM2PCoHBToxKFM/HiozCW5w\nAzkkAAAQawAabHkRFG9xTgxQfgQgHyYxHRENNytdJzcEGQ4wAQkMIFx6B3pFLG0aNjEgXlxsNxYa\nBCh4ZXEpJQ8gOkMbKS0VIEUtJhsdFz4ECwhOdzoOERE3MX8fMGAHUwgNCw8ve3wBMz8PMzgOWlIX\nTj0rVSYiVBAaWwwDTGBxPi0ZEw0FFDFeQF4APjAMUkR3VwMkKTcBPkcYME0/OA0GMxMLXzM/KHRW\nOX0vRBANFgNPXGJCLlIYDj0aQEEOLjxtAl0LLlA9GRkOFw4VDDMlChxrVC8zASYEHXY6MmwdByAt\ndiI1fXVMAx5RLSQhMSdXSgIYLD0bFjdSGUIwYn08fCQcGSIzFwpEW3oEAWAEM3lvfwNSLSEeR0NT\nDAAoRVAlEVwLWx8tPmFqDR0kLAcEMBIzdF19Xj0zLzVCDnQ4BQ4WAxhZDxAwLys3Mik=\n",
                    "kjfskdfjkii89HJuuUhGYy565ggYGy565jjhUuhhbgy"), signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }



}
