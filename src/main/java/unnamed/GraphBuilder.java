/*
 * Builds a graph from GraphNode elements in two passes. Every node first goes into the nodes
 * index. Then each node is linked by its own GraphInserter, which shares both indexes and the
 * current tolerance.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;

public class GraphBuilder {
    public SpatialIndex nodes = new SpatialIndex();
    public SpatialIndex edges = new SpatialIndex();
    public double tolerance = 0.0d;

    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Elements that are not GraphNode raise ClassCastException. The tolerance must be set before
     * this call.
     */
    public void buildGraph(Collection geometries) {
        for (Object obj : geometries) {
            this.nodes.insertAll(((GraphNode) obj));
        }
        Iterator it = geometries.iterator();
        while (it.hasNext()) {
            GraphInserter inserter = new GraphInserter(this.nodes, this.edges);
            inserter.setTolerance(this.tolerance);
            inserter.insertNode((GraphNode) it.next());
        }
    }
}
