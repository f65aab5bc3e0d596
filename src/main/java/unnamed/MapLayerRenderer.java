/*
 * Holds the layer groups of one rendering layer, with their zoom range and scale factors, and
 * caches the render elements those groups produce for each tag set and zoom. computeKey folds the
 * tags (except name), the closed state and the zoom into an int. drawLayers and collectLayers look
 * that key up in their own cache. On a hit they replay the cached elements; on a miss every child
 * group appends its elements to a list, and the resulting array is stored. Children and listeners
 * are added during setup and then compacted by finish, while the two scale setters push changes to
 * the children whose kind-to-mode range covers a partition.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapLayerRenderer {
    public final boolean enabled;
    public final int minZoom, maxZoom;
    public final ArrayList<LayerGroup> children;
    /**
     * Both map a computeKey hash to an element array: drawLayers reads and fills cache, and
     * collectLayers (used by both render paths) reads and fills cacheNoCull. Each is created with
     * a capacity argument of 8192.
     */
    public final LruMap<Integer, RenderElement[]> cache, cacheNoCull;
    public int zoom;
    public ArrayList<ZoomListener> listeners = new ArrayList<>();
    public final float scale, textScale;
    /**
     * Last zoom value applied for each partition byte. A setter call with a value equal to the
     * stored one changes nothing.
     */
    public final Map<Byte, Float> scaleByZoom = new HashMap<>(), textScaleByZoom = new HashMap<>();

    public MapLayerRenderer(LayerOptions options) {
        scale = options.scale;
        textScale = options.textScale;
        enabled = options.enabled;
        minZoom = options.minZoom;
        maxZoom = options.maxZoom;
        children = new ArrayList<>();
        cache = new LruMap<>(8192);
        cacheNoCull = new LruMap<>(8192);
    }

    public void addListener(ZoomListener listener) {
        listeners.add(listener);
    }

    public void addChild(LayerGroup child) {
        children.add(child);
    }

    /**
     * Trims both lists to their current size and asks each child group to clear its own caches.
     */
    public void finish() {
        children.trimToSize();
        listeners.trimToSize();
        for(int i = 0, l = children.size(); i < l; ++i) {
            children.get(i).clearCaches();
        }
    }

    /**
     * Hash of the tag key "name". computeKey compares each pair's keyHash with it so that names
     * never enter the cache key.
     */
    public static final int nameKey = ArrayHashes.hashOf("name");

    // Cache key built from the tags (except "name"), the zoom and the closed state
    public final Integer computeKey(List<KeyValuePair> list, byte zoom, ClosedState state) {
        // Uses the same multiply-by-31 fold as List.hashCode. With a null state, a null or empty
        // tag list and zoom 14, the result is 31*(31*1+0)+14 = 975, so a null list and an empty
        // list share a key.
        int result = 1;
        result = 31 * result + (state == null ? 0 : state.hashCode());
        if(list != null) {
            for (int i = 0, l = list.size(); i < l; i++) {
                KeyValuePair first = list.get(i);
                // Features that differ only in their name tag produce the same key and reuse one
                // cached element array.
                if (nameKey != first.keyHash) {
                    result = 31 * result + first.hashCode();
                }
            }
        }
        result = 31 * result + zoom;

        return result;
    }

    /**
     * Synchronized on this, like drawLayers and collectLayers, so emptying the caches cannot
     * interleave with a lookup. Each child group is also recycled.
     */
    public synchronized void clear() {
        cache.clear();
        cacheNoCull.clear();
        for(LayerGroup group : children)
           group.recycle();
    }

    public int getZoom() {
        return zoom;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Goes through collectLayers with ClosedState.YES. Because the state is hashed into the key,
     * these entries are kept apart from those of renderWithoutCulling.
     */
    public void render(ElementRenderer renderer, ZoomBuckets zoomBuckets, TileContext tileContext) {
        collectLayers(renderer, zoomBuckets, ClosedState.YES, tileContext);
    }

    /**
     * Calls every listener in registration order with the buckets and the event's value.
     */
    public void notifyListeners(ZoomEvent event, ZoomBuckets bkt) {
        for(ZoomListener listener : listeners) {
            listener.onZoomChanged(bkt, event.value);
        }
    }

    public void renderWithoutCulling(ElementRenderer renderer, ZoomBuckets zoomBuckets, TileContext tileContext) {
        collectLayers(renderer, zoomBuckets, ClosedState.NO, tileContext);
    }

    public synchronized void drawLayers(ElementRenderer renderer, ZoomBuckets zoomBuckets, LookupKey key) {
        int zoom = zoomBuckets.parameters.zoomInfo.zoom;
        // The zoom comes from the buckets' parameters and is cast to byte. The state is always NO
        // for this path.
        Integer cacheKey = computeKey(key.entries, (byte)zoom, ClosedState.NO);
        RenderElement[] elements = cache.get(cacheKey);
        if(elements != null) {
            for (int j = 0; j < elements.length; j++) {
                elements[j].drawMatching(renderer, zoomBuckets, key);
            }

            return;
        }

        // On a miss, each child appends its matching elements in order. The array is cached even
        // when it is empty, so a later call with the same key finds a non-null array and loops
        // zero times.
        List<RenderElement> list = new ArrayList<>();
        int childLen = this.children.size();
        for(int i = 0; i < childLen; ++i) {
            children.get(i).collectMatching(renderer, zoomBuckets, list, key);
        }

        elements = new RenderElement[list.size()];
        list.toArray(elements);

        cache.put(cacheKey, elements);
    }

    public final synchronized void collectLayers(ElementRenderer renderer, ZoomBuckets zoomBuckets, ClosedState closed, TileContext tileContext) {
        // The key is built from the tile context's filter list and zoom plus the requested closed
        // state.
        Integer cacheKey = computeKey(tileContext.getFilterList(), (byte)tileContext.getZoomInfo().zoom, closed);

        RenderElement[] elements = cacheNoCull.get(cacheKey);
        if(elements != null) {
            for (int j = 0; j < elements.length; j++) {
                elements[j].drawFiltered(renderer, zoomBuckets, tileContext);
            }

            return;
        }

        List<RenderElement> list = new ArrayList<>();

        int childLen = this.children.size();
        for(int i = 0; i < childLen; ++i) {
            children.get(i).collectWithFilter(renderer, tileContext, tileContext.getZoomInfo(), closed, list, zoomBuckets);
        }

        elements = new RenderElement[list.size()];
        list.toArray(elements);

        cacheNoCull.put(cacheKey, elements);
    }

    public synchronized void setScaleForZoom(float zoom, byte partition) {
        // Runs only when the partition has no stored value or a different one. Each matching child
        // receives scale times zoom. For example, scale 2 and zoom 1.5 pass 3.0.
        if (!scaleByZoom.containsKey(partition) || zoom != scaleByZoom.get(partition)) {
            for (int i = 0, l = children.size(); i < l; i++) {
                LayerGroup child = children.get(i);
                // A child matches when kind <= partition <= mode.
                if (child.kind <= partition && child.mode >= partition) {
                    child.applyZoom(scale * zoom, partition);
                }
            }
            scaleByZoom.put(partition, zoom);
        }
    }

    public synchronized void setTextScaleForZoom(float zoom, byte partition) {
        if (!textScaleByZoom.containsKey(partition) || zoom != textScaleByZoom.get(partition)) {
            for (int i = 0, l = children.size(); i < l; i++) {
                LayerGroup child = children.get(i);
                if (child.kind <= partition && child.mode >= partition) {
                    // The text factor is textScale times the zoom value, and it is delivered
                    // through applyPan.
                    child.applyPan(textScale * zoom, partition);
                }
            }
            textScaleByZoom.put(partition, zoom);
        }
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }
}
