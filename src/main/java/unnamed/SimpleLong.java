package unnamed;

/**
 * Mutable box for one long, so a callback can hand a result back to its caller; starts at -1.
 */
public class SimpleLong {
    public long value = -1;
}
