/*
 * Keeps the ordered list of CanvasLayer objects for a map view. Adding binds a layer to the shared
 * DisplayModel and Redrawer and can request a redraw. Removing unbinds it, shifts stored indexes
 * that lay past it down by one, and can request a redraw. Every public method synchronizes on the
 * manager, and the list is a CopyOnWriteArrayList, so an iterator handed out reads a snapshot and
 * does not fail if layers change while it is in use.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.mapsforge.map.model.DisplayModel;

public class LayerManager extends Object implements Iterable<CanvasLayer>,
        RandomAccess {
    public static final Logger LOG = Logger.getLogger(LayerManager.class
            .getName());

    public final Redrawer invalidator;
    public final List<CanvasLayer> layers;
    /**
     * Maps a key to a position in layers. removeLayerInternal keeps these positions in step with
     * the list.
     */
    public final Map<Integer, Integer> layerIndexes;
    public final List<LifecycleListener> pendingLayers;
    public final DisplayModel projection;

    public LayerManager(Redrawer invalidator, DisplayModel projection) {
        this.invalidator = invalidator;
        this.projection = projection;
        this.layerIndexes = new HashMap<>();
        this.pendingLayers = new ArrayList<>();
        this.layers = new CopyOnWriteArrayList<>();

    }

    public static void checkLayer(CanvasLayer layer) {
        if (layer == null) {
            throw new IllegalArgumentException("layer must not be null");
        }
    }

    /**
     * Adds a new layer to the LayerManager
     */
    public synchronized void addLayer(CanvasLayer layer) {
        insertLayer(layer, true);
    }

    public synchronized void insertLayer(CanvasLayer layer, boolean doInvalidate) {


        checkLayer(layer);
        // The layer receives the display model before it joins the list and the redrawer after.
        // The redraw is requested only once both are in place.
        layer.setMapView(projection);

        layers.add(layer);



        layer.attachRenderer(invalidator);

        // Passing false lets a caller insert several layers and redraw once at the end.
        if (doInvalidate)
            this.invalidator.requestRedraw();

    }

    /**
     * Returns the layer at index.
     */
    public synchronized CanvasLayer getLayer(int index) {
        return layers.get(index);
    }

    /**
     * Removes the layer.
     */
    public synchronized boolean removeLayer(CanvasLayer layer) {
        return removeLayerInternal(layer, true);
    }

    public synchronized boolean removeLayerInternal(CanvasLayer layer, boolean doInvalidate) {
        checkLayer(layer);

        // The index must be read before remove, because remove shifts later entries. For example,
        // removing position 2 turns a stored 3 into 2 and leaves a stored 1 unchanged. An absent
        // layer gives -1, but then found is false and nothing is adjusted.
        int index = layers.indexOf(layer);
        boolean found = layers.remove(layer);
        if (found) {
            layer.detachRenderer();

            /* adjust layer indexes by one */
            for (Integer l : layerIndexes.keySet()) {
                int idx = layerIndexes.get(l);
                if (idx > index)
                    layerIndexes.put(l, idx - 1);
            }

            if (doInvalidate)
                invalidator.requestRedraw();
        }

        return found;
    }

    /**
     * Returns an iterator over the list of Layers.
     */
    @Override
    public synchronized Iterator<CanvasLayer> iterator() {
        return layers.iterator();
    }

    public synchronized int size() {
        return layers.size();
    }

}
