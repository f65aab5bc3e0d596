package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * One element name of an RSS / iTunes podcast feed ("item", "guid", "itunes:duration", ...); each
 * subclass is the shared instance of one element. The second constructor argument is the marker of
 * Kotlin's synthetic constructor, always null.
 */
public abstract class ItunesTag {
    public final String name;

    public ItunesTag(String name, DefaultConstructorMarker marker) {
        this.name = name;
    }
}
