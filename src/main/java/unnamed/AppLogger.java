package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;

/**
 * The maps the app knows, by kind: offline map files (the maps folder and the extra folder),
 * the online catalogue, WMS layers, WMTS layers and composite maps. refresh(parts) reads the
 * named kinds again; the lookups below search the lists as last read.
 */
public class AppLogger {

    public static final int ONLINE = 1;
    public static final int OFFLINE = 2;
    public static final int MULTI = 4;
    public static final int WMS = 8;
    public static final int WMTS = 16;
    public static final int ALL = OFFLINE | ONLINE | MULTI | WMS | WMTS;

    private final MapTreeLoader offline = new MapTreeLoader();
    private final OnlineMapCatalog online = new OnlineMapCatalog();
    private final WmsServiceLoader wms = new WmsServiceLoader();
    private final WmtsSourceList wmts = new WmtsSourceList();
    private final MapSourceLoader2 multi = MapSourceLoader2.getInstance();
    private volatile boolean loaded;
    private MapSource blankMap;

    public static AppLogger getInstance() {
        return Holder.INSTANCE;
    }

    private abstract static class Holder {
        static final AppLogger INSTANCE = new AppLogger();
    }

    public MapTreeLoader getOfflineMaps() {
        return offline;
    }

    public OnlineMapCatalog getOnlineMaps() {
        return online;
    }

    public WmsServiceLoader getWmsSources() {
        return wms;
    }

    public WmtsSourceList getWmtsSources() {
        return wmts;
    }

    public MapSourceLoader2 getMultiMaps() {
        return multi;
    }

    /**
     * Reads again the kinds of map named by parts (OFFLINE, ONLINE, MULTI, WMS, WMTS). Composite
     * maps are made of the others, so they are read again whenever any kind is.
     */
    public synchronized void refresh(int parts) {
        if ((parts & OFFLINE) != 0) offline.load();
        if ((parts & ONLINE) != 0) online.load();
        if ((parts & WMS) != 0) wms.load();
        if ((parts & WMTS) != 0) wmts.load();
        if (parts != 0) multi.load();
        loaded = true;
        MapSource.loadLegends();
    }

    /** After a map was removed from one of the lists: composite maps that used it are rebuilt. */
    public void refresh() {
        multi.load();
    }

    /** Whether the lists have been read since the start. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Copies the tables of the user's own layers (WMS, WMTS, composite) into the maps folder. */
    public void save() {
        MapDbTools.exportBackup(Aplicacion.instance.settings.mapsDir, ".");
    }

    // ---- lists ----

    /** The offline maps. */
    public ArrayList<MapSource> getMaps() {
        return offline.getMaps();
    }

    /** Every map that is not an offline file: online, WMS, WMTS and composite maps. */
    public ArrayList<MapSource> getOtherMaps() {
        final ArrayList<MapSource> result = new ArrayList<>(online.getMaps());
        result.addAll(wms.getMaps());
        result.addAll(wmts.getMaps());
        result.addAll(multi.getMaps());
        return result;
    }

    public ArrayList<MapSource> getAllMaps() {
        final ArrayList<MapSource> result = new ArrayList<>(getMaps());
        result.addAll(getOtherMaps());
        return result;
    }

    // ---- lookups ----

    public MapSource getOfflineMap(String code) {
        return offline.findByCode(code);
    }

    public MapSource getOnlineMap(String code) {
        for (MapSource map : getOtherMaps()) {
            if (map.getCode() != null && map.getCode().equals(code)) return map;
        }
        return null;
    }

    /** A map by its code: offline maps first. */
    public MapSource findMap(String code) {
        final MapSource map = getOfflineMap(code);
        return map != null ? map : getOnlineMap(code);
    }

    /** A map by its code followed by its path, the key the map screen keeps. */
    public MapSource findById(String codeAndPath) {
        for (MapSource map : getAllMaps()) {
            if (codeAndPath.equals(map.getCode() + map.getPath())) return map;
        }
        return null;
    }

