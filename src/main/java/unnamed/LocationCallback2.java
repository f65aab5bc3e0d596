package unnamed;

/**
 * Receives each VisitorNode from the bus: the waypoint navigated to (its owner) changed.
 */
public interface LocationCallback2 {
    void visit(VisitorNode node);
}
