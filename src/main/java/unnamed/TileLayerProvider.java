/*
 * Produces a 320x320 preview image of a track, drawn over map tiles from the current source with
 * the track and optional points on top. getBitmap and loadBytes first look for a stored image: a
 * database blob when dbId is above -1, otherwise a file in CACHE_DIR named by the track signature.
 * When none is usable they call renderTile, which picks a zoom level, assembles tiles through
 * fetchTile, draws the track with the shared overlay and writes the PNG back to that same store.
 * initLayer, run by the constructor and by reinit, sets layer and the session fields that
 * rendering and downloading read.
 */
package unnamed;

import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

public class TileLayerProvider {

    public MapSource layer;
    public String sessionId;
    public String sessionKey;
    public okhttp3.OkHttpClient httpClient;

    public final TileCache tileCache = TileCache.getInstance();
    /**
     * One overlay shared by every renderTile call; it is reset and loaded with the current track
     * before each draw, so concurrent renders would share its state.
     */
    public final SingleTrackOverlay mapView = new SingleTrackOverlay(true);

    public static final String CACHE_DIR = new File(Aplicacion.instance.getCacheDir(), ".cachekml/").getAbsolutePath();

    /**
     * Returns null when track maps are disabled or the signature is "no_track"; otherwise a stored
     * image that decodes is returned, or else renderTile's bitmap, which can be null.
     */
    public final Bitmap getBitmap(Track trk, boolean poi, boolean strict, boolean updateNeeded) {
        Bitmap bitmap = null;
        if (Aplicacion.instance.settings.disableTrackMaps) return null;
        long rowid = trk.dbId;
        String filename = null;
        if (rowid > -1) {
            byte[] data;
            // updateNeeded skips the stored blob so the image is redrawn and saved over it; tracks
            // cached as files have no such bypass.
            if (!updateNeeded) {
                data = TrackDbOps.loadTrackBlob(rowid);
                if (data != null && data.length > 0) {
                    bitmap = BitmapDecoder.decodeBytes(data, 0, data.length);
                    if (bitmap != null) return bitmap;
                }
            }
        } else {
            filename = PolylineCodec.buildTrackSignature(trk);
            if ("no_track".equals(filename)) return null;
            File f = new File(CACHE_DIR, filename);
            if (f.exists()) {
                String path = f.getAbsolutePath();
                bitmap = BitmapDecoder.decodeFile(path);
                if (bitmap != null) return bitmap;
            }
        }

        // if not found make bitmap
        TileData result = renderTile(trk, strict, poi, filename);
        return result.bitmap;
    }

    public static class TileData {
        public Bitmap bitmap;
        public byte[] bytes;
    }

