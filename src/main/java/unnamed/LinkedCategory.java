package unnamed;

import java.util.ArrayList;
import java.util.Collection;

/** A POI category that knows its parent and its children; the id is the category's number in the file. */
public class LinkedCategory implements TreeNode5, LegacyTreeNode {
    public final String title;
    public final int id;
    public LinkedCategory parent;
    public final Collection<TreeNode5> children = new ArrayList<>();

    public LinkedCategory(String title, LinkedCategory parent, int id) {
        this.title = title;
        this.id = id;
        setParent(parent);
    }

    @Override
    public LinkedCategory getParent() {
        return parent;
    }

    /** Moves the category under parent (or makes it a root with null). */
    @Override
    public void setParent(TreeNode5 parent) {
        if (this.parent != null) this.parent.children.remove(this);
        this.parent = (LinkedCategory) parent;
        if (this.parent != null) this.parent.children.add(this);
    }

    @Override
    public Collection<TreeNode5> getChildren() {
        return children;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /** The category id. */
    @Override
    public int getDepth() {
        return id;
    }

    @Override
    public int getId() {
        return id;
    }

    /** Children, grandchildren and so on. */
    @Override
    public Collection<TreeNode5> getDescendants() {
        Collection<TreeNode5> all = new ArrayList<>();
        for (TreeNode5 child : children) {
            all.add(child);
            all.addAll(child.getDescendants());
        }
        return all;
    }

    @Override
    public String toString() {
        return title;
    }
}
