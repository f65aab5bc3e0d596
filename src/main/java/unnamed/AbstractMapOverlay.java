package unnamed;

import android.graphics.Path;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Base of the map overlays that load their items for the current map and zoom layer. It keeps the
 * map, the layer index and that layer's geometry, runs load tasks on the app's worker pool, and
 * builds paints and reads preferences through the hooks below.
 */
public abstract class AbstractMapOverlay implements MapOverlay {
    public final ExecutorService executor = Aplicacion.instance.getWorkerPool();
    public MapSource mapSource;
    public int layerIndex = -1;
    /**
     * Geometry of the current layer, or null while there is no usable map.
     */
    public MapGeometry mapGeometry;
    /**
     * Zoom of the current layer.
     */
    public int mapZoom;
    /**
     * Drawing order; subclasses set it and report it from getPriority.
     */
    public int priority;

    public boolean initialized;

    /**
     * Creates the paints and bitmaps; runs once, the first time the overlay is reset.
     */
    public void init() {
    }

    /**
     * Reads the overlay's preferences, then updates the paint colours.
     */
    public void loadPreferences() {
        updatePaintColors();
    }

    public void updatePaintColors() {
    }

    /**
     * Takes a new map and layer; with a null map the current ones are kept, so subclasses reload
     * their items for them.
     */
    @Override
    public void loadItems(MapSource map, int zoomIndex) {
        if (map != null) {
            mapSource = map;
            layerIndex = zoomIndex;
        }
        if (mapSource != null && layerIndex >= 0 && layerIndex < mapSource.tiles.length) {
            mapGeometry = mapSource.tiles[layerIndex].getProjection();
            mapZoom = mapSource.tiles[layerIndex].tileId;
        } else {
            mapGeometry = null;
        }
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

    public MapGeometry getMapGeometry() {
        return mapGeometry;
    }

    /**
     * Overlays without selectable items add none.
     */
    @Override
    public void collectItems(List<Object> toCollect, ViewParams collectParam) {
    }

    @Override
    public void setXYMap(Location loc, int[] pixels, float factor) {
    }

    /**
     * Called before the overlay is shown and when settings change: reads the preferences again.
     */
    @Override
    public void reset() {
        if (!initialized) {
            initialized = true;
            init();
        }
        loadPreferences();
    }

    /**
     * Reloads the items for the current map and layer.
     */
    @Override
    public void invalidate() {
        loadItems(null, -1);
    }
}
