package unnamed;

import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.concurrent.ExecutorService;

/**
 * Base of the map overlays that build their items in the background: it keeps the map source and
 * tile level they were last loaded for, the projection of that level, and the pool their load
 * tasks run on.
 */
public abstract class BaseOverlay2 implements MapOverlay {
    public final ExecutorService executor = Aplicacion.instance.getWorkerPool();
    public MapSource mapSource;
    public int layerIndex;
    /**
     * Projection of mapSource at layerIndex; null until a source is loaded.
     */
    public MapGeometry mapGeometry;

    /**
     * A null map keeps the last source and level (subclasses call it that way to rebuild their
     * items for the current map).
     */
    @Override
    public void loadItems(MapSource map, int zoomLevel) {
        if (map != null) {
            mapSource = map;
            layerIndex = zoomLevel;
        }
        mapGeometry = mapSource != null ? mapSource.tiles[layerIndex].getProjection() : null;
    }

    @Override
    public void setXYMap(Location loc, int[] pixels, float factor) {
    }

    @Override
    public void invalidate() {
    }
}
