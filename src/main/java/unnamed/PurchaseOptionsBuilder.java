/*
 * Builds one-time product parameters only after enablePendingPurchases has been called; otherwise
 * build throws IllegalArgumentException.
 */
package unnamed;

public final class PurchaseOptionsBuilder {
    public boolean enablePendingPurchases;

    public PurchaseOptionsBuilder(BillingConfig billingConfig) {
    }

    public final PurchaseOptionsBuilder enablePendingPurchases() {
        enablePendingPurchases = true;
        return this;
    }

    public final OneTimeProductParams build() {
        if (!enablePendingPurchases) {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }
        return new OneTimeProductParams(true, false, null);
    }
}
