/*
 * Base class for one purchasable product tied to an Activity and a Playable host. Subclasses
 * supply the product id and handle a completed purchase. The shared code fills a list row from
 * purchase data and reports an item that is already owned.
 */
package unnamed;

import android.app.Activity;
import android.widget.Toast;

abstract public class ProductPurchaseBase {
    public final Playable host;
    public final Activity activity;

    public ProductPurchaseBase(Activity activity, Playable song) {
        this.host = song;
        this.activity = activity;
    }

    public abstract String getProductId();

    public abstract void onPurchase(PurchaseData purchase);

    public void bindViews(PurchaseData purchase, SkuViewHolder viewHolder) {
        viewHolder.descriptionView.setText(purchase.getDescription());
        viewHolder.priceView.setText(purchase.getPrice());
        viewHolder.stateButton.setEnabled(true);
    }

    /**
     * Shows two toasts in turn, a short one and then a long one, using the context from the host's
     * playback state.
     */
    public void showAlreadyPurchased() {
        Toast.makeText(host.getPlaybackState().getContext(),StringRes.alert_already_purchased,Toast.LENGTH_SHORT).show();
        Toast.makeText(host.getPlaybackState().getContext(),StringRes.alert_already_purchased2,Toast.LENGTH_LONG).show();
    }
}