    /**
     * Fields of the returned TileData stay null if the bounds centre has a zero coordinate, a tile
     * is missing in strict mode, a database error occurs or the PNG is empty.
     */
    public final TileData renderTile(Track trk, boolean strict, boolean poi, String filename) {
        TileData result = new TileData();
        // A stored track listed without its points (the tracks list) is drawn from its stored points.
        Track stored = trk.dbId > -1 && trk.getPoints().isEmpty() ? TrackDbOps.loadTrack(trk.dbId, true, false, false) : null;
        if (stored != null) trk = stored;
        trk.computeBounds(false);
        // get central point
        double lon = (trk.bounds[0] + trk.bounds[1]) / 2;
        double lat = (trk.bounds[2] + trk.bounds[3]) / 2;
        // A centre of exactly zero on either axis ends rendering with the empty result.
        if (lon == 0 || lat == 0) return result;
        // load appropiate zoom level
        layer.setAllTilesEnabled(false);
        int tilesize = layer.getTileSize();
        int indextile = 0;
        int[] pi1 = {0, 0};
        int[] pi2 = {0, 0};
        int[] pi3 = {0, 0};
        // Walks the tile levels in order, keeping the last index where the bounds span under 320
        // pixels on both axes and stopping at the first level that does not fit; if level 0
        // already fails, indextile stays 0.
        for (int i = 0; i < layer.tiles.length; i++) {
            MapGeometry proj = layer.tiles[i].getProjection();
            proj.latLonToPixel(trk.bounds[1], trk.bounds[2], pi1);
            proj.latLonToPixel(trk.bounds[1], trk.bounds[3], pi2);
            proj.latLonToPixel(trk.bounds[0], trk.bounds[2], pi3);
            if (Math.abs(pi1[0] - pi2[0]) < 320 && Math.abs(pi1[1] - pi3[1]) < 320) {
                indextile = i;
            } else break;
        }
        // make bitmap
        MapGeometry proj = layer.tiles[indextile].getProjection();
        proj.latLonToPixel(trk.bounds[1], trk.bounds[2], pi1);
        proj.latLonToPixel(trk.bounds[1], trk.bounds[3], pi2);
        proj.latLonToPixel(trk.bounds[0], trk.bounds[2], pi3);
        // The window is centred on the track: with corner x pixels 1000 and 1200 the middle is
        // 1100 and xInicio is 940; with tilesize 256 the tiles run from 940/256 = 3 to 1260/256 =
        // 4.
        int latMiddlePixel = (pi1[0] + pi2[0]) / 2;
        int xInicio = latMiddlePixel - 320 / 2;
        int latMiddlePixel2 = (pi1[1] + pi3[1]) / 2;
        int yInicio = latMiddlePixel2 - 320 / 2;
        int xTileInicio = xInicio / tilesize;
        int yTileinicio = yInicio / tilesize;
        int xTileFin = (latMiddlePixel + 320 / 2) / tilesize;
        int yTileFin = (latMiddlePixel2 + 320 / 2) / tilesize;

        // Offsets shift each tile so that pixel xInicio, yInicio lands at canvas 0,0; in the
        // example xOffset = 940 - 768 = 172.
        int xOffset = xInicio - xTileInicio * tilesize;
        int yOffset = yInicio - yTileinicio * tilesize;

        try {
            // Paired with release in the finally block, so the cache is released on the early
            // strict return too.
            tileCache.open();
            Bitmap resultado = BitmapUtils.createBitmap(320, 320, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(resultado);
            for (int i = xTileInicio; i <= xTileFin; i++) {
                for (int j = yTileinicio; j <= yTileFin; j++) {
                    int xtileSel = i;
                    int ytileSel = j;

                    //cargamos los tiles necesarios para componer
                    Bitmap tile = this.fetchTile(xtileSel, ytileSel, layer.tiles[indextile].tileId);
                    if (tile == null) {
                        // Without strict, a missing tile leaves its area undrawn and the loop
                        // continues; with strict, rendering stops and nothing is stored.
                        if (strict) return result;
                    } else {
                        canvas.drawBitmap(tile, (i - xTileInicio) * tilesize - xOffset, (j - yTileinicio) * tilesize - yOffset, null);
                        // The tile has already been copied onto the canvas, so it is recycled at
                        // once.
                        BitmapUtils.recycle(tile);
                    }
                }
            }
            mapView.setTrackLayer(trk, false, false, false);
            mapView.reset();
            mapView.setZoomLevel(1.0F, false);
            mapView.buildSegments(proj, trk, mapView.getWaypoints(), null, poi, false);
            // Drawing with xInicio and yInicio as origin maps the projection's pixel coordinates
            // onto the canvas; the second pass, with argument 2, runs only when poi is set.
            mapView.draw(canvas, 1, xInicio, yInicio, 0, 0, 0.0F, 1.0F);
            if (poi)
                mapView.draw(canvas, 2, xInicio, yInicio, 0, 0, 0.0F, 1.0F);
            byte[] bytes = ScreenCapture.toPngBytes(resultado);
            long rowid = trk.dbId;
            // The PNG goes to the track's database row or to the signature-named cache file, where
            // later getBitmap and loadBytes calls find it.
            if (rowid > -1) {
                TrackDbOps.saveTrackBlob(rowid, bytes);
            } else {
                File file = new File(CACHE_DIR, filename);
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(bytes);
                    fos.flush();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (bytes.length > 0) {
                result.bytes = bytes;
                result.bitmap = resultado;
            }
        } catch (SQLiteException e) {
        } finally {
            tileCache.release();
        }
        return result;
    }

    public static TileLayerProvider getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * INSTANCE is built when the holder class is first used, which runs the constructor and
     * therefore initLayer.
     */
    public static abstract class InstanceHolder {
        public static final TileLayerProvider INSTANCE = new TileLayerProvider();
        public static TileLayerProvider getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Picks the favourite source whose timestamp matches the stored preference, where -1 means
     * none is set. Otherwise it uses the edition default. Only an OnlineMapSource carries a
     * session.
     */
    public final void initLayer() {

        MapSource mapSource = null;
        // The stored value is a source timestamp; -1 is returned when the profile has none, which
        // skips the search.
        long idMapSourceFavorite = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getLong("_d_m_fsm", -1L);
        if (idMapSourceFavorite >= 0) {
            Iterator<MapSource> map = Aplicacion.instance.logger.getAllMaps().iterator();
            while (map.hasNext()) {
                MapSource src = map.next();
                if (src.getTimestamp() == idMapSourceFavorite) {
                    mapSource = src;
                    break;
                }
            }
        }
        if (mapSource == null) {
            if (BuildFlags.liteEdition
                    || BuildFlags.storeEdition
                    || BuildFlags.trialEdition
                    || BuildFlags.kioskEdition)
                mapSource = createDefaultLayer();
            else
                mapSource = Aplicacion.instance.logger.getDefaultMapSource();
        }
        layer = mapSource;
        // Clearing the session and the client keeps a previous source's credentials and connection
        // from being reused; fetchTile builds a new client when it needs one.
        sessionId = null;
        sessionKey = null;
        httpClient = null;
        // Set session if avaiable
        if (layer instanceof OnlineMapSource && ((OnlineMapSource) layer).getCredentials() != null) {
            // The credentials array holds the session id at index 0 and the key at index 1.
            sessionId = ((OnlineMapSource) layer).getCredentials()[0];
            sessionKey = ((OnlineMapSource) layer).getCredentials()[1];
        }

        File file = new File(CACHE_DIR);
        if (!file.exists()) file.mkdirs();
    }

    /**
     * The cast below requires MapSourceFactory to return an OnlineMapSource for these arguments,
     * or a ClassCastException is thrown.
     */
    public final MapSource createDefaultLayer() {
        MapSource mapSource = MapSourceFactory.create("GM", 237488, "https://mt{$s}.google.com/vt/lyrs=m&hl=en&x={$x}&y={$y}&z={$z}&scale=1", "", 0, 18, "MERCATORESFERICA", 256, true, false);
        mapSource.setMapType(MapSource.MapType.ONLINE);
        mapSource.enabled = true;
        ((OnlineMapSource) mapSource).setUrlSource(TileUrls.buildSource(mapSource.getPath(),
                null,
                "0,1,2,3",
                19));
        return mapSource;
    }

    /**
     * Looks in the TileCache first, keyed by source timestamp, x, y, z and tile size, and
     * downloads only when the tile is absent there.
     */
    public final Bitmap fetchTile(int x, int y, int z) {

        Bitmap offlinetile = tileCache.getBitmap(layer.getTimestamp(), x, y, z, layer.getTileSize());
        if (offlinetile != null) return offlinetile;
        // Only an online source can download a missing tile.
        if (!(layer instanceof OnlineMapSource)) return null;
        // download
        String url = ((OnlineMapSource) layer).getUrlSource().buildUrl(x, y, z);
        // The client is built once from the first URL with the current session values and reused
        // until initLayer clears it.
        if (httpClient == null)
            httpClient = HttpRequests.createClient(url, 6000L, 20000L, sessionId, sessionKey);
        try {
            okhttp3.Request request = HttpRequests.buildGetRequest(url,
                    ((OnlineMapSource) layer).getRequestHeaders(),
                    ((OnlineMapSource) layer).getRequestOptions());
            okhttp3.Response response = httpClient.newCall(request).execute();
            if (response.body() != null) {
                byte[] buf = response.body().bytes();
                Bitmap resultado = BitmapFactory.decodeByteArray(buf, 0, buf.length);
                //save de tile
                if (resultado != null)
                    tileCache.saveToFile(layer.getTimestamp(), x, y, z, buf);
                return resultado;
            }

        } catch (Exception e) {
            // Any failure of the request or the read gives null, which renderTile treats as a
            // missing tile.
            return null;
        }
        return null;
    }

    public TileLayerProvider() {
        initLayer();
    }

    public void reinit() {
        initLayer();
    }

    public byte[] fetchBytes(Track trk, boolean poi, boolean includeNotAvailable, boolean updateCache) {
        return loadBytes(trk, poi, includeNotAvailable, updateCache);
    }

    /**
     * fetchBitmap and loadBitmap both delegate to getBitmap, passing includeTileNotAvailable as
     * its strict flag.
     */
    public Bitmap fetchBitmap(Track trk, boolean poi, boolean includeTileNotAvailable, boolean updateCache) {
        return getBitmap(trk, poi, includeTileNotAvailable, updateCache);
    }

    public final Bitmap loadBitmap(Track trk, boolean poi, boolean includeTileNotAvailable, boolean updateCache) {
        return getBitmap(trk, poi, includeTileNotAvailable, updateCache);
    }

    /**
     * Follows getBitmap's lookup order but returns the stored bytes without decoding them; a
     * failed file read falls through to a fresh render.
     */
    public final byte[] loadBytes(Track trk, boolean poi, boolean includeTileNotAvailable, boolean updateCache) {
        if (Aplicacion.instance.settings.disableTrackMaps) return null;
        long rowid = trk.dbId;
        String filename = null;

        if (rowid > -1) {
            if (!updateCache) {
                byte[] data = TrackDbOps.loadTrackBlob(rowid);
                if (data != null && data.length > 0)
                    return data;
            }
        } else {
            filename = PolylineCodec.buildTrackSignature(trk);
            if ("no_track".equals(filename)) return null;
            File f = new File(CACHE_DIR, filename);
            if (f.exists()) {
                try {
                    return FileUtils.readFileBytes(f);
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        TileData result = renderTile(trk, includeTileNotAvailable, poi, filename);
        return result.bytes;
    }

    public ImageStream getBitmapAsync(Track trk, boolean poi, boolean includeTileNotAvailable, boolean updateCache) {
        // loadBitmap runs inside the callable given to ImageStream.fromCallable, so the thread and
        // timing of the render depend on ImageStream.
        return ImageStream.fromCallable(() -> loadBitmap(trk, poi, includeTileNotAvailable, updateCache));
    }
}
