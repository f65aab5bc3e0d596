package unnamed;

/**
 * Receives each PointVisitable from the bus: the map center moved to a new point.
 */
public interface PointVisitor {
    void visit(PointVisitable point);
}
