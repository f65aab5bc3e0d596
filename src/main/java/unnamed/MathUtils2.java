package unnamed;

/**
 * UTM zone helpers.
 */
public abstract class MathUtils2 {

    /** UTM zone (1..60) of a longitude in degrees; 180 falls in zone 60. */
    public static int utmZone(double longitude) {
        int zone = (int) Math.floor((longitude + 180) / 6) + 1;
        return Math.max(1, Math.min(60, zone));
    }

    /** Whether a latitude lies in the southern hemisphere (the equator counts as north). */
    public static boolean isSouth(double latitude) {
        return latitude < 0;
    }
}
