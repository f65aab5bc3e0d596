package unnamed;

/**
 * Map files store coordinates as integer microdegrees.
 */
public final class CoordinateConverter {
    private CoordinateConverter() {
    }

    public static double toDegrees(int microdegrees) {
        return microdegrees / 1000000d;
    }
}
