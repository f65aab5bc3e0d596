/*
 * A node of a category tree, linked to its parent and children, with a title, depth and
 * descendants.
 */
package unnamed;

import java.util.Collection;

public interface PoiCategory {
    PoiCategory getParent();
    void setParent(PoiCategory parent);
    Collection<PoiCategory> getChildren();
    String getTitle();
    int getDepth();
    Collection<PoiCategory> getDescendants();
}
