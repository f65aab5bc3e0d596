/*
 * Builds and fills SKU rows and sends row clicks to a SubscriptionManager created from the
 * activity and the playable. createViewHolder inflates the header layout for view type 0 and the
 * row layout for any other type. bindRow sets the title and passes items with a non-zero state to
 * processPurchase. onStateClick looks the item up by position and passes it to processRefund.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter class for showing SKU detail items.
 */
public class SkuDetailsAdapter implements SkuViewHolder.OnStateClickListener {
    public final SkuModel skuModel;
    public final SubscriptionManager presenter;

    /**
     * Initializes the SkuDetailsAdapter, creating its SubscriptionManager.
     *
     * @param skuModel  The model which retrieves SKUs.
     */
    public SkuDetailsAdapter(Activity activity, SkuModel skuModel, Playable playable) {
        super();
        this.skuModel = skuModel;
        this.presenter = new SubscriptionManager(activity, playable);
    }

    public final SkuViewHolder createViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        SkuViewHolder viewHolder;
        // Both branches build the same holder type; only the inflated layout differs.
        if (!(viewType == 0)) {
            view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.sku_details_row, parent, false);
            viewHolder = new SkuViewHolder(view, this);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.sku_details_row_header, parent, false);
            viewHolder = new SkuViewHolder(view, this);
        }

        return viewHolder;
    }

    @Override
    public void onStateClick(int position)
    {
        SkuItemViewModel item = skuModel.getSku(position);
        // Positions with no SKU are ignored.
        if (item != null) {
            presenter.processRefund(item);
        }

    }

    public SubscriptionManager getPresenter()
    {
        return presenter;
    }

    public void bindRow(SkuItemViewModel itemModel, SkuViewHolder holder) {
        if (itemModel != null) {
            holder.titleView.setText(itemModel.getTitle());

            // Items in state 0 get only their title.
            if (itemModel.getState() != 0) {
                presenter.processPurchase(itemModel, holder);
            }
        }

    }

}
