/*
 * Owns one PurchaseReceiver built with this manager and the given listeners. It registers or
 * unregisters that receiver with the stored Context for two billing broadcast actions, so each
 * call uses the same Context.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;

public final class PurchaseManager {
    public final PurchaseReceiver receiver;
    public final Context context;

    public PurchaseManager(Context context, BillingCallback inAppData, BillingEventListener eventListener) {
        this.context = context;
        // inAppData is not stored, and the receiver gets null in place of a purchase listener.
        receiver = new PurchaseReceiver(this, null, eventListener, null);
    }

    public static PurchaseReceiver getReceiver(PurchaseManager manager) {
        return manager.receiver;
    }

    /**
     * Always returns null after releasing the receiver.
     */
    public final BillingCallback releaseReceiver() {
        PurchaseReceiver.release(receiver);
        return null;
    }

    public final PurchaseListener getPurchaseListener() {
        return PurchaseReceiver.getListener(receiver);
    }

    public final void unregister() {
        receiver.unregister(context);
    }

    public final void register() {
        final IntentFilter receiverFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        receiverFilter.addAction("com.android.vending.billing.ALTERNATIVE_BILLING");
        receiver.register(context, receiverFilter);
    }

    public PurchaseManager(Context context, PurchaseListener purchaseListener, BillingChoiceListener choiceListener, BillingEventListener eventListener) {
        this.context = context;
        receiver = new PurchaseReceiver(this, purchaseListener, choiceListener, eventListener, null);
    }

}
