package unnamed;

/**
 * Told of each tile of a download list as it is loaded: with its data, or null (or state ERROR)
 * when it could not be loaded.
 */
public interface TileLoadListener {

    void onTileLoaded(Tile tile);
}
