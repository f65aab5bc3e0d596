/*
 * Builds the four element kinds behind the ElementFactory interface: members become RoleImpl,
 * nodes PositionedNode, ways OsmWay and relations TrackImpl. Each method passes its arguments
 * straight to that type's constructor.
 */
package unnamed;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public class ModelFactoryImpl implements ElementFactory {
    @Override
    public Role createMember(long id, String role, OsmElement.ElementType elementType) {
        return new RoleImpl(id, role, elementType);
    }

    @Override
    public PositionHolder createNode(long id, int version, Double lat, Double lon, Map tags, ExpiringEntry expiringEntry, Instant instant) {
        return new PositionedNode(id, version, lat, lon, tags, expiringEntry, instant);
    }

    @Override
    public NodeContainer createWay(long id, int version, List members, Map tags, ExpiringEntry expiringEntry, Instant instant) {
        return new OsmWay(id, version, members, tags, expiringEntry, instant);
    }

    @Override
    public OsmRelation createRelation(long id, int version, List members, Map tags, ExpiringEntry expiringEntry, Instant instant) {
        return new TrackImpl(id, version, members, tags, expiringEntry, instant);
    }
}