    /** An online map (online, WMS, WMTS or composite) by its id. */
    public MapSource findById(long id) {
        for (MapSource map : getOtherMaps()) {
            if (map.getTimestamp() == id) return map;
        }
        return null;
    }

    public MapSource getMapByPath(String path) {
        final MapSource map = offline.findByPath(path);
        if (map != null || path == null) return map;
        for (MapSource other : getOtherMaps()) {
            if (path.equals(other.getPath())) return other;
        }
        return null;
    }

    /**
     * The map shown when nothing else can be: the offline map "world" the app installs, else the
     * first offline map, else a blank map.
     */
    public MapSource getDefaultMap() {
        final ArrayList<MapSource> maps = getMaps();
        final MapSource world = getOfflineMap("world");
        if (world != null) return world;
        if (!maps.isEmpty()) return maps.get(0);
        return getBlankMap();
    }

    /** The online map used when none is chosen: the first of the catalogue. */
    public MapSource getDefaultOnlineMap() {
        final ArrayList sources = online.getMaps();
        for (Object o : sources) {
            if (o instanceof OnlineMapSource && ((MapSource) o).getMapType() == MapSource.MapType.ONLINE) return (MapSource) o;
        }
        return null;
    }

    public synchronized MapSource getBlankMap() {
        if (blankMap == null) {
            final MapSource map = MapSourceFactory.create(Aplicacion.instance.getString(R.string.mapa_blanco_),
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

    private static boolean covers(TileInfo level, double lon, double lat) {
        try {
            return level.contains(lat, lon, 0, 0);
        } catch (Exception e) {
            return false;
        }
    }

    /** Offline maps other than current that have the point at some level; adds them to out and returns it. */
    public ArrayList findMapsAt(ArrayList out, double lon, double lat, MapSource current) {
        for (MapSource map : getMaps()) {
            if (map == current || map.tiles == null || map.tiles.length == 0) continue;
            if (covers(map.tiles[map.tiles.length - 1], lon, lat)) out.add(map);
        }
        return out;
    }

    /** Offline maps other than current that have the point at a level of this tileId. */
    public void collectCandidates(ArrayList out, double lon, double lat, MapSource current, int tileId) {
        for (MapSource map : getMaps()) {
            if (map == current || map.tiles == null) continue;
            for (TileInfo level : map.tiles) {
                if (level.tileId == tileId && covers(level, lon, lat)) {
                    out.add(map);
                    break;
                }
            }
        }
    }

    /** Offline maps that have the point at a level deeper than the deepest of current. */
    public void collectCandidatesAbove(ArrayList out, double lon, double lat, MapSource current) {
        final int deepest = current.tiles[current.tiles.length - 1].tileId;
        for (MapSource map : getMaps()) {
            if (map == current || map.tiles == null || map.tiles.length == 0) continue;
            final TileInfo level = map.tiles[map.tiles.length - 1];
            if (level.tileId > deepest && covers(level, lon, lat)) out.add(map);
        }
    }

    /** Offline maps that have the point at a level shallower than the shallowest of current. */
    public void collectCandidatesBelow(ArrayList out, double lon, double lat, MapSource current) {
        final int shallowest = current.tiles[0].tileId;
        for (MapSource map : getMaps()) {
            if (map == current || map.tiles == null || map.tiles.length == 0) continue;
            if (map.tiles[0].tileId < shallowest && covers(map.tiles[0], lon, lat)) out.add(map);
        }
    }

    /** The offline map with the deepest level that has the point, or null. */
    public MapSource findMapAt(double lon, double lat) {
        MapSource best = null;
        int bestId = Integer.MIN_VALUE;
        for (MapSource map : getMaps()) {
            if (map.tiles == null || map.tiles.length == 0) continue;
            final TileInfo level = map.tiles[map.tiles.length - 1];
            if (level.tileId > bestId && covers(level, lon, lat)) {
                best = map;
                bestId = level.tileId;
            }
        }
        return best;
    }
}
