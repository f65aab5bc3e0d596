package unnamed;

/**
 * Represents managed objects with the basic lifecycle of starting and stopping.
 *
 */
public interface Lifecycle {

    /** Start lifecycle. */
    void start();

    /** Stop lifecycle. */
    void stop();

}
