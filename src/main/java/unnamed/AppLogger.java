package unnamed;

import android.os.FileObserver;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's map catalog (Aplicacion.logger): the online sources of onlinemapsources.xml, the
 * offline maps found in the maps folder, the composite maps and the WMS and WMTS sources (their
 * service files and the map database). reload(mask) reloads the parts the mask names (ONLINE,
 * OFFLINE, MULTI, WMS, WMTS; ALL for every part). The app's start loads OFFLINE, WMS and WMTS
 * first and ONLINE and MULTI once the purchases are known. Changes of map files in the maps
 * folder reach log(), which reloads the offline maps 2 s after the last change. Each part is also
 * a list with its tree for the map pickers (onlineMaps, offlineMaps, wmsMaps, wmtsMaps,
 * multiMaps); the lookups below search the lists as last loaded.
 */
public class AppLogger {
    public static final int ONLINE = 1, OFFLINE = 2, MULTI = 4, WMS = 8, WMTS = 16, ALL = 31;
    public static final long FILE_EVENT_DELAY = 2000L;

    public abstract static class Holder {
        public static final AppLogger INSTANCE = new AppLogger();
    }

    public final OnlineMapCatalog onlineMaps = new OnlineMapCatalog();
    public final MapTreeLoader offlineMaps = new MapTreeLoader();
    public final WmsServiceLoader wmsMaps = new WmsServiceLoader();
    public final WmtsSourceList wmtsMaps = new WmtsSourceList();
    public final MultiMapLoader multiMaps = MultiMapLoader.getInstance();
    /** The parts loaded at least once. */
    public int loaded;
    public final Runnable offlineReload = () -> Aplicacion.instance.getWorkerPool().execute(() -> reload(OFFLINE));
    private MapSource blankMap;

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

    /**
     * Reloads the parts the mask names. Composite maps are made of the other parts, so they are
     * rebuilt whenever any part is reloaded.
     */
    public synchronized void reload(int mask) {
        Aplicacion app = Aplicacion.instance;
        if ((mask & ONLINE) != 0) {
            onlineMaps.load(app.getStorageDir() + AppConstants.MAPS_DIR, false);
        }
        if ((mask & OFFLINE) != 0) {
            offlineMaps.reload(false, false, null);
        }
        if ((mask & WMS) != 0) {
            wmsMaps.load();
        }
        if ((mask & WMTS) != 0) {
            wmtsMaps.load();
        }
        if (mask != 0) {
            multiMaps.load();
        }
        loaded |= mask;
    }

    /** After a map was removed from one of the parts: the composite maps are rebuilt. */
    public void refresh() {
        multiMaps.load();
    }

    /** Whether every part has been loaded since the start. */
    public boolean isLoaded() {
        return (loaded & ALL) == ALL;
    }

    /** Copies the tables of the user's own layers (WMS, WMTS, composite) into the maps folder. */
    public void save() {
        MapDbTools.exportBackup(Aplicacion.instance.settings.mapsDir, ".");
    }

    public MapTreeLoader getOfflineMaps() {
        return offlineMaps;
    }

    /** The offline maps. */
    public ArrayList<MapSource> getMaps() {
        return offlineMaps.getMaps();
    }

    /** The online sources. */
    public ArrayList<MapSource> getOnlineMaps() {
        return onlineMaps.getMaps();
    }

    public ArrayList<MapSource> getWmsSources() {
        return wmsMaps.getMaps();
    }

    public ArrayList<MapSource> getWmtsSources() {
        return wmtsMaps.getMaps();
    }

    public ArrayList<MapSource> getMultiMaps() {
        return new ArrayList<MapSource>(multiMaps.getMaps());
    }

    /** Every map that is not an offline file: online, composite, WMS and WMTS. */
    public ArrayList<MapSource> getOtherMaps() {
        ArrayList<MapSource> all = new ArrayList<>(getOnlineMaps());
        all.addAll(getMultiMaps());
        all.addAll(getWmsSources());
        all.addAll(getWmtsSources());
        return all;
    }

    /** Every map of every part: offline, online, composite, WMS and WMTS. */
    public ArrayList<MapSource> getAllMaps() {
        ArrayList<MapSource> all = new ArrayList<>(getMaps());
        all.addAll(getOtherMaps());
        return all;
    }

    /** The map with that name (its code, or the code and path the map selectors return; offline maps first), or null. */
    public MapSource findMap(String name) {
        if (name == null) return null;
        for (MapSource m : getAllMaps()) {
            if (name.equals(m.getCode()) || name.equals(m.getCode() + m.getPath())) return m;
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
        if (path == null) return null;
        MapSource map = offlineMaps.getMapsByPath().get(path);
        if (map != null) return map;
        for (MapSource m : getOtherMaps()) {
            if (path.equals(m.getPath())) return m;
        }
        return null;
    }

    /**
     * The map shown when no other fits: the world map the app puts into the maps folder on its
     * first start, else the first offline map, else the first online source, else a blank map.
     */
    public MapSource getDefaultMap() {
        String world = Aplicacion.instance.settings.mapsDir + "world" + File.separator;
        ArrayList<MapSource> maps = getMaps();
        for (MapSource m : maps) {
            if (m.getPath() != null && m.getPath().startsWith(world)) return m;
        }
        if (!maps.isEmpty()) return maps.get(0);
        ArrayList<MapSource> online = getOnlineMaps();
        return online.isEmpty() ? getBlankMap() : online.get(0);
    }

    /** The default online source (the track previews' map unless one is chosen): the first of the catalogue, else the default map. */
    public MapSource getDefaultMapSource() {
        ArrayList<MapSource> online = getOnlineMaps();
        return online.isEmpty() ? getDefaultMap() : online.get(0);
    }

    /** The plain white map, for when there is no map at all. */
    public synchronized MapSource getBlankMap() {
        if (blankMap == null) {
            MapSource map = MapSourceFactory.create(Aplicacion.instance.getString(R.string.mapa_blanco_),
                    3333, null, null, 0, 21, "MERCATORESFERICA", 512, false, false);
            map.setMapType(MapSource.MapType.BLANCO);
            map.setPath(Aplicacion.instance.settings.mapsDir + map.getCode() + "__");
            blankMap = map;
        }
        return blankMap;
    }

    /** The offline maps to try when no map was chosen before, in list order. */
    public ArrayList<MapSource> getCandidates() {
        return new ArrayList<>(getMaps());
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
