package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

/**
 * Area enclosed by a track segment, taken as a closed polygon (last point joined to the first),
 * on the sphere GeoMath uses.
 */
public abstract class AreaCalculator {

    private static final double EARTH_RADIUS = 6371229.0D;

    /**
     * Area in square metres; 0 with fewer than three points.
     */
    public static double areaOf(TrackPath path) {
        double sum = 0;
        try {
            List points = path.readPoints();
            int n = points.size();
            if (n < 3) {
                return 0;
            }
            for (int i = 0; i < n; i++) {
                TrackPoint2 p1 = (TrackPoint2) points.get(i);
                TrackPoint2 p2 = (TrackPoint2) points.get((i + 1) % n);
                sum += Math.toRadians(p2.longitude - p1.longitude)
                        * (2 + Math.sin(Math.toRadians(p1.latitude)) + Math.sin(Math.toRadians(p2.latitude)));
            }
        } finally {
            path.releaseReadLock();
        }
        return Math.abs(sum * EARTH_RADIUS * EARTH_RADIUS / 2.0D);
    }

    public static String formatArea(double squareMetres) {
        if (squareMetres < 10000) {
            return String.format(Aplicacion.fallbackLocale, "%,.0f m²", squareMetres);
        }
        if (squareMetres < 1000000) {
            return String.format(Aplicacion.fallbackLocale, "%,.2f ha", squareMetres / 10000);
        }
        return String.format(Aplicacion.fallbackLocale, "%,.2f km²", squareMetres / 1000000);
    }

    public static String calculateArea(TrackPath path) {
        return formatArea(areaOf(path));
    }

    /**
     * With total, the summed area of all segments; otherwise one line per segment, with its name
     * when it has one.
     */
    public static String describeArea(Track track, boolean total) {
        StringBuilder sb = new StringBuilder();
        double sum = 0;
        for (TrackPath path : track.getSegments()) {
            double area = areaOf(path);
            sum += area;
            if (!total) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                if (path.getName() != null) {
                    sb.append(path.getName()).append(": ");
                }
                sb.append(formatArea(area));
            }
        }
        return total ? formatArea(sum) : sb.toString();
    }
}
