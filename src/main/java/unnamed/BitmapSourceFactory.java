package unnamed;

/**
 * Makes the view-drawn map (BitmapSource) for a map.
 */
public final class BitmapSourceFactory {

    private BitmapSourceFactory() {
    }

    /** Vector maps are drawn by the Mapbox map view. */
    public static BitmapSource create(MapSource map) {
        return new MapboxLayerController();
    }

    /** Whether current can't draw map and a new one must be made. */
    public static boolean needsReplacement(MapSource map, BitmapSource current) {
        return !(current instanceof MapboxLayerController);
    }

    public static boolean needsRebuild(MapSource map, BitmapSource current) {
        return needsReplacement(map, current);
    }
}
