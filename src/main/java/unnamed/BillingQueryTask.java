/*
 * Runs a billing product query on whatever executor calls it and passes the outcome to a
 * SkuResultListener. call() takes the billing result and list from the SkuQueryResult that a.u
 * returns, and it always returns null.
 */
package unnamed;

import com.google.android.gms.internal.play_billing.zzu;

import java.util.concurrent.Callable;

public final class BillingQueryTask implements Callable {
    public final com.android.billingclient.api.a client;
    public final String productType;
    public final SkuResultListener callback;

    public BillingQueryTask(com.android.billingclient.api.a self, String skuType, SkuResultListener listener) {
        this.client = self;
        this.productType = skuType;
        this.callback = listener;
    }

    @Override
    public final Object call() {
        SkuQueryResult skuInfoResult = com.android.billingclient.api.a.u(this.client, this.productType, 9);
        // A null list is never forwarded: the listener gets zzu.zzk() in its place, together with
        // the same billing result.
        if (skuInfoResult.getSkuList() != null) {
            this.callback.onResult(skuInfoResult.getBillingResult(), skuInfoResult.getSkuList());
        } else {
            this.callback.onResult(skuInfoResult.getBillingResult(), zzu.zzk());
        }
        return null;
    }
}
