package unnamed;

/**
 * Geometry of a calibrated image: three corners with known latitude/longitude, (0,0), (width,0)
 * and (0,height), are projected with the subclass's projection, and pixels map to projected
 * metres by the affine transform those three corners define.
 */
public abstract class BaseTrack implements MapGeometry {
    public MapProjection projection;

    /** Projected position of pixel (0,0) and the metres per pixel along x and along y. */
    public double originX, originY, xStepX, xStepY, yStepX, yStepY;
    /** Inverse of the 2x2 part, metres back to pixels. */
    public double inv00, inv01, inv10, inv11;

    /**
     * @param topLeft    latitude, longitude of pixel (0,0)
     * @param topRight   latitude, longitude of pixel (width,0)
     * @param bottomLeft latitude, longitude of pixel (0,height)
     */
    public final void initialize(double width, double height, double[] topLeft, double[] topRight, double[] bottomLeft) {
        double[] p0 = latLonToMeters(topLeft[0], topLeft[1], new double[2]);
        double[] p1 = latLonToMeters(topRight[0], topRight[1], new double[2]);
        double[] p2 = latLonToMeters(bottomLeft[0], bottomLeft[1], new double[2]);
        originX = p0[0];
        originY = p0[1];
        xStepX = (p1[0] - p0[0]) / width;
        xStepY = (p1[1] - p0[1]) / width;
        yStepX = (p2[0] - p0[0]) / height;
        yStepY = (p2[1] - p0[1]) / height;
        double det = xStepX * yStepY - yStepX * xStepY;
        inv00 = yStepY / det;
        inv01 = -yStepX / det;
        inv10 = -xStepY / det;
        inv11 = xStepX / det;
    }

    @Override
    public boolean isReady() {
        return projection != null;
    }

    @Override
    public int[] latLonToPixel(double lat, double lon, int[] dest) {
        double[] m = latLonToMeters(lat, lon, new double[2]);
        double dx = m[0] - originX, dy = m[1] - originY;
        dest[0] = (int) Math.round(inv00 * dx + inv01 * dy);
        dest[1] = (int) Math.round(inv10 * dx + inv11 * dy);
        return dest;
    }

    @Override
    public int[] latLonToTile(double lat, double lon, int[] dest) {
        return latLonToPixel(lat, lon, dest);
    }

    @Override
    public double[] latLonToMeters(double lat, double lon, double[] dest) {
        projection.projectWithFallback(lat, lon, dest);
        return dest;
    }

    @Override
    public double[] pixelToLatLon(int col, int row, double[] dest) {
        pixelToMeters(col, row, dest);
        projection.inverseProject(dest[0], dest[1], dest);
        return dest;
    }

    @Override
    public MapProjection getProjection() {
        return projection;
    }

    @Override
    public double[] pixelToMeters(int col, int row, double[] dest) {
        dest[0] = originX + col * xStepX + row * yStepX;
        dest[1] = originY + col * xStepY + row * yStepY;
        return dest;
    }
}
