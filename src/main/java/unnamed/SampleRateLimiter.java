package unnamed;

/**
 * Keeps a tile layer from loading tiles beyond a zoom limit: above it the tiles of the limit zoom
 * are shown scaled. The limit is registered with the layer's TaskQueue while the owning layer is
 * in the engine's LayerList.
 */
public class SampleRateLimiter {

    /** A layer that brings a zoom limit; LayerList adds and removes it with the layer. */
    public interface Limitable {
        void addLimit();

        void removeLimit();
    }

    public final TaskQueue manager;
    public final int minZoom;
    public final int maxZoom;
    public final int zoomLimit;

    public SampleRateLimiter(TaskQueue manager, int minZoom, int maxZoom, int zoomLimit) {
        if (zoomLimit < minZoom || zoomLimit > maxZoom) {
            throw new IllegalArgumentException("Zoom limit is out of range");
        }
        this.manager = manager;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.zoomLimit = zoomLimit;
    }

    public void addLimit() {
        if (zoomLimit < maxZoom && zoomLimit > minZoom) manager.addZoomLimit(zoomLimit);
    }

    public void removeLimit() {
        if (zoomLimit < maxZoom && zoomLimit > minZoom) manager.removeZoomLimit(zoomLimit);
    }
}
