package unnamed;

/**
 * An XML document that could not be parsed.
 */
public class XmlParseException extends RuntimeException {
    public XmlParseException(String where, Throwable cause) {
        super(where, cause);
    }

    public XmlParseException(Throwable cause) {
        super(cause);
    }
}
