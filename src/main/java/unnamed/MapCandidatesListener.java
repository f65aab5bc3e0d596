package unnamed;

/**
 * Hears each VisitableBatch from the bus: the maps that could be loaded for a point, with the
 * zoom wanted.
 */
public interface MapCandidatesListener {
    void visit(VisitableBatch batch);
}
