// Garmin .img reader (org.free.garminimg): small working replacement; Garmin map units to and from degrees.
package org.free.garminimg;

/**
 * Garmin maps use 24-bit units: 2^24 units make 360 degrees.
 */
public final class CoordUtils {
    public static final double UNITS_PER_DEGREE = (1 << 24) / 360.0;

    private CoordUtils() {
    }

    public static double toWGS84(int units) {
        return units / UNITS_PER_DEGREE;
    }

    public static int toGarmin(double degrees) {
        return (int) Math.round(degrees * UNITS_PER_DEGREE);
    }

    public static double toRadians(int units) {
        return Math.toRadians(toWGS84(units));
    }

    public static int fromRadians(double radians) {
        return toGarmin(Math.toDegrees(radians));
    }
}
