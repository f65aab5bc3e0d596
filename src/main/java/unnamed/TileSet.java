package unnamed;

/**
 * A set of tiles the renderer works on; serial tells the owner whether it changed since it was
 * last filled. Tiles in the set are locked until clear().
 */
public class TileSet {
    public TileAddress[] tiles;
    public int count;
    public int serial;

    public TileSet() {
        tiles = new TileAddress[1];
    }

    public TileSet(int size) {
        tiles = new TileAddress[size];
    }

    /** Unlocks and drops every tile of the set. */
    public void clear() {
        for (int i = 0; i < count; i++) {
            tiles[i].unlock();
            tiles[i] = null;
        }
        count = 0;
    }

    public void lockTiles() {
        for (int i = 0; i < count; i++) tiles[i].lock();
    }
}
