/*
 * Keeps an ordered list of engine layers and connects each layer to the render engine as it enters
 * or leaves the list. Adding or replacing a layer registers its render and props listeners, starts
 * its limit and gives it the shared host; removing a layer undoes those steps. Every mutation sets
 * a dirty flag. The next call that needs the draw order or the render nodes then rebuilds both
 * arrays from the list, under the same object lock.
 */
package unnamed;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe list of drawable layer objects.
 */
public final class LayerList extends AbstractList<EngineLayer> {
    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(LayerList.class);

    public final List pendingLayers;

    /**
     * Backing list. It is a copy-on-write list, so iterating it reads a snapshot, and every
     * mutation in this class also runs under this object's lock.
     */
    public final List layers;

    public final RenderEngine mapView;

    /**
     * Maps keys to list positions. remove shifts these positions down so each one still points at
     * the same layer after an earlier layer is taken out.
     */
    public final Map layerIndexes;

    /**
     * Set by every mutation and cleared only when a rebuild finishes without an exception, so a
     * failed rebuild is tried again on the next read.
     */
    public boolean dirty;

    /**
     * Cached arrays rebuilt from the list: all layers in reverse list order, and the render nodes
     * of enabled layers in list order.
     */
    public EngineLayer[] drawOrder;
    public GlLayerRenderer[] renderNodes;

    /**
     * Empty host implementation handed to each attached layer; a layer's host is set back to null
     * when it leaves the list.
     */
    public final EngineLayer.LayerHost layerHost;

    public LayerList(RenderEngine mapView) {
        this.layers = new CopyOnWriteArrayList();
        this.pendingLayers = new ArrayList();
        this.layerIndexes = new HashMap();
        this.mapView = mapView;
        this.layerHost = new EngineLayer.LayerHost() {
        };
    }

    /**
     * A layer already in the list (by equals) is only logged and nothing changes. Otherwise the
     * layer is attached before it is inserted, so its listeners are live by the time the list
     * shows it.
     */
    public synchronized void insertLayer(int index, EngineLayer layer) {
        if (this.layers.contains(layer)) {
            LOG.error("layer already exists");
        } else {
            attach(layer);
            this.layers.add(index, layer);
            this.dirty = true;
        }
    }

    @Override
    public void add(int index, EngineLayer element) {
        // Adapters for the List interface. A non-EngineLayer element fails the cast.
        insertLayer(index, element);
    }

    /**
     * Calls onFinish on every layer, enabled or not, in draw order, which runs from the end of the
     * list back to its start.
     */
    public synchronized void drawLayers() {
        if (this.dirty) {
            this.rebuildLayerCache();
        }

        EngineLayer[] drawOrder = this.drawOrder;
        for (EngineLayer layer : drawOrder) {
            layer.onFinish();
        }
    }

    @Override
    public synchronized EngineLayer get(int index) {
        return (EngineLayer) this.layers.get(index);
    }

    /**
     * Returns the cached array itself; a later rebuild assigns a new array rather than editing
     * this one.
     */
    public synchronized GlLayerRenderer[] getRenderNodes() {
        if (this.dirty) {
            this.rebuildLayerCache();
        }

        return this.renderNodes;
    }

