/*
 * Feeds hand-built GPX 1.1 strings to GpxParser and checks the tracks it returns. Timestamps in
 * several ISO 8601 forms become epoch milliseconds. An unnamed track takes the metadata name, a
 * track without points is dropped and a route becomes a track. A point with an unreadable latitude
 * is skipped, and a file with only waypoints yields one track that holds them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GPX reading: time formats, segments, routes, points that can't be read, files without tracks. */
@RunWith(RobolectricTestRunner.class)
public class GpxParserTest {

    static ArrayList<Track> parse(String body) {
        String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + body + "</gpx>";
        // The first argument to parseGpx is null here; all input comes from the UTF-8 byte stream.
        return new GpxParser().parseGpx(null, new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)));
    }

    static String pt(String tag, double lat, String time) {
        // Every point gets longitude -3.7 and elevation 100, and the time element is left out when
        // time is null, so only latitude and time vary between points.
        return "<" + tag + " lat=\"" + lat + "\" lon=\"-3.7\"><ele>100</ele>" + (time == null ? "" : "<time>" + time + "</time>") + "</" + tag + ">";
    }

    @Test
    public void timeFormats() {
        ArrayList<Track> l = parse("<trk><name>T</name><trkseg>"
                + pt("trkpt", 40.0, "2024-05-01T08:00:00Z")
                + pt("trkpt", 40.001, "2024-05-01T08:00:05.250Z")
                + pt("trkpt", 40.002, "2024-05-01T10:00:10+0200")
                + pt("trkpt", 40.003, "2024-05-01T10:00:15.250+0200")
                + "</trkseg></trk>");
        java.util.List<TrackPoint2> p = l.get(0).getPoints();
        long t0 = 1714550400000L; // 2024-05-01T08:00:00Z
        assertEquals(t0, p.get(0).time);
        assertEquals(t0 + 5250, p.get(1).time);
        // 10:00:10+0200 is 08:00:10 UTC, ten seconds after t0; the fractional .250 in the other
        // times adds 250 ms.
        assertEquals(t0 + 10000, p.get(2).time);
        assertEquals(t0 + 15250, p.get(3).time);
        assertEquals(t0, l.get(0).getDate().getTime()); // the first point dates the track
    }

    @Test
    public void segmentsRoutesAndUnreadablePoints() {
        ArrayList<Track> l = parse("<metadata><name>Meta</name></metadata>"
                + "<trk><trkseg>" + pt("trkpt", 40.0, null) + "<trkpt lat=\"x\" lon=\"-3.7\"/>" + pt("trkpt", 40.001, null)
                + "</trkseg><trkseg>" + pt("trkpt", 40.01, null) + "</trkseg></trk>"
                + "<trk><name>Empty</name><trkseg></trkseg></trk>"
                + "<rte><name>Route</name>" + pt("rtept", 41.0, null) + pt("rtept", 41.001, null) + "</rte>");
        // Of the two tracks and one route, the second track has only an empty segment, which
        // leaves the first track and the route.
        assertEquals(2, l.size()); // the track without points is dropped
        Track trk = l.get(0);
        assertEquals("Meta", trk.getName()); // unnamed track takes the metadata name
        assertEquals(2, trk.getSegments().size());
        assertEquals(2, trk.getSegments().get(0).size()); // the point with a bad latitude is skipped
        assertEquals(1, trk.getSegments().get(1).size());
        assertEquals("Route", l.get(1).getName());
        assertEquals(2, l.get(1).getPoints().size());
    }

    @Test
    public void waypointsOnlyGiveOneTrackCarryingThem() {
        // No trk or rte is present, yet the result still holds one track, with no points, that
        // carries both waypoints.
        ArrayList<Track> l = parse("<wpt lat=\"40.0\" lon=\"-3.7\"><name>Spring</name></wpt><wpt lat=\"40.1\" lon=\"-3.7\"><name>Hut</name></wpt>");
        assertEquals(1, l.size());
        assertEquals(2, l.get(0).getWaypoints().size());
        assertEquals("Spring", l.get(0).getWaypoints().get(0).getName());
        assertTrue(l.get(0).getPoints().isEmpty());
    }
}
