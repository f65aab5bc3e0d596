package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds a MultiLevelListView: subclasses say what children an item has and build each row. The
 * tree is shown flat, with the children of expanded items right below them.
 */
public abstract class TreeBaseAdapter {

    /**
     * One shown row: the item, its depth and whether it is open.
     */
    public static class Row implements ItemInfo {
        public final Object item;
        public final int level;
        public final boolean expandable;
        public boolean expanded;

        public Row(Object item, int level, boolean expandable) {
            this.item = item;
            this.level = level;
            this.expandable = expandable;
        }

        @Override
        public int getLevel() {
            return level;
        }

        @Override
        public boolean isExpanded() {
            return expanded;
        }

        /**
         * True when the row has children.
         */
        @Override
        public boolean isChecked() {
            return expandable;
        }
    }

    public List<?> roots = new ArrayList<>();
    public final List<Row> rows = new ArrayList<>();
    public boolean alwaysExpanded;

    public final BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position).item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = rows.get(position);
            return TreeBaseAdapter.this.getView(position, row.item, convertView, row);
        }
    };

    public abstract List getChildren(Object item);

    public abstract boolean hasChildren(Object item);

    public abstract View getView(int position, Object item, View view, ItemInfo info);

    /**
     * Sets the top-level items; all start closed unless the list is always expanded.
     */
    public void setItems(List<?> items) {
        roots = items == null ? new ArrayList<>() : items;
        rows.clear();
        for (Object o : roots)
            addRow(rows.size(), o, 0);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the row at index, and below it its open subtree; returns the index after the last row
     * added.
     */
    public int addRow(int index, Object item, int level) {
        Row row = new Row(item, level, hasChildren(item));
        rows.add(index++, row);
        if (row.expandable && alwaysExpanded) {
            row.expanded = true;
            for (Object child : getChildren(item))
                index = addRow(index, child, level + 1);
        }
        return index;
    }

    public void setAlwaysExpanded(boolean alwaysExpanded) {
        this.alwaysExpanded = alwaysExpanded;
        setItems(roots);
    }

    /**
     * Opens a closed row or closes an open one; rows without children, and every row while the
     * list is always expanded, stay as they are.
     */
    public void toggle(int position) {
        Row row = rows.get(position);
        if (!row.expandable || alwaysExpanded)
            return;
        if (row.expanded) {
            int end = position + 1;
            while (end < rows.size() && rows.get(end).level > row.level)
                end++;
            rows.subList(position + 1, end).clear();
            row.expanded = false;
        } else {
            row.expanded = true;
            int index = position + 1;
            for (Object child : getChildren(row.item))
                index = addRow(index, child, row.level + 1);
        }
        listAdapter.notifyDataSetChanged();
    }

    public Row getRow(int position) {
        return rows.get(position);
    }

    /**
     * Redraws the shown rows, for example after the selection changed.
     */
    public void notifyDataChanged() {
        listAdapter.notifyDataSetChanged();
    }
}
