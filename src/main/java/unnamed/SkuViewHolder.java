/*
 * Holds the views of one item row in a RecyclerView and forwards taps on the row's state button to
 * a listener as the row's adapter position.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class SkuViewHolder extends RecyclerView.ViewHolder {

    public interface OnStateClickListener {
        void onStateClick(int position);
    }

    public TextView titleView;
    public TextView priceView;
    public TextView descriptionView;
    public ImageView skuIconView;
    public Button stateButton;

    public SkuViewHolder(View itemView, OnStateClickListener confirmListener) {
        super(itemView);
        titleView = itemView.findViewById(ViewIds2.title);
        priceView = itemView.findViewById(ViewIds2.price);
        descriptionView = itemView.findViewById(ViewIds2.description);
        skuIconView = itemView.findViewById(ViewIds2.sku_icon);

        stateButton = itemView.findViewById(ViewIds2.state_button);
        // The layout may lack the button, and then no click handling is attached.
        if (stateButton != null) {
            stateButton.setOnClickListener((v) -> onStateButtonClicked(confirmListener, v));
        }
    }

    public final void onStateButtonClicked(OnStateClickListener confirmListener, View v) {
        // The position is read at click time and can be RecyclerView.NO_POSITION when the row is
        // no longer bound to an item.
        confirmListener.onStateClick(getAbsoluteAdapterPosition());
    }

}
