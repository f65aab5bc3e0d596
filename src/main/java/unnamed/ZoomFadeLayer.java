/*
 * A tile layer whose drawing alpha is a user opacity multiplied by a zoom factor taken from the
 * tile source's ZoomRange list. The constructors chain to one that wires the task queue and
 * source, clamps the opacity, starts the workers and applies the factor for the current position;
 * after that the factor is recomputed on initial and full redraws.
 */
package unnamed;

import org.oscim.utils.FastMath;

public class ZoomFadeLayer extends WorkerPool
{
    public static final org.slf4j.Logger LOG;
    public final ObjectPools.FixedPool cache;
    public float opacity;

    public ZoomFadeLayer(final RenderEngine renderEngine, final AbstractTileSource mapOptions) {
        this(renderEngine, mapOptions, 40);
    }

    @Override
    public void applyDraw(final RenderEvent canvas2, final MapPosition mapPosition) {
        super.applyDraw(canvas2, mapPosition);
        if (canvas2 == RenderEngine.INITIAL_REDRAW || canvas2 == RenderEngine.FULL_REDRAW) {
            this.applyZoomOpacity(mapPosition);
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Clears the pool of 20 created in the constructor when the layer finishes.
        this.cache.clear();
    }

    @Override
    public TileLoaderThread createWorker() {
        return new TileFetchTask(this, super.idleHandler);
    }

    /**
     * Out-of-range values are clamped, so 1.4 becomes 1.0; the shared alpha holds the plain
     * opacity until the next zoom recalculation.
     */
    public void setOpacity(float alpha, final boolean redraw) {
        alpha = FastMath.clamp(alpha, 0.0f, 1.0f);
        this.opacity = alpha;
        this.getSharedState().setAlpha(alpha);
        if (redraw) {
            super.getMap().requestFrame(true);
        }
    }

    public final void applyZoomOpacity(final MapPosition mapPosition) {
        final ZoomRange[] layers = super.idleHandler.getLayers();
        // Without ranges the shared alpha keeps its previous value.
        if (layers == null) {
            return;
        }
        float alpha = this.opacity;
        final int length = layers.length;
        int index = 0;
        while (index < length) {
            final ZoomRange zoomRange = layers[index];
            // The first range whose scale span contains the current scale wins.
            if (mapPosition.scale < zoomRange.minScale || mapPosition.scale > zoomRange.maxScale) {
                ++index;
                continue;
            }
            alpha = zoomRange.startOpacity;
            if (alpha != zoomRange.endOpacity) {
                // interpolate linearly between the range's start and end opacity
                alpha = (float)(alpha + (mapPosition.getZoom() - zoomRange.minZoom) * (zoomRange.endOpacity - zoomRange.startOpacity) / (zoomRange.maxZoom - zoomRange.minZoom));
            }
            break;
        }
        // For a range over zooms 10 to 14 fading from 0 to 1, zoom 12 gives 0.5, and an opacity of
        // 0.8 makes the applied alpha 0.4.
        this.getSharedState().setAlpha(FastMath.clamp(alpha, 0.0f, 1.0f) * this.opacity);
    }

    public ZoomFadeLayer(final RenderEngine renderEngine, final AbstractTileSource mapOptions, final int queueSize) {
        // The initial opacity is the source's getScale value, clamped by setOpacity.
        this(renderEngine, mapOptions, queueSize, mapOptions.getScale());
    }

    public ZoomFadeLayer(final RenderEngine renderEngine, final AbstractTileSource idleHandler, final int queueSize, final float opacity) {
        super(renderEngine, new TaskQueue(renderEngine, queueSize), new LayerRenderer());
        this.opacity = 1.0f;
        this.cache = new ObjectPools.FixedPool(20) {};
        super.taskQueue.configure(idleHandler.getQuality(), idleHandler.getCapacity());
        // The source must be stored before startWorkers, because each new worker is created with
        // it.
        super.idleHandler = idleHandler;
        this.setOpacity(opacity, false);
        this.startWorkers(this.getPoolSize());
        this.applyZoomOpacity(renderEngine.capture());
    }

    static {
        LOG = org.slf4j.LoggerFactory.getLogger(ZoomFadeLayer.class);
    }

    public static class ZoomRange
    {
        public final double minScale;
        public final double maxScale;
        public final double minZoom;
        public final double maxZoom;
        public final float startOpacity;
        public final float endOpacity;

        public ZoomRange(final int zoomStart, final int zoomEnd, final float startOpacity, final float endOpacity) {
            if (zoomEnd < zoomStart) {
                throw new IllegalArgumentException("zoomEnd must be larger than zoomStart");
            }
            // Scales are powers of two of the zoom, so zoomStart 10 gives 1024; equal start and
            // end are allowed.
            this.minScale = 1 << zoomStart;
            this.maxScale = 1 << zoomEnd;
            this.minZoom = zoomStart;
            this.maxZoom = zoomEnd;
            this.startOpacity = startOpacity;
            this.endOpacity = endOpacity;
        }
    }
}
