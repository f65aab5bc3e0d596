/*
 * Holds global map display settings as mutable static fields with defaults, read and changed
 * directly by any code. The two enums give the allowed values for quality and POI filtering.
 */
package unnamed;

public abstract class MapSettings {
    public enum QualityMode {
        QUALITY,
        SPEED,
        OFF
    }
    public enum PoiFilter {
        ALL,
        POI
    }

    public static boolean showLabels    = true;
    public static boolean showIcons     = true;
    public static boolean hideTracks;
    public static int cacheLimit        = 10000000;
    public static int zoomStep          = 1;
    public static QualityMode quality   = QualityMode.QUALITY;
    public static boolean showPhotos    = true;
    public static PoiFilter poiFilter   = PoiFilter.POI;
    public static boolean showTrails    = true;
}
