/*
 * Shared ItunesTag instance for the "enclosure" element name, with a null second argument.
 */
package unnamed;

public final class EnclosureType extends ItunesTag {
    public static final EnclosureType INSTANCE = new EnclosureType();

    public EnclosureType() {
        super("enclosure", null);
    }
}
