package unnamed;

/**
 * The axis order EPSG gives a coordinate reference system, which WMS 1.3.0 follows: latitude /
 * northing first for geographic systems and for the projected systems listed here.
 */
public abstract class AxisOrder {
    /** Projected systems whose first axis is the northing. */
    public static final int[] NORTHING_FIRST = {2180, 3006, 3034, 3035, 3844, 31466, 31467, 31468, 31469};

    public static boolean isSwapped(int epsgCode) {
        if (epsgCode >= 4000 && epsgCode < 5000) return true;
        for (int code : NORTHING_FIRST) {
            if (code == epsgCode) return true;
        }
        return false;
    }
}
