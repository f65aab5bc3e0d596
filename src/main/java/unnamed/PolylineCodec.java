/*
 * Converts between tracks and compact strings. decodePolyline expands an encoded polyline into a
 * chain of points, and buildTrackSignature reduces a track to a hashSha1 string of sampled
 * coordinates.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class PolylineCodec {

    /**
     * Decode an encoded path string into a sequence of TrackPoint2 (lat/lon only).
     */
    public static ArrayList decodePolyline(String encodedPath) {
        int len = encodedPath.length();
        int lat = 0;
        int lng = 0;
        ArrayList<TrackPoint2> trPoints = new ArrayList<TrackPoint2>();
        TrackPoint2 last = null;
        final double m = 100000.0;

        for (int i = 0; i < len; ) {
            int result = 0;
            int shift = 0;
            int b;
            // Each value is read as 5-bit groups, each character minus 63, least significant group
            // first. A group of 32 or more has the continuation bit set.
            do {
                b = encodedPath.charAt(i++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            // The low bit holds the sign: a result of 4 gives +2, and a result of 3 gives ~1 = -2.
            // The decoded numbers are deltas added to the running latitude and longitude.
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            result = 0;
            shift = 0;

            do {
                b = encodedPath.charAt(i++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            // Coordinates are divided by 100000, and the point is built with longitude passed
            // before latitude and linked to the previous point. A string that ends in the middle
            // of a pair throws StringIndexOutOfBoundsException.
            last = new TrackPoint2(((double) lng) / m, ((double) lat) / m, 0.0f, 0L, last);
            trPoints.add(last);
        }
        return trPoints;
    }

    /**
     * Builds a compact signature for a Track based on sampled geographic points.
     */
    public static String buildTrackSignature(Track tr) {
        StringBuilder sb = new StringBuilder();
        // A track without a first point gets the fixed text no_track instead of a hash.
        if (tr.getFirstPoint() == null) return "no_track";

        for (TrackPath c : tr.getSegments()) {
            List<TrackPoint2> points = c.readPoints();
            try {
                int size = points.size();
                if (size == 0) continue;

                // Six points are taken per non-empty path: the first, those at 1/5 to 4/5 of the
                // size, and the last. For 10 points these are indices 0, 2, 4, 6, 8 and 9.
                // Locale.US keeps the decimal point fixed on every device locale.
                sb.append(String.format(Locale.US, "%.6f|%.6f|", points.get(0).latitude, points.get(0).longitude));
                sb.append(String.format(Locale.US, "%.6f|%.6f|", points.get(size / 5).latitude, points.get(size / 5).longitude));
                sb.append(String.format(Locale.US, "%.6f|%.6f|", points.get(size * 2 / 5).latitude, points.get(size * 2 / 5).longitude));
                sb.append(String.format(Locale.US, "%.6f|%.6f|", points.get(size * 3 / 5).latitude, points.get(size * 3 / 5).longitude));
                sb.append(String.format(Locale.US, "%.6f|%.6f|", points.get(size * 4 / 5).latitude, points.get(size * 4 / 5).longitude));
                sb.append(String.format(Locale.US, "%.6f|%.6f|", points.get(size - 1).latitude, points.get(size - 1).longitude));
            } finally {
                c.releaseReadLock();
            }

        }
        return Aplicacion.instance.hashSha1(sb.toString());
    }
}
