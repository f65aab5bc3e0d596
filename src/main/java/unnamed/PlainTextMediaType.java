/*
 * Shared ItunesTag value built with type "text" and a null second argument.
 */
package unnamed;

public final class PlainTextMediaType extends ItunesTag {
    public static final PlainTextMediaType TEXT_PLAIN = new PlainTextMediaType();

    public PlainTextMediaType() {
        super("text", null);
    }
}
