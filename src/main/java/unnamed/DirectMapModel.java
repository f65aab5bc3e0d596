/*
 * Downloads the tiles of the given map sections into a tile database, next to a calibration file
 * that start() writes first. start() skips tiles the database already holds and queues the rest on
 * a tile manager. Each loaded tile comes back through onTileLoaded(), which stores it and counts
 * it. When the count reaches the number queued, the database is committed and the listener is told
 * the work is complete. close() marks the work cancelled and frees the manager and the database on
 * a worker thread. start(), onTileLoaded() and release() share their state under the object's
 * lock.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes downloaded tiles as a map in the app's own format: a folder in the maps folder holding
 * the calibration file NAME.otrk2.xml (one layer per section) and the tile store
 * OruxMapsImages.db. Tiles already stored are not downloaded again.
 */
public class DirectMapModel implements MapModel, TileLoadListener {

    public static final String VERSION = "3.0";

    private String path;
    private ImageDatabase database;
    private TileManager downloader;
    private Callback2 listener;
    private volatile boolean cancelled;
    /**
     * Keyed by identity, so a loaded tile finds its section origin only when it is the very Tile
     * object that was queued.
     */
    private final java.util.Map<Tile, int[]> origins = new java.util.IdentityHashMap<>();
    private int total;
    private int done;

    /**
     * Returns 3 without sections, 2 when the folder or the calibration file cannot be made, 1 when
     * the tile manager is not open, and 0 otherwise. Completion is reported later through the
     * listener.
     */
    @Override
    public synchronized int start(List<MapSection> sections, String attribution, String mapName, Callback2 listener, boolean onlyMissing) {
        this.cancelled = false;
        this.listener = listener;
        this.done = 0;
        // Cleared so that a tile from an earlier run cannot be matched to an origin.
        origins.clear();
        if (sections.isEmpty()) return 3;
        final MapSource map = sections.get(0).source;
        final File folder = new File(Aplicacion.instance.settings.mapsDir, mapName);
        this.path = folder.getAbsolutePath() + File.separator;
        if (!folder.isDirectory() && !folder.mkdirs()) return 2;
        if (!MapCalibrationXml.writeMapFile(folder.getAbsolutePath(), mapName, VERSION, new ArrayList<>(sections))) return 2;
        database = new ImageDatabase(path + "OruxMapsImages.db");

        downloader = TileManagerFactory.create(map, true, false);
        if (!downloader.isOpen()) return 1;
        final int ts = map.getTileSize();
        final List<Tile> tiles = new ArrayList<>();
        for (MapSection s : sections) {
            // Tiles are stored by their position in the layer of the section (its first tile is
            // 0,0), the layer by its tile id, as the map's calibration names it.
            final int zoom = map.tiles[s.index].tileId;
            for (int[] r : s.ranges) {
                for (int x = r[0]; x <= r[2]; x++) {
                    for (int y = r[1]; y <= r[3]; y++) {
                        // Tiles are checked relative to the section's first tile. For example,
                        // with minX 100 and minY 200, tile 103,205 is looked up as 3,5. A tile
                        // already stored is reported OK at once and is not counted in total.
                        if (database.hasImage(x - s.minX, y - s.minY, zoom)) {
                            listener.onStatus(Callback2.Status2.OK, this);
                        } else {
                            final Tile tile = new Tile(x, y, zoom, ts);
                            origins.put(tile, new int[]{s.minX, s.minY});
                            tiles.add(tile);
                        }
                    }
                }
            }
        }
        total = tiles.size();
        // Nothing is queued, so no callback will come and the listener is completed here.
        if (total == 0) {
            database.close();
            listener.onComplete(0);
            return 0;
        }
        downloader.setLoadListener(this);
        downloader.enqueueAll(tiles);
        return 0;
    }

    @Override
    public void onTileLoaded(Tile tile) {
        synchronized (this) {
            // Set by close() without the lock, so a callback waiting for the lock returns here
            // without touching the database.
            if (cancelled) return;
            if (tile != null && tile.getData() != null && tile.getData().length > 0) {
                try {
                    final int[] origin = origins.remove(tile);
                    database.putImage(tile.column - origin[0], tile.row - origin[1], tile.zoom, tile.getData());
                    listener.onStatus(Callback2.Status2.OK, this);
                } catch (Exception e) {
                    listener.onStatus(Callback2.Status2.FAIL, this);
                }
                // Frees the image bytes once they are stored or have failed to store.
                tile.setData(null);
            } else {
                listener.onStatus(Callback2.Status2.FAIL, this);
            }
            // done counts every callback, success or failure, so completion fires once every
            // queued tile has been answered.
            if (++done == total) {
                database.commit();
                listener.onComplete(0);
            }
        }
    }

    @Override
    public void close() {
        // Volatile and set before release() takes the lock, so callbacks stop at once. release()
        // waits for any running start() or callback to finish.
        cancelled = true;
        Aplicacion.instance.getWorkerPool().execute(this::release);
    }

    private synchronized void release() {
        if (downloader != null) {
            downloader.setLoadListener(null);
            downloader.stop();
            downloader = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }
    }

    @Override
    public void deleteFile() {
        if (path != null) SafFileHelper.deleteRecursive(Aplicacion.instance, new File(path), true);
    }

    @Override
    public String getPath() {
        return path;
    }
}
