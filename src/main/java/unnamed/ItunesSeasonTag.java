/*
 * Offers one shared tag instance for the itunes:season element name.
 */
package unnamed;

public final class ItunesSeasonTag extends ItunesTag {
    public static final ItunesSeasonTag INSTANCE = new ItunesSeasonTag();

    public ItunesSeasonTag() {
        super("itunes:season", null);
    }
}
