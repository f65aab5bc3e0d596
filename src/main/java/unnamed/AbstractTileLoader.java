package unnamed;

/**
 * Base of the loaders that read the tiles of one kind of map.
 */
public abstract class AbstractTileLoader extends TileManager {

    /** The map whose tiles are loaded (the same as source). */
    public final MapSource mapSource;

    protected AbstractTileLoader(MapSource source) {
        super(source);
        this.mapSource = source;
    }
}
