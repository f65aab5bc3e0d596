// Billing stand-in for Play Billing 5/6 (not served): PurchasesUpdatedListener, told about purchases made or changed.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
