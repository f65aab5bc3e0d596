package unnamed;

/**
 * A .shp record that breaks the format or the reader's limits.
 */
public class InvalidShapeException extends Exception {
    public InvalidShapeException(String message) {
        super(message);
    }
}
