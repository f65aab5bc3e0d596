package unnamed;

/**
 * Receives each item a spatial index search finds.
 */
public interface ItemVisitor {
    void visit(Object item);
}
