package unnamed;

/**
 * Receives each VisitableNode from the bus: a service or logger (its source) changed state.
 */
public interface HeadingCallback {
    void visit(VisitableNode node);
}
