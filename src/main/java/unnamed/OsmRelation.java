package unnamed;

import java.util.List;

/**
 * An OSM relation: an element whose members (Role entries) point to other elements.
 */
public interface OsmRelation extends OsmElement {
    List<Role> getMembers();
}
