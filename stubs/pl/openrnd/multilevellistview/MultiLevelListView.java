// multilevellistview (pl.openrnd): small working replacement; a list that shows a tree with open and closed groups.
package pl.openrnd.multilevellistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import unnamed.ItemClickHandler;
import unnamed.TreeBaseAdapter;

/**
 * Shows the rows of a TreeBaseAdapter. A click on a group opens or closes it (unless the list is
 * always expanded) and is reported as a group click; other clicks as item clicks.
 */
public class MultiLevelListView extends FrameLayout {
    public final ListView listView;
    public TreeBaseAdapter adapter;
    public ItemClickHandler onItemClickListener;
    public boolean alwaysExpanded;

    public final AdapterView.OnItemClickListener proxyItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter == null || position < 0 || position >= adapter.rows.size())
                return;
            TreeBaseAdapter.Row row = adapter.getRow(position);
            if (row.expandable) {
                adapter.toggle(position);
                if (onItemClickListener != null)
                    onItemClickListener.onGroupClick(MultiLevelListView.this, view, row.item, row);
            } else if (onItemClickListener != null) {
                onItemClickListener.onItemClick(MultiLevelListView.this, view, row.item, row);
            }
        }
    };

    public MultiLevelListView(Context context) {
        this(context, null);
    }

    public MultiLevelListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiLevelListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        listView = new ListView(context);
        listView.setOnItemClickListener(proxyItemClickListener);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(TreeBaseAdapter adapter) {
        this.adapter = adapter;
        adapter.alwaysExpanded = alwaysExpanded;
        listView.setAdapter(adapter.listAdapter);
    }

    public void setOnItemClickListener(ItemClickHandler listener) {
        this.onItemClickListener = listener;
    }

    /**
     * The listener that turns a row position into a group or item click; rows can call it for
     * clicks on their own parts.
     */
    public AdapterView.OnItemClickListener getOnProxyItemClickListener() {
        return proxyItemClickListener;
    }

    public void setAlwaysExpanded(boolean alwaysExpanded) {
        this.alwaysExpanded = alwaysExpanded;
        if (adapter != null)
            adapter.setAlwaysExpanded(alwaysExpanded);
    }
}
