package unnamed;

/**
 * Hears a VisitableEvent (the map lists have changed).
 */
public interface Visitor3 {

    void visit(VisitableEvent event);
}
