/*
 * Downloads the map tiles around a track into the MbtilesStore at path and reports progress
 * through a Callback2. startDownload picks a zoom range from the track bounds and runs
 * enqueueTiles on the worker pool. enqueueTiles turns the bounds into one tile rectangle per
 * level, and start skips stored tiles, writes metadata and queues the rest on a TileManager. Each
 * loaded tile arrives in onTileLoaded, which stores it and counts it against totalTiles. The
 * cancelled flag, the counters and the database are shared between threads under this object's
 * lock, and close or a failed tile ends the run.
 */
package unnamed;

import androidx.core.app.NotificationManagerCompat;

import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MapDownloader implements MapModel, TileLoadListener {

    /**
     * Holds the number of tiles queued by start; onTileLoaded compares doneTiles with it to detect
     * completion.
     */
    public final kotlin.jvm.internal.Ref.IntRef totalTiles = new kotlin.jvm.internal.Ref.IntRef();
    /**
     * Counts each tile callback after start, whether the tile was stored or failed; callbacks that
     * arrive after cancellation are not counted.
     */
    public final kotlin.jvm.internal.Ref.IntRef doneTiles = new kotlin.jvm.internal.Ref.IntRef();
    public TileManager downloader;
    /**
     * Set by close; once true, onTileLoaded drops later tiles and never reports completion.
     */
    public boolean cancelled;
    public MbtilesStore database;
    public Callback2 listener;
    public final String path;

    /**
     * Multiplies two haversine distances along the edges of the track box and divides by 1e6 to
     * get an area. Each fourfold growth of that area beyond 100 lowers the zoom by one level from
     * 15. An area of 1600 gives step log2(16) = 4, so the zoom is 16 - 3 = 13, and an area of 25
     * gives 16. The result is never below 5. A zero area sends the log to negative infinity, which
     * the casts turn into Integer.MAX_VALUE for startDownload to cap.
     */
    public static int computeZoom(Track t) {
        double[] box = t.bounds;
        double horDist = GeoMath.haversineDistance(box[0], box[2], box[0], box[3]);
        double horDiff = GeoMath.haversineDistance(box[0], box[2], box[1], box[2]);
        double area = horDist * horDiff / 1e6;
        double step = Math.log(area / 100d) / Math.log(2);
        int initialZoom = (int) (16d - (long) (step / 2 + 1));
        initialZoom = Math.max(5, initialZoom);
        return initialZoom;
    }


    public MapDownloader(String path) {
        this.path = path;
    }

    /**
     * Returns 0 when tiles were queued or none were needed, and 1 when the tile manager did not
     * open. It returns 2 when the database could not open or take the metadata, and 3 when there
     * are no sections or the first section's tile entry is null.
     */
    @Override
		public synchronized int start(List<MapSection> sections, String attribution, String mapName, Callback2 listener, boolean onlyMissing) {
        this.cancelled = false;
        this.listener = listener;
        if (sections.isEmpty())
            return 3;

        MapSection firstSect = sections.get(0);
        final MapSource map = firstSect.source;
        TileInfo firstTile = map.tiles[firstSect.index];
        if (firstTile == null)
            return 3;

        int ts = map.getTileSize();
        MapGeometry mC;
        double[] coords = new double[2];
        MapSection lastSect = sections.get(sections.size() - 1);
        // The metadata bounds come from the last section alone. Its far corner uses maxX + 1 and
        // maxY + 1 so the full extent of the last tile is covered, and each coordinate is clamped
        // on one side to ±180 or ±90.
        mC = lastSect.source.tiles[lastSect.index].getProjection();
        mC.pixelToLatLon(lastSect.minX * ts, lastSect.minY * ts, coords);
        double south, west, north, east;
        west = Math.min(180d, coords[1]);
        south = Math.max(-90d, coords[0]);
        mC.pixelToLatLon((lastSect.maxX + 1) * ts, (lastSect.maxY + 1) * ts, coords);
        east = Math.max(-180d, coords[1]);
        north = Math.min(90d, coords[0]);
        LatLonBounds boundingBox = new LatLonBounds(north, west, south, east);

        this.downloader = TileManagerFactory.create(map, true, false);
        List<Tile> tiles = new ArrayList<>();
        ts = map.getTileSize();
        // The database is opened only when the tile manager is open; otherwise start returns 1.
        if (downloader.isOpen()) {
            this.database = new MbtilesStore(this.path);
            if (!database.open()) {
                releaseResources();
                return 2;
            }
            // Tiles already in the database are reported as OK at once and are not queued, so a
            // rerun fetches only what is missing. Queued tiles carry the level's tileId as their
            // zoom.
            for (MapSection s : sections) {
                final int currentMapId = map.tiles[s.index].tileId;
                for (int x = s.minX; x <= s.maxX; x++)
                    for (int y = s.minY; y <= s.maxY; y++)
                        if (database.hasTile(x, y, currentMapId)) {
                            this.listener.onStatus(Callback2.Status2.OK, this);
                        } else
												tiles.add(new Tile(x, y, currentMapId, ts));
            }

            // define metadata to insert into database
            MbtilesStore.MetadataBuilder builder = new MbtilesStore.MetadataBuilder();

            // setBoundsCoords takes north, east, south and west, in that order.
            builder.setBoundsCoords(
                    boundingBox.getNorth(),
                    boundingBox.getEast(),
                    boundingBox.getSouth(),
                    boundingBox.getWest()
            );

            builder.setFormat(
                    MbtilesStore.TileFormat.PNG
            );

            // Uses the map's display name as attribution, falling back to the app name when it is
            // empty.
            builder.setAttribution(
                    !map.getDisplayName().isEmpty() ? map.getDisplayName() : Aplicacion.instance.getString(R.string.app_name)
            );

            builder.setName(mapName);

            // default version
            builder.setVersion("0.0.1");

            // A metadata failure releases the database and tile manager before returning 2.
            try {
                database.addMetadata(builder);
            } catch (final Exception e) {
                releaseResources();
                return 2;
            }

            // The load listener is attached before enqueueAll, so each loaded tile reaches
            // onTileLoaded. totalTiles counts only the queued tiles, not those found in the
            // database.
            downloader.setLoadListener(this);
            this.totalTiles.element = tiles.size();
            downloader.enqueueAll(tiles);
            // When nothing is queued, no tile callback will ever come, so completion is reported
            // here.
            if (tiles.isEmpty())
                this.listener.onComplete(0);
            return 0;
        }

        return 1;
    }

    @Override
		public void deleteFile() {
        final File downloadPathFile = new File(this.path);
        if (downloadPathFile.exists()) {
            // delete file
            downloadPathFile.delete();
        }
    }

    @Override
    public void onTileLoaded(final Tile tile) {
        // The whole callback holds this object's lock, which also guards start and
        // releaseResources. Tiles are therefore stored one at a time, and the database cannot be
        // closed in the middle of a store.
        synchronized (this) {
            if (cancelled)
                return;

            if (tile != null) {
                // add tile to database
                if (tile.getData() != null && tile.getData().length > 0) {
                    try {
                        this.database.addTile(tile.zoom, tile.column, tile.row, tile.getData());
                        // notify callback
                        this.listener.onStatus(Callback2.Status2.OK, this);
                    } catch (final Throwable e) {
                        this.listener.onStatus(Callback2.Status2.FAIL, this);
                    }
                } else {
                    // notify callback
                    this.listener.onStatus(Callback2.Status2.FAIL, this);
                }

                // free some memory
                tile.setData(null);
                tile.setBitmap(null);
            } else
                this.listener.onStatus(Callback2.Status2.FAIL, this);

            // The lock is already held, so this block only re-enters it. With the startDownload
            // listener, a FAIL status calls close, which sets cancelled before this check, so a
            // run with a failure never also reports success.
            synchronized (this) {
                this.doneTiles.element += 1;
                if (!cancelled && this.doneTiles.element == this.totalTiles.element)
                    this.listener.onComplete(0);
            }
        }
    }

    @Override
		public void close() {
        // cancelled is set at once so later tile callbacks stop. The release runs on the worker
        // pool and waits for the lock if a tile is being stored.
        cancelled = true;
        // close database and database downloader
        Aplicacion.instance.getWorkerPool().execute(
						this::releaseResources
        );
    }


    @Override
		public String getPath() {
        return this.path;
    }


    /**
     * Builds one MapSection for each entry of mapSource.tiles whose tileId lies in [minZoom,
     * maxZoom] and returns the code from start, or 1 if getTileByIndex(maxZoom) is null.
     * coordinates[1] and [2] give the low pixel corner and coordinates[0] and [3] the high one.
     * Each corner becomes a tile index by dividing by the tile size, is widened by two tiles, and
     * is clamped to 0 and to tileX - 1 and tileY - 1. With 256-pixel tiles, pixel (1000, 2000)
     * gives tile (3, 7) and a low bound of (1, 5).
     */
    public int enqueueTiles(final MapSource mapSource, final double[] coordinates, final int minZoom, final int maxZoom, final Callback2 callback, final String attribution, final String mapName) {
        TileInfo t = mapSource.getTileByIndex(maxZoom);
        if (t == null)
            return 1;
        int[] pix = {0, 0};
        int[] pixMin = {0, 0};
        int[] pixMax = {0, 0};
        List<MapModel.MapSection> sections = new ArrayList<>();
        int ts = mapSource.getTileSize();
        for (int i = 0; i < mapSource.tiles.length; i++) {
            // put all the zoom levels from minZoom to MaxZoom
            int zIndex = mapSource.tiles[i].tileId;
            if (zIndex < minZoom || zIndex > maxZoom)
                continue;
            MapSection sect = new MapSection(mapSource, i);
            TileInfo tCurrent = mapSource.tiles[i];
            pix = tCurrent.getProjection().latLonToPixel(coordinates[1], coordinates[2], pix);
            pixMin[0] = Math.max(0, (pix[0] / ts - 2));
            pixMin[1] = Math.max(0, (pix[1] / ts - 2));
            pix = tCurrent.getProjection().latLonToPixel(coordinates[0], coordinates[3], pix);
            pixMax[0] = Math.min(pix[0] / ts + 2, mapSource.tiles[i].tileX - 1);
            pixMax[1] = Math.min(pix[1] / ts + 2, mapSource.tiles[i].tileY - 1);
            sect.setBounds(pixMin[0], pixMin[1], pixMax[0], pixMax[1]);
            sections.add(sect);
        }
        return start(sections, attribution, mapName, callback, false);
    }

    public static void notifyReloadMap(MapDownloader callback) {
        callback.reloadMap();
    }

    public static void finish(MapDownloader callback, boolean ok) {
        callback.showNotification(ok);
    }

    /**
     * Hides the track, picks the zoom range and installs this listener before queuing work, so run
     * hands this same listener to start. The range spans at most five levels, ending at the
     * computed zoom capped by the last tileId and never starting below the first tileId. For
     * example, a computed zoom of 13 with levels 0 to 18 gives levels 9 through 13.
     */
    public void startDownload(final MapSource map, final Track t, final String attribution, final String mapName) {

				t.setVisible(false);
        int initialZoom = computeZoom(t);
        int maxZoom = Math.min(initialZoom, map.tiles[map.tiles.length - 1].tileId);
        int minZoom = Math.max(map.tiles[0].tileId, maxZoom - 4);
        // On success the listener closes the download, reloads the offline maps and shows a
        // success notification. A FAIL status closes the download, deletes the partial file and
        // reports result 1, which shows the failure notification.
        this.listener = new Callback2() {
            @Override
            public void onComplete(final int result) {
                if (result == 0) {
										MapDownloader.this.close();
										notifyReloadMap(MapDownloader.this);
                    // show notification
										finish(MapDownloader.this, true);
                } else {
                    // show notification
										finish(MapDownloader.this, false);
                }
            }

            @Override
            public void onStatus(final Callback2.Status2 status, final MapModel sender) {
                if (status == Callback2.Status2.FAIL) {
                    // abort operation
										MapDownloader.this.close();
										MapDownloader.this.deleteFile();
                    // fire callback
                    onComplete(1);
                }
            }
        };
        Aplicacion.instance.getWorkerPool().execute(
						() -> run(map, t, minZoom, maxZoom, attribution, mapName)
        );
    }

    /**
     * Stops the tile manager and detaches its listener, then closes the database and sets it to
     * null so a second call skips the close. A failing step is logged and the release continues.
     */
    public final void releaseResources() {
        synchronized (this) {
            if (downloader != null)
                try {
                    downloader.stop();
                    downloader.setListener(null);
                } catch (Exception e) {
                    Log.e("om-->", "cerrando downloader");
                }
            if (database != null) {
                try {
                    this.database.close2();
                } catch (Exception e) {
                    Log.e("om-->", "cerrando DB");
                }
                database = null;
            }
        }
    }

    /**
     * Any non-zero code from enqueueTiles goes straight to the listener, which shows the failure
     * notification.
     */
    public final void run(MapSource map, Track t, int minZoom, int maxZoom, String attribution, String mapName) {
        final int result = enqueueTiles(map, t.bounds, minZoom, maxZoom, listener, attribution, mapName);
        if (result != 0) {
            // an error occurred
            listener.onComplete(result);
        }
    }

    /**
     * Reloads the offline map list, refreshes the logger and posts a VisitableEvent on the event
     * bus.
     */
    public final void reloadMap() {
        Aplicacion.instance.logger.getOfflineMaps().load(true, true, null);
        Aplicacion.instance.logger.refresh();
        Aplicacion.instance.eventBus.post(new VisitableEvent());
    }

    /**
     * A success message names the downloaded file and plays a sound and a vibration. Both outcomes
     * post on channel "gen_chan" with the fixed id 590, so a newer notification replaces an older
     * one.
     */
    public final void showNotification(boolean ok) {
        // show notification
        String msg;
        if (ok) {
            File f = new File(path);
            msg = Aplicacion.instance.getString(R.string.map_ok, f.getName());
            AlertSoundManager.playSound(null);
            VibrationHelper.vibrateAlarm();
        } else {
            msg = Aplicacion.instance.getString(R.string.error_down_map);
        }
        final androidx.core.app.NotificationCompat.Builder nb = new androidx.core.app.NotificationCompat.Builder(Aplicacion.instance, "gen_chan")
          .setSmallIcon(R.drawable.botones_orux)
          .setContentTitle(Aplicacion.instance.getString(R.string.qa_map_creator))
          .setContentText(msg)
          .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(msg))
          .setAutoCancel(true)
          .setPriority(0);

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Aplicacion.instance);
        notificationManager.notify(590, nb.build());
    }

}
