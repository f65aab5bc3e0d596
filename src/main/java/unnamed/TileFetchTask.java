/*
 * Worker bound to a layer's task queue that asks a provider, created from the tile source, to
 * fetch each tile. execute logs at trace level and returns false when the provider throws. render
 * wraps a delivered bitmap in a texture layer inside a new render pass only while the loader is
 * not paused and the tile is still LOADING; otherwise it calls refresh on the bitmap.
 */
package unnamed;

public class TileFetchTask extends TileLoaderThread {
    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TileFetchTask.class);
    public final TileLoader2 request;
    public final ZoomFadeLayer options;

    public TileFetchTask(ZoomFadeLayer options, AbstractTileSource engine) {
        super(options.getTaskQueue());
        this.request = engine.createProvider();
        this.options = options;
    }

    @Override
    public void render(SizedSurface bitmap) {
        if (!isPaused() && tileAddress.hasState(TileAddress.LOADING)) {
            AlphaTextureLayer texture = new AlphaTextureLayer(false);
            texture.attach(bitmap, TileKey.MAX_TILE_SIZE, TileKey.MAX_TILE_SIZE, options.cache);

            RenderPass pass = new RenderPass();
            pass.addLayer(texture);
            // Replaces the tile's render pass.
            tileAddress.renderPass = pass;

        } else {
            bitmap.refresh();
        }
    }

    @Override
    public void dispose() {
        request.cancel();
    }

    @Override
    public void cancel() {
        request.cancel();
    }


    @Override
    public boolean execute(TileAddress next) {
        try {
            request.execute(next, this);
            return true;
        } catch (Exception e) {
            LOG.trace("{} {}", next, e.getMessage());
            return false;
        }
    }
}
