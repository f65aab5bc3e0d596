/*
 * Abstract base for a map layer that draws itself onto a Canvas for a bounding box and zoom level
 * and may answer taps, long presses and drags. A layer is bound to one Redrawer at a time:
 * attachRenderer and detachRenderer enforce that pairing and call the onAttached and onDetached
 * hooks, while redraw forwards to the renderer only while one is attached.
 */
package unnamed;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.map.model.DisplayModel;

public abstract class CanvasLayer {
    public Redrawer renderer;
    public boolean enabled = true;

    public DisplayModel mapView;

    public abstract void draw(GeoBoundingBox boundingBox, byte zoomLevel, Canvas canvas, MapPoint topLeftPoint);

    public boolean onSingleTap(LatLonPoint geoPoint, MapPoint viewPosition,
                               MapPoint tapPoint) {
        return false;
    }

    public void onDetached() {
        // do nothing
    }

    public synchronized void setMapView(DisplayModel mapView) {
        this.mapView = mapView;
    }

    /**
     * Throws if a renderer is already set, so detachRenderer must run before a second attach.
     */
    public final synchronized void attachRenderer(Redrawer renderer) {
        if (this.renderer != null) {
            throw new IllegalStateException("layer already assigned");
        }
        this.renderer = renderer;
        onAttached();
    }

    public void onAttached() {
        // do nothing
    }

    public LatLonPoint getItem() {
        return null;
    }

    public void onReset() {
        // do nothing
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final synchronized void redraw() {
        if (renderer != null) {
            renderer.requestRedraw();
        }
    }

    public boolean onLongPress(LatLonPoint p, MapPoint layerXY,
                               MapPoint tapXY) {
        return false;
    }

    public boolean onTouchDrag(float dX, float dY, float velocityX, float velocityY) {
        return false;
    }

    public final synchronized void detachRenderer() {
        if (renderer == null) {
            throw new IllegalStateException("layer is not assigned");
        }
        this.renderer = null;
        this.onDetached();
    }
}
