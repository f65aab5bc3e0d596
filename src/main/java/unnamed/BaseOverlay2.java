package unnamed;

import android.graphics.Path;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.concurrent.ExecutorService;

/**
 * Base of the map overlays that build their items in the background: it keeps the map source and
 * tile level they were last loaded for, the projection and zoom level of that level, and the pool
 * their load tasks run on.
 * <p>
 * reset() creates the overlay's resources on the first call and reads its preferences on every
 * call.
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
     * Zoom level of that tile level (its tileId).
     */
    public int mapZoom;
    public int priority;
    public boolean resourcesReady;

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
        if (mapSource != null) mapZoom = mapSource.tiles[layerIndex].tileId;
    }

    @Override
    public void setXYMap(Location loc, int[] pixels, float factor) {
    }

    @Override
    public void invalidate() {
    }

    @Override
    public void reset() {
        if (!resourcesReady) {
            initResources();
            resourcesReady = true;
        }
        applyPreferences();
    }

    @Override
    public int getPriority() {
        return priority;
    }

    /** Creates paints and bitmaps; runs once, on the first reset(). */
    public void initResources() {
    }

    /** Reads the overlay's preferences; runs on every reset(). */
    public void applyPreferences() {
        updatePaintColors();
    }

    /**
     * The stamp of the direction marks drawn along tracks with a PathDashPathEffect: an arrow
     * head pointing along the path, (6 - inset) density pixels long, shrunk by the zoom so it
     * keeps its size on screen.
     */
    public Path createDashPath(Path path, float zoom, float inset) {
        float half = Aplicacion.instance.settings.density * (6f - inset) / zoom / 2f;
        path.moveTo(-half, -half);
        path.lineTo(half, 0);
        path.lineTo(-half, half);
        path.lineTo(-half / 2f, 0);
        path.close();
        return path;
    }

    /** Sets the colours of the paints from the settings. */
    public void updatePaintColors() {
    }
}
