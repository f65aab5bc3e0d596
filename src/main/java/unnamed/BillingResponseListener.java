/*
 * Callback interface that is handed one BillingResult per response.
 */
package unnamed;

import com.android.billingclient.api.BillingResult;

public interface BillingResponseListener {
    public void onResponse(BillingResult result);
}
