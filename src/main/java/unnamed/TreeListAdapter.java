/*
 * Shows a tree of MapTreeNode objects as a flat RecyclerView list. setItems flattens the tree into
 * items, and a tap splices a node's children into or out of that list. A node whose isVisible() is
 * true is treated as collapsed, and expanding it sets the flag to false. Each bind stores the
 * node, its position and its holder as view tags, and the shared listeners read them back to
 * decide what to do. Subclasses add their own per-row work through onBindActions.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

public abstract class TreeListAdapter extends RecyclerView.Adapter {

    protected final Context context;
    /**
     * Flat list in display order; every position passed to a listener indexes into it.
     */
    protected List items = new ArrayList<>();
    private final LeafClickListener leafClickListener;
    private final ItemActionListener longActionListener;
    private final ItemActionListener actionListener;
    private final int closedIconRes;
    private final int leafIconRes;
    private final int openIconRes;
    /**
     * Chosen from the dark or light theme color; the textColor constructor argument is used only
     * for expanded nodes.
     */
    private final int defaultTextColor;
    private final int highlightTextColor;
    /**
     * When false, clicks on expanded nodes that are not selected are ignored.
     */
    private boolean selectable;
    private boolean showActionForParents = true;
    private boolean showActionForLeaves = true;

    /**
     * Always returns true, which consumes the long press even when no listener is set.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (longActionListener != null) {
                MapTreeNode mode = (MapTreeNode) view.getTag(R.string.mode);
                int position = (int) view.getTag(R.string.position);
                TreeViewHolder holder = (TreeViewHolder) view.getTag(R.string.holder);
                longActionListener.onAction(holder, mode, position);
            }

            return true;
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The position tag is the one written at the last bind; the items.size() check below
            // skips expand or collapse when the tag is beyond the list.
            int position = (int) view.getTag(R.string.position);
            MapTreeNode mode = (MapTreeNode) view.getTag(R.string.mode);
            if (!selectable && !mode.isSelected() && mode.isExpanded()) {
                return;
            }
            // Selected nodes go to leafClickListener and are never expanded. Other nodes toggle
            // only when they have a non-empty child list.
            if (mode.isSelected()) {
                if (leafClickListener != null) {
                    leafClickListener.onLeafClick(mode);
                }
            } else if ((mode.getChildren() != null) && !mode.getChildren().isEmpty() && (items.size() > position)) {
                if (mode.isVisible()) {
                    expandItem(mode, position);
                } else {
                    collapseItem(mode, position);
                }
            }
        }
    };

    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (actionListener != null) {
                MapTreeNode mode = (MapTreeNode) view.getTag(R.string.mode);
                int position = (int) view.getTag(R.string.position);
                TreeViewHolder holder = (TreeViewHolder) view.getTag(R.string.holder);
                actionListener.onAction(holder, mode, position);
            }
        }
    };

    public TreeListAdapter(
            Context context,
            LeafClickListener leafClickListener,
            ItemActionListener longActionListener,
            ItemActionListener actionListener,
            int closedIconRes,
            int leafIconRes,
            int openIconRes,
            int textColor) {
        this.context = context;
        this.leafClickListener = leafClickListener;
        this.longActionListener = longActionListener;
        this.actionListener = actionListener;
        this.closedIconRes = closedIconRes;
        this.leafIconRes = leafIconRes;
        this.openIconRes = openIconRes;
        // Resources.getColor(int) without a theme is deprecated but still returns the color.
        this.defaultTextColor = Aplicacion.instance.getResources().getColor(Aplicacion.instance.settings.darkTheme ? R.color.base_d : R.color.base_l);
        this.highlightTextColor = textColor;
    }

    public void setItems(List items) {
        // Builds a new flat list, so the caller's list is not changed, though the node objects
        // themselves are shared. The whole view is refreshed.
        this.items = flattenTree(items);
        notifyDataSetChanged();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setShowActionForParents(boolean showActionForParents) {
        this.showActionForParents = showActionForParents;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void onItemCollapse(RecyclerView.ViewHolder holder, MapTreeNode mode, int position) {
        collapseItem(mode, position);
    }

    /**
     * The subtree is every row after position until the first row whose level is at most node's
     * level; with no such row it runs to the end. Example: a level-0 node at 2 with rows 3–5
     * deeper and row 6 at level 0 gives endIndex 6, so 3 rows are removed.
     */
    private void collapseItem(MapTreeNode node, int position) {
        int startIndex = position + 1;
        int endIndex = items.size();

        // Find the range to remove
        for (int i = startIndex; i < items.size(); i++) {
            MapTreeNode item = (MapTreeNode) items.get(i);
            if (item.getLevel() <= node.getLevel()) {
                endIndex = i;
                break;
            }
            // Expanded, unselected descendants are marked collapsed again, so reopening node shows
            // only its direct children.
            if (!item.isSelected() && !item.isVisible()) {
                item.setVisible(true);
            }
        }
        if (endIndex != -1) {
            // Remove the items and notify the adapter
            items.subList(startIndex, endIndex).clear();
            int itemCount = endIndex - startIndex;
            notifyItemRangeRemoved(startIndex, itemCount);

            // Update the position of the remaining items
            notifyItemRangeChanged(startIndex, itemCount);
            // Rebinds every row from position onward so that their stored position tags match the
            // shifted indices.
            notifyItemRangeChanged(position, items.size() - position);
        }
        node.setVisible(true);
    }

    /**
     * i counts the descendants inserted so far, so index + 1 + i is the current end of
     * flattenedList and children follow their parent directly. Example: [A open with a1, a2; B]
     * gives A, a1, a2 (i becomes 2), then B is added at position 3.
     */
    private List flattenTree(List tree) {
        List flattenedList = new ArrayList<>();
        int i = 0;
        for (int index = 0; index < tree.size(); index++) {
            MapTreeNode node = (MapTreeNode) tree.get(index);
            flattenedList.add(node);
            if (!node.isVisible() && !node.getChildren().isEmpty()) {
                List children = flattenTree(node.getChildren());
                flattenedList.addAll(index + 1 + i, children);
                i += children.size();
            }
        }
        return flattenedList;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder view, int position) {
        bindTreeItem((TreeViewHolder) view, position);
    }

    public void bindTreeItem(TreeViewHolder holder, int position) {
        MapTreeNode node = (MapTreeNode) items.get(position);
        holder.nameView.setText(node.getLabel());
        String designation = node.getTitle();
        if (designation != null) {
            holder.designationView.setText(designation);
        }
        // Visibility is reset on every bind because recycled rows may still show a previous node's
        // designation.
        holder.designationView.setVisibility(designation == null ? View.GONE : View.VISIBLE);
        holder.clickView.setTag(R.string.mode, node);
        holder.clickView.setTag(R.string.position, position);
        holder.clickView.setTag(R.string.holder, holder);
        holder.arrowView.setTag(R.string.mode, node);
        holder.arrowView.setTag(R.string.position, position);
        holder.arrowView.setTag(R.string.holder, holder);
        LinearLayout.LayoutParams cont = (LinearLayout.LayoutParams) holder.contentView.getLayoutParams();
        // Indents 14 dp per level. Example: density 2 and level 3 give (int)28 × 3 = 84 px.
        cont.setMargins((int) (Aplicacion.instance.settings.density * 14) * node.getLevel(), cont.topMargin, cont.rightMargin, cont.bottomMargin);
        if (node.isSelected()) {
            holder.arrowView.setVisibility(View.GONE);
            holder.nameView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        } else {
            // Icon mapping: openIconRes when isExpanded, closedIconRes when collapsed (isVisible
            // true), and leafIconRes otherwise, which includes rows already opened by a tap.
            int icon;
            if (node.isExpanded()) {
                icon = openIconRes;
            } else if (node.isVisible()) {
                icon = closedIconRes;
            } else {
                icon = leafIconRes;
            }
            holder.arrowView.setImageDrawable(IconUtil.getTintedIcon(icon, Aplicacion.instance.settings.iconColor));
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.nameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        if (node.isExpanded()) {
            holder.nameView.setTextColor(highlightTextColor);
        } else {
            holder.nameView.setTextColor(defaultTextColor);
        }
        // The more button shows for selected nodes only when showActionForLeaves is set, and for
        // other nodes only when showActionForParents is set; both also need actionListener.
        if (actionListener != null && (( node.isSelected() || showActionForParents) && (!node.isSelected() || showActionForLeaves))) {
            holder.moreView.setTag(R.string.mode, node);
            holder.moreView.setTag(R.string.position, position);
            holder.moreView.setTag(R.string.holder, holder);
            holder.moreView.setOnClickListener(actionClickListener);
            holder.moreView.setVisibility(View.VISIBLE);
        } else {
            holder.moreView.setVisibility(View.GONE);
        }
        // Listeners are attached again on every bind because rows are recycled.
        holder.clickView.setOnLongClickListener(longClickListener);
        holder.clickView.setOnClickListener(clickListener);
        holder.arrowView.setOnLongClickListener(longClickListener);
        holder.arrowView.setOnClickListener(clickListener);
        // Called last, so a subclass can override anything set above.
        onBindActions(holder, node, position);
    }

    public abstract void onBindActions(TreeViewHolder holder, MapTreeNode mode, int position);

    private void expandItem(MapTreeNode node, int position) {
        // Insert the child items into the list and notify the adapter of the inserted range
        items.addAll(position + 1, node.getChildren());
        notifyItemRangeInserted(position + 1, node.getChildren().size());

        // Notify the adapter of the range change to update the positions of other elements
        notifyItemRangeChanged(node.getChildren().size() + position, items.size() - (node.getChildren().size() + position));
        notifyItemRangeChanged(position, items.size() - position);
        // Marking the node as not visible makes the next tap on it collapse it.
        node.setVisible(false);
    }

    public void removeItemAt(int position) {
        // Positions at or beyond the list size are ignored. Only this one row is removed, and rows
        // after it are not rebound.
        if (items.size() > position) {
            // Remove the item from the list and notify the adapter with the updated items
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public interface LeafClickListener {

        void onLeafClick(MapTreeNode mode);

    }

    public interface ItemActionListener {

        void onAction(RecyclerView.ViewHolder holder, MapTreeNode mode, int position);

    }

    public static class TreeViewHolder extends RecyclerView.ViewHolder {

        public View clickView;
        public TextView nameView;
        public TextView designationView;
        public ImageView arrowView;
        public ImageView moreView;
        public View contentView;

        /**
         * All six views are looked up by id, and bindTreeItem uses each of them.
         */
        public TreeViewHolder(View root) {
            super(root);
            clickView = root.findViewById(R.id.ll_click);
            nameView = root.findViewById(R.id.tvName);
            arrowView = root.findViewById(R.id.imgArrow);
            contentView = root.findViewById(R.id.rlContent);
            designationView = root.findViewById(R.id.tvDesignation);
            moreView = root.findViewById(R.id.iv_more);
        }

    }

}
