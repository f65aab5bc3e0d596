/*
 * Creates a LegacyMapDataSource backed by FileSourceImpl for the given path, with preAllocate
 * passed through.
 */
package unnamed;

public abstract class StreamFactory {
    public static LegacyMapDataSource create(String filePath, boolean preAllocate) {
        return new FileSourceImpl(filePath, preAllocate);
    }
}
