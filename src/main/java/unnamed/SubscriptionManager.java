/*
 * Maps the SKUs gold_monthly and gold_yearly to purchase handlers that share one activity and
 * billing listener, and routes purchases to a handler by SKU.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionManager {
  public final Map<String,ProductPurchaseBase> handlersBySku;

  public SubscriptionManager(Activity activity,BillingListener billingListener) {
    Map<String,ProductPurchaseBase> map = new HashMap<>();
    map.put("gold_monthly",new MonthlyPurchaseHandler(activity,billingListener));
    map.put("gold_yearly",new YearlyPurchaseHandler(activity,billingListener));
    this.handlersBySku = map;
  }

  /**
   * Returns every SKU whose handler reports the given product id, in HashMap iteration order; an
   * unmatched id gives an empty list.
   */
  public final List<String> skusOfType(String productId) {
    List<String> result = new ArrayList<>();
    for (String sku : this.handlersBySku.keySet()) {
      if (this.handlersBySku.get(sku).getProductId().equals(productId)) {
        result.add(sku);
      }
    }
    return result;
  }

  /**
   * A SKU outside the two keys finds no handler, and the call on it throws NullPointerException.
   */
  public void processPurchase(PurchaseData purchase,SkuViewHolder viewHolder) {
    this.handlersBySku.get(purchase.getProduct().getSku()).bindViews(purchase,viewHolder);
  }

  /**
   * Despite the name, the handler's onPurchase is what runs.
   */
  public void processRefund(PurchaseData purchase) {
    this.handlersBySku.get(purchase.getProduct().getSku()).onPurchase(purchase);
  }
}
