/*
 * Map geometry backed by a tile grid projection, with a static cache holding one shared instance
 * per tile size and zoom level. Pixel-to-lat/lon goes through the projection's coordinates and
 * then a GCJ-02 to WGS-84 conversion. Lat/lon-to-pixel first converts WGS-84 to BD-09.
 * latLonToTile and the meter methods use only the projection's own conversions.
 */
package unnamed;

public class ProjectionTile implements MapGeometry {
    public final TileGridProjection projection;

    public static final double[] zero = new double[2];
    public static final MapGeometry[][] tileCache = new ProjectionTile[4][22];

    public static MapGeometry getTile(int zoomLevel, int tileSize) {
        // Row index is tileSize/256 minus 1, so 512 gives row 1; tileSize/256 must be 1 to 4 and
        // zoomLevel 0 to 21, or the array access throws.
        int product = tileSize / 256;
        MapGeometry[] thisCache = tileCache[product - 1];
        if(thisCache[zoomLevel] == null){
            thisCache[zoomLevel] = new ProjectionTile(zoomLevel, zero, tileSize);
        }
        return tileCache[product - 1][zoomLevel];
    }

    public ProjectionTile(int lev, double[] valor, int tileSize) {
        projection = new TileGridProjection(lev, valor, tileSize);
    }

    @Override
    public double[] pixelToLatLon(int pixelX, int pixelY, double[] output) {
        projection.pixelToCoordinates(pixelX, pixelY, output);
        // The projection's results go in as output[1], output[0], and the converted values are
        // written back into output.
        CoordinateTransform.gcj02ToWgs84(output[1], output[0], output);
        return output;
    }

    @Override
    public double[] pixelToMeters(int x, int y, double[] output) {
        projection.pixelToCoordinates(x, y, output);
        return projection.toMeters(output[0], output[1], output);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int[] latLonToPixel(double lat, double lon, int[] output) {
        // A fresh array per call keeps the intermediate BD-09 values out of the caller's output.
        double[] latlon2 = new double[2];
        CoordinateTransform.wgs84ToBd09(lon, lat, latlon2);
        return projection.coordinatesToPixel(latlon2[0], latlon2[1], output);
    }

    @Override
    public int[] latLonToTile(double lat, double lon, int[] output) {
        double[] latlon2 = new double[2];
        projection.toCoordinates(lat, lon, latlon2);
        return projection.coordinatesToPixel(latlon2[0], latlon2[1], output);
    }
    @Override
    public double[] latLonToMeters(double lat, double lon, double[] output) {
        return projection.toMeters(lat, lon, output);
    }

    @Override
    public MapProjection getProjection() {
        return projection;
    }
}
