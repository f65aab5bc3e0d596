package unnamed;

/**
 * Receives each item a spatial index search finds.
 */
public interface Visitor4 {
    void visit(Object item);
}
