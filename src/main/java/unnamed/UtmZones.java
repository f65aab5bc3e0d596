package unnamed;

/**
 * UTM zone arithmetic.
 */
public abstract class UtmZones {

    /** The UTM zone (1..60) holding a longitude in degrees; 180 belongs to zone 60. */
    public static int utmZone(double longitude) {
        double lon = ((longitude + 180.0) % 360.0 + 360.0) % 360.0;
        return longitude == 180.0 ? 60 : Math.min(60, (int) Math.floor(lon / 6.0) + 1);
    }

    public static boolean isSouth(double latitude) {
        return latitude < 0;
    }
}
