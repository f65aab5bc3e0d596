package unnamed;

/**
 * A hook of a vector tile layer that sees every element a loader builds (and may take it over by
 * returning true) and hears when a tile is done.
 */
public interface LoaderHook {
    boolean process(TileAddress tile, RenderPass layers, TileCanvas element);

    void complete(TileAddress tile, boolean success);
}
