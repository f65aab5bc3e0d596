package unnamed;

/**
 * Compass sector of a displacement.
 */
public abstract class DirectionUtils {

    /**
     * Index 0..7 of the nearest of eight compass directions, clockwise from north (0 N, 2 E, 4 S,
     * 6 W), for a move of dx degrees of longitude and dy degrees of latitude.
     */
    public static int directionIndex(double dx, double dy) {
        double degrees = Math.toDegrees(Math.atan2(dx, dy));
        if (degrees < 0) {
            degrees += 360;
        }
        return (int) Math.round(degrees / 45.0) % 8;
    }
}
