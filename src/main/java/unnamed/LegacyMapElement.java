package unnamed;

import java.util.Set;

/** A point of interest as the version 2 reader hands it out. */
public interface LegacyMapElement {
    LegacyTreeNode getNode();

    double getX();

    double getY();

    String getLabel();

    String getAttribute(String language);

    Set<KeyValuePair> getNames();
}
