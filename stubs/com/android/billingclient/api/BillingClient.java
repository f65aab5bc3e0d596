// Billing stand-in for Play Billing 5/6 (not served): BillingClient. The connection always succeeds, nothing was
// ever bought (purchase queries return an empty list), no product is on sale (product queries return an empty list)
// and a purchase flow answers ITEM_UNAVAILABLE. Only a test's own call to setTestPurchases can add a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        public static final String PRODUCT_DETAILS = "fff";

        private FeatureType() {
        }
    }

    private static final List<Purchase> testPurchases = new ArrayList<>();

    /** For tests only: purchases the stand-in store reports from now on (null or empty: none). */
    public static synchronized void setTestPurchases(List<Purchase> purchases) {
        testPurchases.clear();
        if (purchases != null) testPurchases.addAll(purchases);
    }

    private static synchronized List<Purchase> purchases() {
        return new ArrayList<>(testPurchases);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is not used here, unlike Play Billing, which connects to the Play Store service
     * through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers OK for any feature name once connected, unlike Play Billing, which can answer
     * FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        return result(BillingResponseCode.OK);
    }

    /** Nothing is on sale, so the flow ends at once with ITEM_UNAVAILABLE and no purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        final BillingResult r = result(BillingResponseCode.ITEM_UNAVAILABLE);
        handler.post(() -> {
            if (listener != null) listener.onPurchasesUpdated(r, null);
        });
        return r;
    }

    /**
     * The product type in params is ignored, so every test purchase is listed for both INAPP and
     * SUBS, whereas Play Billing lists only purchases of the type asked for.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> list = purchases();
        final boolean isReady = ready;
        handler.post(() -> responseListener.onQueryPurchasesResponse(
                result(isReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED),
                isReady ? list : Collections.<Purchase>emptyList()));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final boolean isReady = ready;
        handler.post(() -> responseListener.onProductDetailsResponse(
                result(isReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED),
                new ArrayList<ProductDetails>()));
    }

    /** Only a purchase the store reported can be acknowledged. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase p : purchases()) {
            if (p.getPurchaseToken().equals(params.getPurchaseToken())) code = BillingResponseCode.OK;
        }
        final BillingResult r = result(ready ? code : BillingResponseCode.SERVICE_DISCONNECTED);
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(r));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Records nothing, so in this stub it has no effect on build or on any later call.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }
}
