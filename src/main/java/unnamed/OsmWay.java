/*
 * A cached OSM way: an element holding an ordered list of node ids. It counts as deleted when its
 * node list has been modified or when the base entry reports deletion. getNodes returns the stored
 * NodeRefList itself rather than a separate list.
 */
package unnamed;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Map;

public class OsmWay extends CacheEntry implements NodeContainer, Serializable {

    public final NodeRefList nodeRefs;

    public OsmWay(long id, int version, List<Long> nodeRefs, Map<String, String> tags, ExpiringEntry expiringEntry, Instant time) {
        super(id, version, tags, expiringEntry, time);
        this.nodeRefs = new NodeRefList(nodeRefs);
    }

    @Override
    public boolean isDeleted() {
        return nodeRefs.isModified() || super.isDeleted();
    }

    @Override
    public List<Long> getNodes() {
        return nodeRefs;
    }

    @Override
    public OsmElement.ElementType getType() {
        return OsmElement.ElementType.WAY;
    }

}
