package unnamed;

/**
 * The <code>&lt;itunes:episodeType&gt;</code> element.
 */
public final class EpisodeTypeTag extends ItunesTag {
    /**
     * Shared instance of EpisodeTypeTag.
     */
    public static final EpisodeTypeTag INSTANCE = new EpisodeTypeTag();

    /**
     * Public constructor alongside the shared INSTANCE; both use the same element name.
     */
    public EpisodeTypeTag() {
        super("itunes:episodeType", null);
    }
}
