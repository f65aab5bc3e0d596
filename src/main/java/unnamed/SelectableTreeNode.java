/*
 * A tree node that holds arbitrary data, a parent link, a depth and a selection flag. setChildren
 * gives each child its position and sibling count. An ExpandableAdapter bound to the node is
 * created on first request and reused afterwards.
 */
package unnamed;

import java.util.List;

public class SelectableTreeNode {
    public List children;
    public SelectableTreeNode parent;
    /**
     * A root made with the no-argument constructor keeps -1, so its direct children get depth 0.
     */
    public int depth = -1;
    public Object data;
    public ExpandableAdapter helper;
    public boolean selected;
    public int index;
    public int siblingCount;

    public void clearChildren() {
        this.children = null;
    }

    /**
     * Creates the adapter once, on first call; every later call returns the same instance.
     */
    public ExpandableAdapter getHelper() {
        if (this.helper == null) {
            this.helper = new ExpandableAdapter(this);
        }

        return this.helper;
    }

    public int getDepth() {
        return this.depth;
    }

    public Object getData() {
        return this.data;
    }

    public SelectableTreeNode getParent() {
        return this.parent;
    }

    public List getChildren() {
        return this.children;
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * An empty list still counts as having children; only a null list counts as none.
     */
    public boolean hasChildren() {
        return this.children != null;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The list must be non-null and hold only SelectableTreeNode items. Each child records its position and
     * the list size. To drop children, use clearChildren, since a null list throws here.
     */
    public void setChildren(List list) {
        this.children = list;

        for(int i = 0; i < list.size(); ++i) {
            SelectableTreeNode child = (SelectableTreeNode)list.get(i);
            child.siblingCount = list.size();
            child.index = i;
        }

    }

    /**
     * The parent must be non-null. Depth grows by one per level: a root at -1, its child at 0, a
     * grandchild at 1.
     */
    public SelectableTreeNode(Object object, SelectableTreeNode parent) {
        this.data = object;
        this.parent = parent;
        this.depth = 1 + parent.depth;
    }

    public SelectableTreeNode() {}
}
