package unnamed;

/**
 * Layer fixed to one zoom level. getZoom returns the constructor value and never reads tileSource.
 */
public class ZoomTileLayer extends TileLayer2 implements HillshadeSource {
    public final int zoom;
    public final BoundingBox3 tileSource;

    public ZoomTileLayer(int x,
                         int y,
                         int zoom,
                         BoundingBox3 tileSource) {
        super(x, y, Renderers.ZOOM_TILE);
        this.zoom = zoom;
        this.tileSource = tileSource;
    }

    @Override
    public int getZoom() {
        return zoom;
    }
}
