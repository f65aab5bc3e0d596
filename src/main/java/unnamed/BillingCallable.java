package unnamed;

import java.util.concurrent.Callable;

public final class BillingCallable implements Callable {

	public final com.android.billingclient.api.a billingClient;
	public final PurchaseParams request;
	public final BillingResponseListener listener;

	public BillingCallable(com.android.billingclient.api.a billingClient, PurchaseParams purchaseParams, BillingResponseListener listener) {
		this.billingClient = billingClient;
		this.request = purchaseParams;
		this.listener = listener;
	}

	@Override
	public final Object call() {
		billingClient.K(this.request, this.listener);
		// Always null; the result is delivered through the listener.
		return null;
	}
}
