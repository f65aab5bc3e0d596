package unnamed;

import android.graphics.Path;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the map's drawn overlays. It keeps the map and the layer (index into MapSource.tiles)
 * the overlay was last loaded for, that layer's geometry (lat/lon to map pixels) and zoom level,
 * and one worker thread, shared by all overlays, on which they rebuild their data.
 * <p>
 * reset() creates the overlay's resources on the first call and reads its preferences on every
 * call; invalidate() reloads the items on the same map and layer.
 */
public abstract class BaseOverlay2 implements MapOverlay {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public MapSource mapSource;
    public int layerIndex = -1;
    public MapGeometry geometry;
    public int mapZoom;
    public int priority;
    public boolean resourcesReady;

    /**
     * A null map (or a negative layer) keeps the map and layer of the last call, so a caller can
     * ask for a reload on the current map.
     */
    @Override
    public void loadItems(MapSource map, int layer) {
        if (map != null && layer >= 0) {
            mapSource = map;
            layerIndex = layer;
        }
        if (mapSource != null && layerIndex >= 0 && layerIndex < mapSource.tiles.length) {
            TileInfo tile = mapSource.tiles[layerIndex];
            geometry = tile.getProjection();
            mapZoom = tile.tileId;
        } else {
            geometry = null;
        }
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
    public void invalidate() {
        loadItems(null, -1);
    }

    @Override
    public void setXYMap(Location loc, int[] pixels, float factor) {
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
