/*
 * Process-wide static display flags and limits that any code can read or change, with no
 * synchronization. Defaults: enabled, grid on, smoothing and debug off, marker filter POI, a point
 * limit of ten million, and version 0.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public abstract class DisplayOptions2 {
    public static boolean enabled = true;
    public static boolean showLabels;
    public static boolean showIcons;
    public static boolean showRoutes;
    public static boolean showTracks;
    public static int maxPoints = 10000000;
    public static boolean nightMode;
    public static MarkerFilter mode = MarkerFilter.POI;
    public static boolean compact;
    public static boolean smoothing = false;
    public static boolean debug = false;
    public static boolean showGrid = true;
    public static boolean highlightSelected;
    public final static Set hiddenIds = new HashSet<>();
    public static int version = 0;

    public enum MarkerFilter {
        ALL, POI
    }
}
