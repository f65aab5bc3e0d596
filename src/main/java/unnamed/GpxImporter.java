/*
 * Reads an OSM XML stream and turns each node into a TrackRecord waypoint; bounds, ways and
 * relations are ignored. Each record gets the node's position, an elevation from the default
 * provider, id, version, edit time, user id and tags. The collected records become a new Track, or
 * null when no node was read.
 */
package unnamed;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class GpxImporter {
    public static void addPoint(final List<TrackRecord> gpx, PositionHolder segment) {
        appendPoint(gpx, segment);
    }

    public static void appendPoint(final List<TrackRecord> gpx, PositionHolder item) {
        final TrackRecord trackRecord = new TrackRecord(
                null,
                0,
                0,
                item.getPosition().getLongitude(),
                item.getPosition().getLatitude(),
                0f,
                new Date(),
                91,
                "",
                ""
        );
        float alt = CompositeElevationProvider.getDefault().getElevation(trackRecord.latitude, trackRecord.longitude);
        // Only a positive elevation is kept; zero or negative leaves the altitude the constructor
        // set.
        if (alt > 0) {
            trackRecord.altitude = alt;
        }
        trackRecord.setId(item.getId());
        trackRecord.setVersion(item.getVersion());
        // The timestamp's toEpochMilli call is guarded for API level 26 (O) and up; below that the
        // edit date is not set, and a null timestamp gives 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            trackRecord.setEditDate(item.getTimestamp() != null ? item.getTimestamp().toEpochMilli() : 0);

        // The node's user id goes into the chunks field; a node with no user gets 0.
        trackRecord.setChunks(item.getUser() != null ? item.getUser().id : 0);

        if (item.getTags()!=null) trackRecord.addTagsFromMap(item.getTags());
        gpx.add(trackRecord);
    }

    public static Track parseTrack(String filename, InputStream is) {
        final List<TrackRecord> gpx = new ArrayList<>();
        MapDataSink writer = new MapDataSink() {

            @Override
            public void onNode(PositionHolder node) {
                addPoint(gpx, node);
            }

            @Override
            public void onBound(OsmBounds bound) {
            }

            @Override
            public void onWay(NodeContainer way) {
            }

            @Override
            public void onRelation(OsmRelation relation) {
            }

        };
        OsmXmlParser parser = new OsmXmlParser(writer, new ModelFactoryImpl());
        try {
            parser.parse(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Track track = null;
        if (!gpx.isEmpty()) {
            track = new Track();
            // The records are copied into a new Waypoint list rather than handing over gpx itself.
            track.setWaypoints(new ArrayList<Waypoint>(gpx));
        }

        return track;
    }
}
