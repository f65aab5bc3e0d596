/*
 * A version 2 POI file: categories come from the element provider, and the two queries find points
 * in a box or near a centre.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

/** A POI file opened with the version 2 reader. */
public interface LegacyMapDataSource {
    LegacyElementProvider getElementProvider();

    SettingsSnapshot getSettingsSnapshot();

    Collection queryFeatures(GeoBoundingBox box, LegacyFilter filter, List patterns, LatLonPoint orderBy, int limit, boolean flush);

    Collection queryTiles(LatLonPoint center, int distance, LegacyFilter filter, List patterns, LatLonPoint orderBy, int limit, boolean flush);

    /**
     * Ends use of the opened file.
     */
    void close();
}
