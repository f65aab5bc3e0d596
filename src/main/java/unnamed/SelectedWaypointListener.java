package unnamed;

/**
 * Receives each VisitorNode from the bus: the waypoint navigated to (its owner) changed.
 */
public interface SelectedWaypointListener {
    void visit(VisitorNode node);
}
