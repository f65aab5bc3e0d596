package unnamed;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;

/**
 * An extension of {@link RecyclerViewAccessibilityDelegate} whose item delegate
 * lets the {@link Preference} shown at each position initialize its own
 * accessibility node info.
 */
public class PreferenceAccessibilityDelegate extends RecyclerViewAccessibilityDelegate {
	/**
	 * The recycler's delegate
	 */
	public final AccessibilityDelegateCompat defaultDelegate =
			super.getItemDelegate();

	/**
	 * The item delegate handed out to the recycler
	 */
	public final AccessibilityDelegateCompat accessibilityDelegate =
			new AccessibilityDelegateCompat() {

				@Override
				public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
					// The default info is filled in first, so the preference can add to it or
					// override it.
					defaultDelegate.onInitializeAccessibilityNodeInfo(host, info);

					final int position = recyclerView.getChildAdapterPosition(host);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					// Adapters that are not preference adapters keep only the default info.
					if (!(adapter instanceof PreferenceGroupAdapter)) {
						return;
					}

					final PreferenceGroupAdapter preferenceAdapter = (PreferenceGroupAdapter) adapter;
					final Preference preference = preferenceAdapter.getItem(position);
					if (preference == null) {
						return;
					}

					preference.onInitializeAccessibilityNodeInfo(info);
				}

				@Override
				public boolean performAccessibilityAction(View host, int action, Bundle args) {
					return defaultDelegate.performAccessibilityAction(host, action, args);
				}
			};

	/**
	 * The recyclerView to which the delegate is attached
	 */
	public final RecyclerView recyclerView;

	/**
	 * Field initializers run after super() returns and before recyclerView is assigned; the item
	 * delegate reads recyclerView only when it is called.
	 */
	public PreferenceAccessibilityDelegate(RecyclerView recyclerView) {
		super(recyclerView);
		this.recyclerView = recyclerView;
	}

	/**
	 * Every item view gets the preference-aware delegate in place of the default one.
	 */
	@Override
	public AccessibilityDelegateCompat getItemDelegate() {
		return accessibilityDelegate;
	}
}
