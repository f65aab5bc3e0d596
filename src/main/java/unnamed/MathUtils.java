package unnamed;

/**
 * Small numeric helpers.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Height of the triangle with sides a, b and c, measured onto side a (Heron's formula): the
     * distance from the corner opposite a to the line through a. With a of length 0 the corner's
     * distance to that point, b, is returned.
     */
    public static double triangleHeight(double a, double b, double c) {
        if (a <= 0) {
            return b;
        }
        double s = (a + b + c) / 2;
        double area = Math.sqrt(Math.max(0, s * (s - a) * (s - b) * (s - c)));
        return 2 * area / a;
    }

    /**
     * The distance from a point to the middle of a segment's line: the triangle height onto the
     * segment, given the segment length and the point's distances to both ends.
     */
    public static double middle(double segment, double toStart, double toEnd) {
        return triangleHeight(segment, toStart, toEnd);
    }

    /**
     * Rounds to the given number of decimals, so round(72.46f, 1) gives 72.5.
     */
    public static float round(float value, int decimals) {
        double f = Math.pow(10, decimals);
        return (float) (Math.round(value * f) / f);
    }
}
