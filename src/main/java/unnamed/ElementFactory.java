/*
 * Creates the node, way, relation and member objects that a parser reads; each element gets its
 * id, version, tags, changeset and timestamp.
 */
package unnamed;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Builds the OSM elements a parser reads.
 */
public interface ElementFactory {
    PositionHolder createNode(long id, int version, Double lat, Double lon, Map tags, ExpiringEntry changeset, Instant timestamp);

    NodeContainer createWay(long id, int version, List nodes, Map tags, ExpiringEntry changeset, Instant timestamp);

    OsmRelation createRelation(long id, int version, List members, Map tags, ExpiringEntry changeset, Instant timestamp);

    Role createMember(long ref, String role, OsmElement.ElementType type);
}
