package unnamed;

import java.util.Locale;

/**
 * Text form of coordinates and altitudes in the XML documents the app writes: dot decimal
 * separator, 7 decimals for degrees and 2 for metres.
 */
public final class CoordinateFormat {
    private CoordinateFormat() {
    }

    public static String formatLatitude(double latitude) {
        return String.format(Locale.US, "%.7f", latitude);
    }

    public static String formatLongitude(double longitude) {
        return String.format(Locale.US, "%.7f", longitude);
    }

    public static String formatAltitude(double altitude) {
        return String.format(Locale.US, "%.2f", altitude);
    }

    /** A finite number of degrees between -180 and 180. */
    public static boolean isValidCoordinate(double degrees) {
        return !Double.isNaN(degrees) && degrees >= -180 && degrees <= 180;
    }
}
