package unnamed;

/**
 * Renders tiles and fetches them through a provider created from the engine.
 */
public class TileFetchTask extends BaseLayer2 {
    public static final Logger5 LOG = LoggerFactory2.getLogger(TileFetchTask.class);
    public final CancellableTask3 request;
    public final ZoomFadeLayer options;

    public TileFetchTask(ZoomFadeLayer options, MapOptions2 engine) {
        super(options.getRenderContext());
        this.request = engine.createProvider();
        this.options = options;
    }

    @Override
    public void render(SizedSurface bitmap) {
        // Uses a texture render pass only when enabled and the context supports version 2;
        // otherwise the bitmap is just refreshed.
        if (!isDisabled() && glContext.supportsVersion(2)) {
            AlphaTextureLayer texture = new AlphaTextureLayer(false);
            texture.attach(bitmap, TileKey.MAX_TILE_SIZE, TileKey.MAX_TILE_SIZE, options.cache);

            RenderPass pass = new RenderPass();
            pass.addLayer(texture);
            // Replaces the context's current render pass.
            glContext.currentRenderPass = pass;

        } else {
            bitmap.refresh();
        }
    }

    @Override
    public void stop() {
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
