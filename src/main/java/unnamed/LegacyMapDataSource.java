package unnamed;

import java.util.Collection;
import java.util.List;

/** A POI file opened with the version 2 reader. */
public interface LegacyMapDataSource {
    LegacyElementProvider getElementProvider();

    SettingsSnapshot getSettingsSnapshot();

    Collection queryFeatures(GeoBoundingBox box, LegacyFilter filter, List patterns, GeoPoint5 orderBy, int limit, boolean flush);

    Collection queryTiles(GeoPoint5 center, int distance, LegacyFilter filter, List patterns, GeoPoint5 orderBy, int limit, boolean flush);

    void close();
}
