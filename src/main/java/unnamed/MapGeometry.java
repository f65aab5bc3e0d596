/*
 * Contract that converts between latitude/longitude, pixel, tile and metre coordinates of one map,
 * each converter taking a destination array and returning an array.
 */
package unnamed;

public interface MapGeometry {

    boolean isReady();

    int[] latLonToPixel(double lat, double lon, int[] dest);

    int[] latLonToTile(double lat, double lon, int[] dest);

    double[] latLonToMeters(double lat, double lon, double[] dest);

    double[] pixelToLatLon(int col, int row, double[] dest);

    default boolean isSwapped() { return false; }

    MapProjection getProjection();

    double[] pixelToMeters(int col, int row, double[] dest);

    default int getNoDataValue() { return -1; }
}
