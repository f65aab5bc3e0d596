/*
 * Feeds a RecyclerView from a list of PurchaseData. Creating and binding SkuViewHolder rows is
 * delegated to holderBinder, which must be set before rows are shown. setItems swaps the list
 * reference and refreshes every row.
 */
package unnamed;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter implements ItemProvider {

    public List<PurchaseData> items;
    public SkuDetailsAdapter holderBinder;


    @Override
    public PurchaseData getItem(int index) {
        // A null list or an out-of-range index yields null, which is then passed on to bindRow.
        if (items != null && index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    public void bindItem(SkuViewHolder holder, int position) {
        holderBinder.bindRow(getItem(position), holder);
    }

    @Override
    public SkuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return holderBinder.createViewHolder(parent, viewType);
    }

    public void setHolderBinder(SkuDetailsAdapter holderBinder) {
        this.holderBinder = holderBinder;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public int getItemViewType(int position) {
        // Unlike getItem, a non-null list here needs an in-range position or get throws.
        return items == null ? 0 : items.get(position).getViewType();
    }

    public void setItems(List<PurchaseData> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SkuViewHolder) holder, position);
    }
}
