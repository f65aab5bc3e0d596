package unnamed;

import android.location.Location;

import java.util.List;

/**
 * Map overlay holding a start and an end point picked on the map (DistanceOverlay, SelectionOverlay).
 * The first point given sets the start, every later one the end; both are kept projected to the
 * pixels of the last map and layer the overlay was loaded with. It draws only while enabled.
 */
public abstract class BaseMapOverlay implements MapOverlay {

    public PixelPoint startPoint, endPoint;
    public boolean enabled;
    public float zoom = 1;
    public MapSource mapSource;
    public int resolution;

    protected BaseMapOverlay() {
        initResources();
    }

    /**
     * Creates the paints and bitmaps the overlay draws with; runs once, from the constructor.
     */
    public abstract void initResources();

    public void addPoint(PixelPoint point) {
        if (startPoint == null) {
            startPoint = point;
        } else {
            endPoint = point;
        }
        updateMarkerPositions(mapSource, resolution);
    }

    /**
     * Keeps the map and layer, and projects both points with that layer. A null map keeps the last
     * one.
     */
    public void updateMarkerPositions(MapSource map, int layer) {
        if (map == null || map.tiles == null || layer < 0 || layer >= map.tiles.length) {
            return;
        }
        mapSource = map;
        resolution = layer;
        int[] pixels = new int[2];
        MapGeometry geometry = map.tiles[layer].getProjection();
        if (startPoint != null) startPoint.projectInto(geometry, pixels);
        if (endPoint != null) endPoint.projectInto(geometry, pixels);
    }

    @Override
    public void loadItems(MapSource map, int zoomLevel) {
        updateMarkerPositions(map, zoomLevel);
    }

    public void onDataChanged(List items, MapOverlay.ViewParams params) {
    }

    @Override
    public void collectItems(List<Object> items, MapOverlay.ViewParams params) {
        onDataChanged(items, params);
    }

    /**
     * Drops both points.
     */
    public void resetSelection() {
        startPoint = null;
        endPoint = null;
    }

    @Override
    public void reset() {
        resetSelection();
    }

    public void onStop() {
    }

    @Override
    public void setDrawing(boolean drawing) {
        enabled = drawing;
    }

    @Override
    public void setZoomLevel(float zoomLevel, boolean animated) {
        zoom = zoomLevel;
    }

    @Override
    public void setXYMap(Location loc, int[] pixels, float factor) {
    }

    @Override
    public void invalidate() {
    }
}
