/*
 * An alpha-only mapsforge bitmap of x by y pixels that also carries a zoom value and a
 * GeoBoundingBox, both fixed in the constructor.
 */
package unnamed;

import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class ZoomTileLayer extends AndroidBitmap implements HillshadeSource {
    public final int zoom;
    public final GeoBoundingBox tileSource;

    public ZoomTileLayer(int x,
                         int y,
                         int zoom,
                         GeoBoundingBox tileSource) {
        super(createAndroidBitmap(x, y, AndroidGraphicFactory.MONO_ALPHA_BITMAP));
        this.zoom = zoom;
        this.tileSource = tileSource;
    }

    /**
     * Reports the zoom given at construction, unchanged.
     */
    @Override
    public int getZoom() {
        return zoom;
    }
}
