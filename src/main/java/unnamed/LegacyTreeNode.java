package unnamed;

import java.util.Collection;

/** A POI category as the version 2 reader hands it out. */
public interface LegacyTreeNode {
    Collection getChildren();

    int getId();

    LegacyTreeNode getParent();

    String getTitle();
}
