/*
 * A cached map element of node type that holds an optional 3D coordinate and its own trash flag,
 * which it combines with the superclass's deletion state.
 */
package unnamed;

import java.io.Serializable;
import java.time.Instant;
import java.util.Map;

public class PositionedNode extends CacheEntry implements Serializable, PositionHolder {

    public GeoPoint3 coordinate;
    public boolean trash;

    public PositionedNode(long oid, int order, Double planetScaleX, Double planetScaleY,
                          Map<String, String> tags, ExpiringEntry markMetadata,
                          Instant detailMap) {
        super(oid, order, tags, markMetadata, detailMap);
        // The point is built only when both raw doubles are present; if either is null, the
        // coordinate stays null rather than becoming a partial point.
        this.coordinate = (planetScaleX != null && planetScaleY != null)
                ? new OsmPosition(planetScaleX, planetScaleY) : null;
    }

    public PositionedNode(long id, int version, GeoPoint3 pos, Map<String, String> tags) {
        // Delegates to the full constructor with null metadata and a null timestamp.
        this(id, version, pos, tags, null, null);
    }

    public PositionedNode(long id, int version, GeoPoint3 pos, Map<String, String> tags,
                          ExpiringEntry markMetadata, Instant detailMap) {
        super(id, version, tags, markMetadata, detailMap);
        this.coordinate = pos;
    }

    @Override
    public boolean isDeleted() {
        // The element reads as deleted if either flag is set, so clearing trash does not undelete
        // an element that the superclass already marks deleted.
        return this.trash || super.isDeleted();
    }

    @Override
    public GeoPoint3 getPosition() {
        return this.coordinate;
    }

    @Override
    public OsmElement.ElementType getType() {
        return OsmElement.ElementType.NODE;
    }
}