    /**
     * Offers the touch to selection-capable layers in draw order and stops at the first one that
     * consumes it. Returns false when none does, including when the list is empty.
     */
    public synchronized boolean anyLayerHit(GestureType gesture, TouchEvent touch) {
        if (this.dirty) {
            this.rebuildLayerCache();
        }

        for (EngineLayer layer : this.drawOrder) {
            if (layer instanceof SelectionFilter) {
                if (((SelectionFilter) layer).onItemClicked(gesture, touch)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Detaches the removed layer the same way replaceLayer detaches the old one. An out-of-range
     * index throws from the backing list after dirty has already been set.
     */
    @Override
    public synchronized EngineLayer remove(int index) {
        this.dirty = true;
        EngineLayer layer = (EngineLayer) this.layers.remove(index);
        if (layer instanceof RenderEngine.DrawAction) {
            this.mapView.onRender.removeListener((RenderEngine.DrawAction) layer);
        }

        if (layer instanceof RenderEngine.LayoutAction) {
            this.mapView.onProps.removeListener((RenderEngine.LayoutAction) layer);
        }

        if (layer instanceof SampleRateLimiter.Limitable) {
            ((SampleRateLimiter.Limitable) layer).removeLimit();
        }

        // shift stored indexes that followed the removed layer
        for (Integer key : (Set<Integer>) this.layerIndexes.keySet()) {
            int position = (Integer) this.layerIndexes.get(key);
            if (position > index) {
                this.layerIndexes.put(key, position - 1);
            }
        }

        layer.setHost(null);
        return layer;
    }

    /**
     * When the new layer is already in the list, this logs, changes nothing and returns the passed
     * layer rather than the one at index. Otherwise it returns the old layer, fully detached.
     */
    public synchronized EngineLayer replaceLayer(int index, EngineLayer layer) {
        if (this.layers.contains(layer)) {
            LOG.error("layer already exists");
            return layer;
        } else {
            this.dirty = true;
            EngineLayer old = (EngineLayer) this.layers.set(index, layer);
            if (old instanceof RenderEngine.DrawAction) {
                this.mapView.onRender.removeListener((RenderEngine.DrawAction) old);
            }

            if (old instanceof RenderEngine.LayoutAction) {
                this.mapView.onProps.removeListener((RenderEngine.LayoutAction) old);
            }

            if (old instanceof SampleRateLimiter.Limitable) {
                ((SampleRateLimiter.Limitable) old).removeLimit();
            }

            old.setHost(null);
            attach(layer);
            return old;
        }
    }

    /**
     * The first pass counts qualifying layers so the render-node array can be sized exactly, which
     * means the second pass must apply the same test. Example: list [A, B, C] with B disabled
     * gives drawOrder [C, B, A] and renderNodes [node of A, node of C].
     */
    public synchronized void rebuildLayerCache() {
        try {
            this.drawOrder = new EngineLayer[this.layers.size()];
            int size = this.layers.size();
            int renderables = 0;

            int i;
            for (i = 0; i < size; ++i) {
                EngineLayer layer = (EngineLayer) this.layers.get(i);
                if (layer.isEnabled() && layer.getRenderNode() != null) {
                    ++renderables;
                }

                // draw order is the reverse of the list order
                this.drawOrder[size - i - 1] = layer;
            }

            this.renderNodes = new GlLayerRenderer[renderables];
            i = 0;
            size = this.layers.size();

            for (int j = 0; j < size; ++j) {
                EngineLayer layer = (EngineLayer) this.layers.get(j);
                GlLayerRenderer node = layer.getRenderNode();
                if (layer.isEnabled() && node != null) {
                    this.renderNodes[i++] = node;
                }
            }

            this.dirty = false;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * List-interface set goes through replaceLayer, so a duplicate element is returned unchanged.
     */
    @Override
    public EngineLayer set(int index, EngineLayer element) {
        return this.replaceLayer(index, element);
    }

    @Override
    public synchronized int size() {
        return this.layers.size();
    }

    /** Registers the layer's render and props callbacks, starts its limit and gives it the host. */
    private void attach(EngineLayer layer) {
        if (layer instanceof RenderEngine.DrawAction) {
            this.mapView.onRender.addListener((RenderEngine.DrawAction) layer);
        }

        if (layer instanceof RenderEngine.LayoutAction) {
            this.mapView.onProps.addListener((RenderEngine.LayoutAction) layer);
        }

        if (layer instanceof SampleRateLimiter.Limitable) {
            ((SampleRateLimiter.Limitable) layer).addLimit();
        }

        layer.setHost(this.layerHost);
    }
}
