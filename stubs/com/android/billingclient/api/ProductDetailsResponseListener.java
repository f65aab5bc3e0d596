// Billing stand-in for Play Billing 5/6 (not served): ProductDetailsResponseListener, receives the products a query found.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
