package unnamed;

import java.time.Instant;
import java.util.Map;

/**
 * Base interface for OSM elements (nodes, ways and relations).
 */
public interface OsmElement {
    /**
     * The type of an OSM element
     */
    enum ElementType {
        /**
         * The declaration order fixes each constant's ordinal, so reordering changes ordinal
         * values and compareTo results.
         */
        NODE, WAY, RELATION;
    }

    /**
     * Get the element's id
     * @return the element's id
     */
    long getId();

    /**
     * Get the element's version number
     * @return the version number
     */
    int getVersion();

    /**
     * Get the element's timestamp
     * @return the timestamp
     */
    Instant getTimestamp();

    /**
     * Get the type of this OSM element
     * @return the element type
     */
    OsmElement.ElementType getType();

    ExpiringEntry getPosition2();

    /**
     * The user who last edited the element, or null when unknown.
     */
    OsmUser getUser();

    /**
     * Get the map of tags for this element.
     * @return a map of tags
     */
    Map getTags();

    /**
     * Each state flag is queried separately; the interface itself ties none of them to another.
     */
    boolean isModified();

    boolean isDeleted();

    boolean isVisible();
}
