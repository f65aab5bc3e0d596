/*
 * An immutable rectangle, given either by its four bounds or as the tightest fit around a list of
 * points. Containment and intersection both include the edges, and the centre is the midpoint of
 * each axis.
 */
package unnamed;

import java.util.List;

/** A latitude/longitude rectangle. */
public class GeoBoundingBox {
    public final double minLatitude, minLongitude, maxLatitude, maxLongitude;

    public GeoBoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
    }

    /** The smallest box around the points (LatLonPoint); the list must not be empty. */
    public GeoBoundingBox(List points) {
        // The first point replaces all four infinities. With an empty list, min stays +infinity
        // and max stays -infinity.
        double minLat = Double.POSITIVE_INFINITY, minLon = Double.POSITIVE_INFINITY;
        double maxLat = Double.NEGATIVE_INFINITY, maxLon = Double.NEGATIVE_INFINITY;
        for (Object o : points) {
            // An element that is not a LatLonPoint throws ClassCastException.
            LatLonPoint p = (LatLonPoint) o;
            minLat = Math.min(minLat, p.latitude);
            minLon = Math.min(minLon, p.longitude);
            maxLat = Math.max(maxLat, p.latitude);
            maxLon = Math.max(maxLon, p.longitude);
        }
        this.minLatitude = minLat;
        this.minLongitude = minLon;
        this.maxLatitude = maxLat;
        this.maxLongitude = maxLon;
    }

    /**
     * Bounds are inclusive, so a point on an edge is inside.
     */
    public boolean contains(double latitude, double longitude) {
        return latitude >= minLatitude && latitude <= maxLatitude && longitude >= minLongitude && longitude <= maxLongitude;
    }

    public boolean intersects(GeoBoundingBox other) {
        // A null box gives false. Boxes that only share an edge, such as one ending at latitude 10
        // and one starting there, count as intersecting.
        return other != null && maxLatitude >= other.minLatitude && maxLongitude >= other.minLongitude
                && minLatitude <= other.maxLatitude && minLongitude <= other.maxLongitude;
    }

    public LatLonPoint getCenterPoint() {
        // For example, a box spanning latitudes 10 to 20 and longitudes 0 to 4 has its centre at
        // 15, 2.
        return new LatLonPoint((minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2);
    }
}
