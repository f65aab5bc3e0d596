/*
 * Keeps the active-subscription flags and routes billing callbacks to the owning activity. Its
 * inner PurchaseListener is given to the unnamed.BillingManager helper. Each purchase load
 * recomputes the monthly and yearly flags from product ids, then posts onPurchasesUpdated to the
 * UI thread. A connection refreshes the dialog, a disconnection shows a toast and finishes the
 * activity, and an error only shows a toast.
 */
package com.obdera.billingmodule;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class BillingManager {
    public final BaseGamePlayActivity activity;
    public final PurchaseListener billingListener = new PurchaseListener();

    /**
     * Both are false until the first purchase load.
     */
    public boolean monthlyActive, yearlyActive;


    public BillingManager(BaseGamePlayActivity activity) {
        this.activity = activity;
    }

    public PurchaseListener getListener() {
        return billingListener;
    }

    public boolean isMonthlyActive() {
        return monthlyActive;
    }

    public boolean isYearlyActive() {
        return yearlyActive;
    }

    public class PurchaseListener implements unnamed.BillingManager.BillingCallback {

        @Override
        public void onPurchasesLoaded(List<Purchase> list) {
            // Both are reset first, so a subscription missing from a new load turns off. An empty
            // list leaves both false.
            monthlyActive = false;
            yearlyActive = false;

            for (Purchase originalJson : list) {
                // A single purchase can list several products, so every product id is checked. Ids
                // other than the two cases are ignored.
                for (String sku : originalJson.getProducts()) {
                    switch (sku) {
                        case "gold_monthly":
                            monthlyActive = true;
                            break;
                        case "gold_yearly":
                            yearlyActive = true;
                            break;
                    }
                }

            }

            // Posted with runOnUiThread so the view changes in onPurchasesUpdated happen on the UI
            // thread.
            activity.runOnUiThread(activity::onPurchasesUpdated);
        }

        @Override
        public void onBillingConnected() {
            activity.refreshDialog();
        }

        @Override
        public void onBillingDisconnected() {
            // A lost connection ends the whole screen and does not retry.
            activity.showErrorAndFinish();
        }

        @Override
        public void onError(String error) {
            activity.showErrorToast();
        }
    }
}
