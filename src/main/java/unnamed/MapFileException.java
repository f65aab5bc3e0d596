package unnamed;

/**
 * A map file whose content breaks the format (a bad header field, a value out of range).
 */
public class MapFileException extends RuntimeException {
    public MapFileException(String message) {
        super(message);
    }
}
