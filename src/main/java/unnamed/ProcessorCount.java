/*
 * Returns the processor count the Java runtime reports as available.
 */
package unnamed;

public abstract class ProcessorCount {
    public static int availableCores() {
        return Runtime.getRuntime().availableProcessors();
    }
}
