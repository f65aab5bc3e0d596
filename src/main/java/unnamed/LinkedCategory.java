package unnamed;

import java.util.ArrayList;
import java.util.Collection;

/** A POI category that knows its parent and its children; the id is the category's number in the file. */
public class LinkedCategory implements PoiCategory, LegacyTreeNode {
    public final String title;
    public final int id;
    public LinkedCategory parent;
    public final Collection<PoiCategory> children = new ArrayList<>();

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
    public void setParent(PoiCategory parent) {
        if (this.parent != null) this.parent.children.remove(this);
        this.parent = (LinkedCategory) parent;
        if (this.parent != null) this.parent.children.add(this);
    }

    @Override
    public Collection<PoiCategory> getChildren() {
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
    public Collection<PoiCategory> getDescendants() {
        Collection<PoiCategory> all = new ArrayList<>();
        for (PoiCategory child : children) {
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
