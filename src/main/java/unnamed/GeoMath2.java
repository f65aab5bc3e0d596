package unnamed;

/** Helpers for clamping and normalizing angles given in degrees. */
public abstract class GeoMath2 {

    public static double clampLatitude(double value) {
        return Math.min(Math.max(-90.0, value), 90.0);
    }

    public static double normalizeLongitude(double value) {
        if (value < -180.0 || value > 180.0) {
            // IEEEremainder maps the value into [-180, 180], e.g. 190 -> -170 and 370 -> 10.
            return Math.IEEEremainder(value, 360.0);
        }
        return value;
    }

    public static double wrapAngleNear(double value, double relativeTo) {
        // The result lies within 180 of relativeTo, e.g. value 10 near 350 gives 370.
        return relativeTo + Math.IEEEremainder(value - relativeTo, 360.0);
    }

    public static double normalizeAngle(double angle) {
        return normalizeLongitude(angle);
    }

}
