/*
 * The itunes:duration tag as a shared instance, passing null as the second constructor argument.
 */
package unnamed;

/**
 * <itunes:duration>
 */
public final class ItunesDurationTag extends ItunesTag {
    public static final ItunesDurationTag INSTANCE = new ItunesDurationTag();

    public ItunesDurationTag() {
        super("itunes:duration", null);
    }
}
