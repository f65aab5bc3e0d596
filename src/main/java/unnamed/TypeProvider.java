package unnamed;

public interface TypeProvider {
    /**
     * Returns the class this provider reports.
     */
    Class<?> getType();
}
