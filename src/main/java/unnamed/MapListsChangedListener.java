package unnamed;

/**
 * Hears a VisitableEvent (the map lists have changed).
 */
public interface MapListsChangedListener {

    void visit(VisitableEvent event);
}
