/*
 * Lists the subscription products in an AlertDialog and starts the purchase of one that is not
 * already active. onAttach keeps the host as the Playable, and onCreateDialog builds the list
 * adapter and fills it through refresh. onBillingReady asks the Playable's BillingManager for the
 * product details, replaces products in the callback and runs refresh again on the UI thread. Rows
 * are added in the order of products, so a tapped position is also that product's index.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the subscriptions on sale (monthly and yearly); an active one is marked, picking another
 * starts its purchase flow. The host activity is the Playable that knows the purchase state.
 */
public class PurchaseDialogFragment extends DialogFragment {
    public static final List<String> SUBSCRIPTIONS = Arrays.asList("gold_monthly", "gold_yearly");

    public final List<ProductDetails> products = new ArrayList<>();
    public ArrayAdapter<String> adapter;
    public Playable playable;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Playable) playable = (Playable) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // refresh returns early until this adapter exists, so products loaded before the dialog is
        // built only show up through the refresh call below.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.header_subscriptions2)
                .setAdapter(adapter, (d, which) -> onProductPicked(which))
                .setNegativeButton(R.string.cancel, null)
                .create();
        refresh();
        return dialog;
    }

    /** Billing is connected: loads the products on sale. */
    public void onBillingReady(Playable playable) {
        this.playable = playable;
        BillingManager billing = playable.getPlaybackState();
        if (billing == null) return;
        // On a failed response or a null list, products stays empty and refresh shows the single
        // "no products" row.
        billing.queryProductDetails(BillingClient.ProductType.SUBS, SUBSCRIPTIONS, (result, list) -> {
            products.clear();
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) products.addAll(list);
            // refresh changes the adapter, so it is posted to the UI thread, and it is skipped
            // when the fragment has no activity.
            if (getActivity() != null) getActivity().runOnUiThread(this::refresh);
        });
    }

    /** Shows the products with the purchase state, or that none is available. */
    public void refresh() {
        if (adapter == null) return;
        adapter.clear();
        if (products.isEmpty()) {
            adapter.add(getString(R.string.gp_no_products));
        }
        for (ProductDetails p : products) {
            // "gold_monthly" is checked with isPlaying and every other id with isPaused; an active
            // row gets " ✓" after its title.
            boolean active = playable != null && ("gold_monthly".equals(p.getProductId()) ? playable.isPlaying() : playable.isPaused());
            adapter.add(p.getTitle() + (active ? " \u2713" : ""));
        }
        adapter.notifyDataSetChanged();
    }

    public void onProductPicked(int which) {
        // The "no products" placeholder sits at position 0 while products is empty, so tapping it
        // gives 0 >= 0 and does nothing.
        if (which >= products.size() || playable == null || getActivity() == null) return;
        ProductDetails p = products.get(which);
        boolean active = "gold_monthly".equals(p.getProductId()) ? playable.isPlaying() : playable.isPaused();
        // Picking a subscription that is already active does nothing.
        if (!active) playable.getPlaybackState().launchBillingFlow(getActivity(), p);
    }
}
