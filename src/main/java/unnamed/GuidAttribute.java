/*
 * Shared single ItunesTag instance for the "guid" name, created with a null second argument.
 */
package unnamed;

public final class GuidAttribute extends ItunesTag {
    public static final GuidAttribute INSTANCE = new GuidAttribute();

    public GuidAttribute() {
        super("guid", null);
    }
}
