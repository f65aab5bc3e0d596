// Billing stand-in for Play Billing 5/6 (not served): AcknowledgePurchaseResponseListener, told whether an acknowledgement went through.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
