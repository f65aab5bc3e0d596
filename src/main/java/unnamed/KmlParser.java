/*
 * Turns the waypoints of a KML file into PoiRecords through KmlTrackParser.parseFile, which reads
 * the given stream when there is one and closes it. A failed parse gives an empty list.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Waypoints of a KML file as PoiRecords, read with {@link KmlTrackParser}.
 */
public abstract class KmlParser {

    public static ArrayList<PoiRecord> parse(String path, InputStream inputStream) {
        ArrayList<PoiRecord> result = new ArrayList<>();
        Track track = new KmlTrackParser().parseFile(path, inputStream);
        if (track == null) return result;
        for (Waypoint w : track.getWaypoints()) {
            // Longitude is passed before latitude.
            result.add(new PoiRecord(null, 0, 0, w.longitude, w.latitude, w.altitude, w.date, w.type,
                    w.getName(), w.getDescription(), null, null, null, null, null));
        }
        return result;
    }
}
