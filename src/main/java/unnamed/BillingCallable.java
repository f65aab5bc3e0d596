/*
 * Wraps one purchase acknowledgement as a Callable for an executor: call() builds acknowledge
 * params from the request's token, passes them to the billing client and always returns null.
 */
package unnamed;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;

import java.util.concurrent.Callable;

public final class BillingCallable implements Callable {

	public final BillingClient billingClient;
	public final PurchaseParams request;
	public final BillingResponseListener listener;

	public BillingCallable(BillingClient billingClient, PurchaseParams purchaseParams, BillingResponseListener listener) {
		this.billingClient = billingClient;
		this.request = purchaseParams;
		this.listener = listener;
	}

	@Override
	public final Object call() {
		// The method reference adapts the listener to the library's callback, so the outcome
		// arrives there asynchronously, not through call's return value.
		billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(this.request.getToken()).build(), this.listener::onResponse);
		return null;
	}
}
