/*
 * A tile source that wraps one tile job created for a map source and forwards init, open and
 * provider requests to it. When a map type is given, the job is an image loader with one zoom
 * range; otherwise it is a plain TileJob with a tile manager.
 */
package unnamed;

public class TrackRenderer extends AbstractTileSource {
    public final TileJob delegate;
    public final MapSource.MapType config;

    /**
     * Two base fields take the tileId of the first and last entries in mapSource.tiles, so that
     * array must not be empty. The delegate is opened here already, and open() opens it again.
     */
    public TrackRenderer(MapSource mapSource, MapSource.MapType mapType, float f) {
        this.config = mapType;
        this.quality = mapSource.tiles[0].tileId;
        TileInfo[] tiles = mapSource.tiles;
        this.capacity = tiles[tiles.length - 1].tileId;
        if (mapType != null) {
            // With a map type, a single ZoomRange from 0 to 20 is set, with f for both of its
            // remaining values.
            setLayers(new ZoomFadeLayer.ZoomRange[]{new ZoomFadeLayer.ZoomRange(0, 20, f, f)});
        }
        TileManager tileManager = TileManagerFactory.create(mapSource, true, false);
        this.delegate = mapType != null ? new ImageTileLoader(mapSource, mapSource.getTileSize(), mapType) : new TileJob(mapSource, tileManager, mapSource.getTileSize());
        this.delegate.open();
    }

    @Override
    public void init() {
        this.delegate.init();
    }

    @Override
    public TileLoader2 createProvider() {
        return this.delegate;
    }

    @Override
    public FileOpenResult open() {
        // Returns SUCCESS when the delegate's open reports true; otherwise it returns a
        // FileOpenResult built with a null argument.
        return this.delegate.open() ? FileOpenResult.SUCCESS : new FileOpenResult(null);
    }

    public TileManager getCursor() {
        return this.delegate.getTileManager();
    }

    public MapSource.MapType getConfig() {
        return this.config;
    }
}
