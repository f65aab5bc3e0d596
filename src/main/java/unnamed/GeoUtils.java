/*
 * Finds the middle of a point set's bounding box, which is not the mean of the points.
 */
package unnamed;

public abstract class GeoUtils {
    public static MapPoint centerOf(MapPoint[] positions) {
        // An empty array throws ArrayIndexOutOfBoundsException here. Example: (0,0), (4,2) and
        // (1,6) span x 0..4 and y 0..6, which gives (2,3).
        MapPoint p = positions[0];
        double maxX = p.x, maxY = p.y;
        double minX = maxX, minY = maxY;
        int count = positions.length;

        for (int i = 0; i < count; i++) {
            p = positions[i];
            double x = p.x;

            if (x < minX)
                minX = x;
            else if (x > maxX)
                maxX = x;

            x = p.y;
            if (x < minY)
                minY = x;
            else if (x > maxY)
                maxY = x;
        }
        return new MapPoint((minX + maxX) / 2.0, (maxY + minY) / 2.0);
    }
}
