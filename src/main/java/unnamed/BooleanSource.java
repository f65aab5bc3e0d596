package unnamed;

/**
 * Answers a yes/no question when asked, e.g. whether a spoken readout applies now.
 */
public interface BooleanSource {
    boolean check();
}
