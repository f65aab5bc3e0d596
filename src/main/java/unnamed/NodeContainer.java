package unnamed;

import java.util.List;

/**
 * An OSM way: the ids of its nodes, in order.
 */
public interface NodeContainer extends OsmElement {
    List<Long> getNodes();
}
