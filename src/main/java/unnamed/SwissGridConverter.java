/*
 * Converts between Swiss grid coordinates and latitude/longitude with closed polynomial formulas,
 * and wraps them as a MapProjection bound to the datum held in SWISS_CRS. The conversion methods
 * write into a caller-supplied two-element array, which they overwrite and return. The Checked
 * variants reject inputs outside a fixed box before converting. applyForward and applyInverse add
 * a datum shift before or after the grid step.
 */
package unnamed;

public class SwissGridConverter extends MapProjection {
    // Converts Swiss grid coordinates into WGS84 lat/lng and also converts WGS84 lat/lng into Swiss grid coordinates.
    public static final Datum SWISS_CRS = DatumRegistry.findDatum("CH-1903", "Swiss");

    public SwissGridConverter() {
        super(SWISS_CRS);
    }

    /**
     * Shifts the grid coordinates by fixed offsets, scales them by one million, then multiplies
     * the polynomial by 100/36, which equals 10000/3600. At x 600000 and y 200000 both deltas are
     * 0, and the result is 1690.23892 / 36, about 46.95108.
     */
    public static double gridToLatitude(double x, double y) {
        double deltaE = (x - 600000.0) / 1000000;
        double deltaN = (y - 200000.0) / 1000000;
        return 100.0 * (16.9023892 + 3.238272 * deltaN - 0.270978 * Math.pow(deltaE, 2) - 0.002528 * Math.pow(deltaN, 2) - 0.0447 * Math.pow(deltaE, 2) * deltaN - 0.0140 * Math.pow(deltaN, 3)) / 36.0;
    }

    /**
     * Uses the same offsets as gridToLatitude; at x 600000 and y 200000 it returns 267.79094 / 36,
     * about 7.43864.
     */
    public static double gridToLongitude(double x, double y) {
        double deltaE = (x - 600000.0) / 1000000;
        double deltaN = (y - 200000.0) / 1000000;
        return 100.0 * (2.6779094 + 4.728982 * deltaE + 0.791484 * deltaE * deltaN + 0.1306 * deltaE * Math.pow(deltaN, 2) - 0.0436 * Math.pow(deltaE, 3)) / 36.0;
    }

    /**
     * Turns decimal degrees into a packed degrees.minutesseconds value: 46.5 gives 46 whole
     * degrees, 30 minutes and no seconds, so 46.30.
     */
    public static double fromDegMinSec(double degMinSec) {
        double degs = (int) Math.floor(degMinSec);
        double minsSecs = degMinSec - degs;
        double mins = (int) Math.floor(minsSecs * 60);
        double secs = (minsSecs * 60) - mins;
        return degs + (mins / 100.0) + (secs * 60 / 10000);
    }

    public static double[] gridToWgs(double easting, double nort, double[] result) {
        result[0] = gridToLatitude(easting, nort);
        result[1] = gridToLongitude(easting, nort);
        return result;
    }

    /**
     * Reads a packed degrees.minutesseconds value as total seconds, taking the first two digits
     * after the point as minutes and the remainder times 100 as seconds; 46.5 gives 50 minutes, so
     * 3000 + 46 * 3600 = 168600.
     */
    public static double toSeconds(double degMinSec) {
        double deg = Math.floor(degMinSec);
        double minSec = degMinSec - deg;
        double min = Math.floor(minSec * 100);
        double sec = (minSec * 100) - min;
        return (sec * 100) + (min * 60) + (deg * 3600);
    }

    /**
     * Writes the northingOf value to result[0] and the eastingOf value to result[1].
     */
    public static double[] wgsToGrid(double lat, double lng, double[] result) {
        result[0] = northingOf(lat, lng);
        result[1] = eastingOf(lat, lng);
        return result;
    }

    /**
     * Both eastingOf and northingOf repack their inputs with fromDegMinSec, convert them to
     * seconds and center them on fixed values before applying their polynomial.
     */
    public static double eastingOf(double lat, double lng) {
        double deg_latitude = fromDegMinSec(lat);
        double deg_longitude = fromDegMinSec(lng);
        double tmp_latitude = toSeconds(deg_latitude);
        double tmp_longitude = toSeconds(deg_longitude);
        double latitude_aux = (tmp_latitude - 169028.66) / 10000.0;
        double longitude_aux = (tmp_longitude - 26782.5) / 10000.0;

        return 200147.07 + 308807.95 * latitude_aux + 3745.25 * Math.pow(longitude_aux, 2) + 76.63 * Math.pow(latitude_aux, 2) - 194.56 * Math.pow(longitude_aux, 2) * latitude_aux + 119.79 * Math.pow(latitude_aux, 3);
    }

    public static double northingOf(double lat, double lng) {
        double deg_latitude = fromDegMinSec(lat);
        double deg_longitude = fromDegMinSec(lng);
        double tmp_latitude = toSeconds(deg_latitude);
        double tmp_longitude = toSeconds(deg_longitude);
        double latitude_aux = (tmp_latitude - 169028.66) / 10000.0;
        double longitude_aux = (tmp_longitude - 26782.5) / 10000.0;

        return 600072.37 + 211455.93 * longitude_aux - 10938.51 * longitude_aux * latitude_aux - 0.36 * longitude_aux * Math.pow(latitude_aux, 2) - 44.54 * Math.pow(longitude_aux, 3);
    }

    public static double[] gridToWgsChecked(double easting, double nort, double[] result) {
        // The bounds are inclusive, so values exactly on the limits pass.
        if (easting < 450000.0 || easting > 880000.0 || nort < 50000.0 || nort > 330000.0) throw new RuntimeException("out of range!");
        result[0] = gridToLatitude(easting, nort);
        result[1] = gridToLongitude(easting, nort);
        return result;
    }

    public static double[] wgsToGridChecked(double lat, double lng, double[] result) {
        if (lat < 45.2 || lat > 48.2 || lng < 5.5 || lng > 11.0) throw new RuntimeException("out of range!");
        result[0] = northingOf(lat, lng);
        result[1] = eastingOf(lat, lng);
        return result;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public double[] applyForward(double lat, double lng, double[] result) {
        SWISS_CRS.fromWgs84(lat, lng, result);
        return wgsToGrid(result[0], result[1], result);
    }

    @Override
    public double[] applyInverse(double x, double y, double[] result) {
        gridToWgs(x, y, result);
        SWISS_CRS.toWgs84(result[0], result[1], result);
        return result;
    }
}
