/*
 * A relation element. The CacheEntry base keeps the id, version, tags, expiry entry and time, and
 * this class adds the member list and reports RELATION as its type. The list is stored as given,
 * not copied.
 */
package unnamed;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * The relation that ModelFactoryImpl builds, kept like OsmWay keeps its node list.
 */
public class TrackImpl extends CacheEntry implements OsmRelation, Serializable {

    public final List<Role> members;

    public TrackImpl(long id, int version, List<Role> members, Map<String, String> tags, ExpiringEntry expiringEntry, Instant time) {
        super(id, version, tags, expiringEntry, time);
        this.members = members;
    }

    @Override
    public List<Role> getMembers() {
        return members;
    }

    @Override
    public OsmElement.ElementType getType() {
        return OsmElement.ElementType.RELATION;
    }
}
