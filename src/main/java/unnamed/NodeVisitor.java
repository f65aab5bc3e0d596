package unnamed;

/**
 * Hears each BooleanVisitable from the bus: a map was loaded (true) or the load did not change the
 * map (false).
 */
public interface NodeVisitor {
    void visit(BooleanVisitable event);
}
