/*
 * Node of the map selector tree. It holds a parent link, a depth level, a payload (MapSourceList
 * stores the MapSource here) and a children list, plus flags for visibility, expansion and
 * selection. addChild changes the current list in place, while appendChild and removeChild swap in
 * a new copy. MapSourceList's recursive removal iterates its own copy of the children and stops
 * after the first removal.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class MapTreeNode {


    /**
     * Neither constructor sets the depth, so callers must set it; MapSourceList.addMap gives a
     * child of the root the root's level plus one.
     */
    public int level;

    {
        // Runs before any constructor, so every node starts visible.
        this.visible = true;
    }

    public final String title, description;
    public MapTreeNode parent;
    public boolean expanded;
    public Object data;
    public boolean selected;
    public String label;
    /**
     * The list may be whatever the caller passed, including null; appendChild and removeChild then
     * throw a NullPointerException when they copy it.
     */
    public List children;
    public boolean visible;

    /**
     * Mutates the current list in place. A null children list throws here.
     */
    public void addChild(MapTreeNode k) {
        if (k != null)
            children.add(k);
    }

    /**
     * Replaces the list with a copy, so a list obtained earlier from getChildren is not changed.
     */
    public void appendChild(MapTreeNode k) {
        if (k != null) {
            List<MapTreeNode> nn = new ArrayList(children);
            nn.add(k);
            children = nn;
        }
    }

    public Object getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public MapTreeNode getParent() {
        return parent;
    }

    public int getLevel() {
        return level;
    }

    public String getLabel() {
        return label;
    }

    public List<MapTreeNode> getChildren() {
        return children;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isSelected() {
        return selected;
    }

    public void removeChild(MapTreeNode k) {
        if (k != null) {
            List<MapTreeNode> nn = new ArrayList(children);
            // MapTreeNode does not override equals, so this removes the first entry that is this
            // same object, and only that one.
            nn.remove(k);
            children = nn;
        }
    }

    public MapTreeNode(MapTreeNode parent, List children, String label, String title, Object data, String description) {
        // selected defaults to true exactly when data is non-null.
        this(parent, children, label, title, data, description, data != null);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setChildren(List children) {
        this.children = children;
    }

    /**
     * Neither expanded nor level is set here, so a new node starts collapsed at level 0 until
     * setExpanded and setLevel are called.
     */
    public MapTreeNode(MapTreeNode parent, List children, String label, String title, Object data, String description, boolean selected) {
        this.parent = parent;
        this.children = children;
        this.data = data;
        this.selected = selected;
        this.label = label;
        this.title = title;
        this.description = description;
    }
}
