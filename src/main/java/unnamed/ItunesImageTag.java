/*
 * Shared tag for the itunes:image name, available through INSTANCE.
 */
package unnamed;

public final class ItunesImageTag extends ItunesTag {
    public static final ItunesImageTag INSTANCE = new ItunesImageTag();

    public ItunesImageTag() {
        super("itunes:image", null);
    }
}
