package unnamed;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A preference found by the settings search: its key, the preference file it is in and, for a
 * nested screen, that screen's key.
 */
public class SearchResult {
    public final String key;
    public final int xmlResId;
    public final String rootKey;
    public final String title;
    public final String breadcrumbs;

    public SearchResult(String key, int xmlResId, String rootKey, String title, String breadcrumbs) {
        this.key = key;
        this.xmlResId = xmlResId;
        this.rootKey = rootKey;
        this.title = title;
        this.breadcrumbs = breadcrumbs;
    }

    public String getKey() {
        return key;
    }

    public int getXmlResId() {
        return xmlResId;
    }

    public String getRootKey() {
        return rootKey;
    }

    /**
     * Briefly tints the row of the found preference in a shown list, after it has been scrolled to.
     */
    public void highlightIn(PreferenceFragmentCompat fragment) {
        final RecyclerView list = fragment.getListView();
        if (list == null || !(list.getAdapter() instanceof PreferenceGroup.PreferencePositionCallback))
            return;
        final int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        if (position < 0)
            return;
        list.postDelayed(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder == null)
                return;
            final View row = holder.itemView;
            final Drawable old = row.getBackground();
            row.setBackground(new ColorDrawable(0x6633b5e5));
            row.postDelayed(() -> row.setBackground(old), 1000);
        }, 200);
    }
}
