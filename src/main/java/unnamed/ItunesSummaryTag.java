/*
 * Singleton tag for the "itunes:summary" element, passing null as ItunesTag's second constructor
 * argument.
 */
package unnamed;

public final class ItunesSummaryTag extends ItunesTag {
    public static final ItunesSummaryTag INSTANCE = new ItunesSummaryTag();

    public ItunesSummaryTag() {
        super("itunes:summary", null);
    }
}
