/*
 * Sorts MapLabel objects into per-tile lists for eleven zoom bands, 0 to 10. Construction blocks
 * on the job's overlay future for the renderer, then sets its text scale and its zoom scale.
 * selectZoom must run before addTo, since currentBucket starts null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class ZoomBuckets {
    public final List entries;
    public final ChangeCallback callback;
    public final TileRenderJob config;
    public final List<List> buckets;
    public List currentBucket;
    public final MapLayerRenderer cacheStore;

    public ZoomBuckets(TileRenderJob config, ChangeCallback callback) throws InterruptedException, ExecutionException {
        this.config = config;
        this.entries = new LinkedList();
        this.callback = callback;
        this.cacheStore = (MapLayerRenderer) config.overlay.get();
        this.cacheStore.setTextScaleForZoom(config.textScale,
                config.tile.zoomLevel);
        this.buckets = this.createBuckets();
        this.applyZoomScale(config.tile.zoomLevel);
    }

    public void addTo(int tileXY, MapLabel text) {
        ((List) this.currentBucket.get(tileXY)).add(text);
    }

    public final List createBuckets() {
        List<List> buckets = new ArrayList<List>(11);
        // The renderer's getZoom value is used as the tile count of each band, so every band holds
        // that many empty lists indexed by tile.
        int numTiles = this.cacheStore.getZoom();

        int z;
        int i;
        for (z = 10; z >= 0; --z) {
            List bucket = new ArrayList(numTiles);

            for (i = numTiles - 1; i >= 0; --i) {
                bucket.add(new ArrayList(0));
            }
            buckets.add(bucket);
        }

        return buckets;
    }

    public void onChanged() {
        this.callback.onChange();
    }

    public void selectZoom(byte zoomLevel) {
        // Out-of-range levels are clamped: -3 becomes 0 and 15 becomes 10.
        if (zoomLevel < 0) {
            zoomLevel = 0;
        } else if (zoomLevel >= 11) {
            zoomLevel = 10;
        }


        this.currentBucket = (List) this.buckets.get(zoomLevel);
    }

    public final void applyZoomScale(byte zoomLevel) {
        // Scale is 1.5 raised to the levels above 12: zoom 14 gives 2.25, and zoom 12 or below
        // gives 1.
        int level = Math.max((int) zoomLevel - 12, 0);
        float scale = (float) Math.pow(1.5D, (double) level);
        this.cacheStore.setScaleForZoom(scale, this.config.tile.zoomLevel);
    }
}
