package unnamed;

import android.os.FileObserver;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's map catalog (Aplicacion.logger): the online sources of onlinemapsources.xml, the
 * offline maps found in the maps folder, the composite maps and the WMS and WMTS sources kept in
 * the map database. reload(mask) reloads the parts the mask names (ONLINE, OFFLINE, MULTI, WMS,
 * WMTS; ALL for every part). The app's start loads OFFLINE, WMS and WMTS first and ONLINE and
 * MULTI once the purchases are known. Changes of map files in the maps folder reach log(), which
 * reloads the offline maps 2 s after the last change.
 */
public class AppLogger {
    public static final int ONLINE = 1, OFFLINE = 2, MULTI = 4, WMS = 8, WMTS = 16, ALL = 31;
    public static final long FILE_EVENT_DELAY = 2000L;

    public abstract static class Holder {
        public static final AppLogger INSTANCE = new AppLogger();
    }

    public final OnlineMapCatalog onlineMaps = new OnlineMapCatalog();
    public final MapTreeLoader offlineMaps = new MapTreeLoader();
    public ArrayList<MapSource> wmsSources = new ArrayList<>();
    public ArrayList<MapSource> wmtsSources = new ArrayList<>();
    /** The parts loaded at least once. */
    public int loaded;
    public final Runnable offlineReload = () -> Aplicacion.instance.getWorkerPool().execute(() -> reload(OFFLINE));

    public static AppLogger getInstance() {
        return Holder.INSTANCE;
    }

    /** The receiver of the maps folder's file events. */
    public AppLogger getFileLog() {
        return this;
    }

    /** A map file in the maps folder was written or deleted. */
    public void log(int event, String dir, String name) {
        if ((event & (FileObserver.MODIFY | FileObserver.DELETE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO)) != 0)
            Aplicacion.instance.repostDelayed(offlineReload, FILE_EVENT_DELAY);
    }

    public void setStage(int mask) {
        reload(mask);
    }

    public synchronized void reload(int mask) {
        Aplicacion app = Aplicacion.instance;
        if ((mask & ONLINE) != 0) {
            onlineMaps.load(app.getStorageDir() + AppConstants.MAPS_DIR, false);
        }
        if ((mask & OFFLINE) != 0) {
            offlineMaps.reload(false, false, null);
        }
        if ((mask & (WMS | WMTS)) != 0) {
            MapDatabase db = MapDatabase.getInstance();
            try {
                db.getWritableDb();
                if ((mask & WMS) != 0) {
                    ArrayList<MapSource> list = new ArrayList<>();
                    db.loadWmsSources(list);
                    wmsSources = list;
                }
                if ((mask & WMTS) != 0) {
                    ArrayList<MapSource> list = new ArrayList<>();
                    db.loadWmtsSources(list);
                    wmtsSources = list;
                }
            } catch (Exception ignored) {
            } finally {
                db.release();
            }
        }
        if ((mask & MULTI) != 0) {
            MapSourceLoader2.getInstance().load();
        }
        loaded |= mask;
    }

    /** The offline maps. */
    public ArrayList<MapSource> getMaps() {
        return offlineMaps.getMaps();
    }

    /** The online sources. */
    public ArrayList<MapSource> getOnlineMaps() {
        ArrayList sources = onlineMaps.getSources();
        return sources == null ? new ArrayList<>() : sources;
    }

    public ArrayList<MapSource> getWmsSources() {
        return wmsSources;
    }

    public ArrayList<MapSource> getWmtsSources() {
        return wmtsSources;
    }

    public ArrayList<MapSource> getMultiMaps() {
        return new ArrayList<MapSource>(MapSourceLoader2.getInstance().items);
    }

    /** Every map of every part: offline, online, composite, WMS and WMTS. */
    public ArrayList<MapSource> getAllMaps() {
        ArrayList<MapSource> all = new ArrayList<>(getMaps());
        all.addAll(getOnlineMaps());
        all.addAll(getMultiMaps());
        all.addAll(wmsSources);
        all.addAll(wmtsSources);
        return all;
    }

    /** The map with that name (offline maps first), or null. */
    public MapSource findMap(String name) {
        if (name == null) return null;
        for (MapSource m : getAllMaps()) {
            if (name.equals(m.getName())) return m;
        }
        return null;
    }

    public MapSource findById(long id) {
        for (MapSource m : getAllMaps()) {
            if (m.getTimestamp() == id) return m;
        }
        return null;
    }

    /** The map with that key (its code followed by its path), or null. */
    public MapSource findByKey(String key) {
        if (key == null) return null;
        for (MapSource m : getAllMaps()) {
            if (key.equals(m.getCode() + m.getPath())) return m;
        }
        return null;
    }

    public MapSource getMapByPath(String path) {
        return path == null ? null : offlineMaps.getMapsByPath().get(path);
    }

    /**
     * The map shown when no other fits: the world map the app puts into the maps folder on its
     * first start, else the first offline map, else the first online source.
     */
    public MapSource getDefaultMap() {
        String world = Aplicacion.instance.settings.mapsDir + "world" + File.separator;
        ArrayList<MapSource> maps = getMaps();
        for (MapSource m : maps) {
            if (m.getPath() != null && m.getPath().startsWith(world)) return m;
        }
        if (!maps.isEmpty()) return maps.get(0);
        ArrayList<MapSource> online = getOnlineMaps();
        return online.isEmpty() ? null : online.get(0);
    }

    /** The first offline map with a level that holds the point, or null. */
    public MapSource findMapAt(double lon, double lat) {
        ArrayList<MapSource> found = new ArrayList<>();
        findMapsAt(found, lon, lat, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Adds to out the offline maps but current with a level that holds the point. */
    public ArrayList<MapSource> findMapsAt(ArrayList<MapSource> out, double lon, double lat, MapSource current) {
        collectCandidates(out, lon, lat, current, -1);
        return out;
    }

    /**
     * Adds to out the offline maps but current with a level of that tile id (any level when
     * tileId < 0) that holds the point.
     */
    public void collectCandidates(ArrayList<MapSource> out, double lon, double lat, MapSource current, int tileId) {
        for (MapSource m : getMaps()) {
            if (m == current || m.tiles == null) continue;
            for (TileInfo t : m.tiles) {
                if ((tileId < 0 || t.tileId == tileId) && t.contains(lat, lon, 0, 0)) {
                    out.add(m);
                    break;
                }
            }
        }
    }
}
