package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A graph node and the edges that leave it.
 */
public class GraphNode {
    public final List<GraphEdge> edges = new ArrayList<>();

    public List<GraphEdge> getEdges() {
        return edges;
    }
}
