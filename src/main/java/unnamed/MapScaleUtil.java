/*
 * Measures the bearing of the projected vertical direction at a geographic point.
 */
package unnamed;

abstract public class MapScaleUtil {

    public static double[] scratch = new double[]{0, 0};

    public static float getResolutionAt(MapProjection mapProjection, final double lon, final double lat) {
        mapProjection.projectWithFallback(lon, lat, scratch);
        final double x = scratch[0];
        // Keeps the point's projected x and takes the projected y of a point 0.01 degrees east. It
        // inverse-projects that pair and returns the normalized bearing to it.
        mapProjection.projectWithFallback(lon + 0.01, lat, scratch);
        mapProjection.inverseProject(x, scratch[1], scratch);
        return (float) GeoMath.normalizeLongitude(GeoMath.bearing(lon, lat, scratch[0], scratch[1]));
    }


}
