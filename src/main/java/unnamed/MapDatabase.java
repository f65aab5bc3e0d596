/*
 * Keeps the app's map catalogue in one SQLite database: local map files with their zoom-level
 * corner coordinates, WMS and WMTS online sources, multi-map overlays, per-path coordinate shifts
 * and a list of deactivated maps. Callers take the single shared instance from getInstance, open
 * the shared handle with getWritableDb, call the read, insert or delete methods, and close with
 * release. Reads rebuild MapSource, WmsLayerConfig, WmtsSource and MultiTrack objects from rows,
 * adding the stored shift to coordinates on the way. Online sources and multi-maps get public ids
 * made by adding a fixed offset to their row _id, and the delete methods subtract the same
 * offsets.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;

/**
 * Public ids keep the source kinds apart by range: a wms row _id plus 18000, a wmts row _id plus
 * 32000 and a multi row _id plus 60000. For example, wms row 5 is known to callers as 18005.
 */
public class MapDatabase
{


    /**
     * Creates or upgrades the database file; getWritableDb asks it for the handle.
     */
    public final MapDatabaseHelper helper;
    /**
     * Shared handle that every instance method uses; it is only open between a getWritableDb call
     * and its matching release.
     */
    public SQLiteDatabase db;
    /**
     * Number of getWritableDb calls not yet paired with release; the handle is opened when this
     * leaves 0 and closed when it returns to 0.
     */
    public int openCount;

    /**
     * Static cache of inactive map names, null until getInactiveMaps first loads it from the
     * inactivos table.
     */
    public static HashSet inactiveMapNames;

    public MapDatabase(Context context)
    {
        // SQLiteOpenHelper compares the stored schema version with 42 to decide whether onCreate
        // or onUpgrade runs.
        helper = new MapDatabaseHelper(context, "oruxmapsmaps.db", null, 42);
    }

    /**
     * Hands schema creation and upgrades to MapDbTools.
     */
    public static class MapDatabaseHelper extends SQLiteOpenHelper
    {
        public MapDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            MapDbTools.createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Runs for any version change, whatever the old and new numbers are.
            MapDbTools.createLegacyTables(db);
        }
    }

    public static void backupDatabase(String source, String target)
    {
        // Both file steps are left to MapDbTools; no handle from this class is opened or closed
        // here.
        MapDbTools.exportBackup(source, target);
    }

    public static void restoreDatabase(String source, String target)
    {
        MapDbTools.importBackup(source, target);
    }

    /**
     * Writes the built-in WMS sources and multi-maps from MapSourceCatalog. With a null db it
     * opens the shared handle itself and closes it at the end; with a given db it writes straight
     * into that database and leaves opening and closing to the caller.
     */
    public static void loadDefaultSources(SQLiteDatabase db)
    {
        final MapSourceCatalog wmsCatalog = new MapSourceCatalog();
        WmsLayerConfig wmsLayer = new WmsLayerConfig();
        wmsLayer.visible = true;
        wmsLayer.srs = "EPSG:4326";
        wmsLayer.format = "image/png";
        wmsLayer.styles = "&styles=&TRANSPARENT=true";
        // The shared instance is taken even when db is given, because the insert helpers are
        // instance methods.
        final MapDatabase mapDb = getInstance();
        try {
            if (db == null)
                mapDb.getWritableDb();

            // The catalog getters are parallel arrays read at the same index, so each must be at
            // least as long as getWmsUrls. One WmsLayerConfig is reused, and every field that
            // differs between entries is overwritten before each insert.
            for (int i = 0; i < wmsCatalog.getWmsUrls().length; i++)
            {
                wmsLayer.transparent = wmsCatalog.getEnabledFlags()[i];
                wmsLayer.title = wmsCatalog.getLayerTitles()[i];
                wmsLayer.layers = wmsCatalog.getLayerNames()[i];
                wmsLayer.baseUrl = wmsCatalog.getWmsUrls()[i];
                wmsLayer.tileHeight = wmsCatalog.getMinZooms()[i];
                wmsLayer.tileWidth = wmsCatalog.getMaxZooms()[i];
                // insertWmsInto stores zoomMin as the row _id when it is positive, so each catalog
                // entry keeps a fixed id.
                wmsLayer.zoomMin = wmsCatalog.getLayerIds()[i];
                // An exception on one entry is dropped so the other entries are still inserted.
                try {
                    if (db == null)
                    {
                        mapDb.insertWms(wmsLayer);
                    } else {
                        mapDb.insertWmsInto(db, wmsLayer);
                    }
                } catch (Exception ignored) { }
            }
            if (db == null)
            {
                // Passing false means a multi-map whose maps string already exists in the table is
                // not written again.
                mapDb.insertMultiMaps(wmsCatalog.getAttributions(), wmsCatalog.getExtraOne(), wmsCatalog.getExtraThree(), wmsCatalog.getExtraTwo(), false);
            } else {
                mapDb.insertMultiMapsInto(db, wmsCatalog.getAttributions(), wmsCatalog.getExtraOne(), wmsCatalog.getExtraThree(), wmsCatalog.getExtraTwo(), false);
            }
        } catch (Exception ignored) {
        } finally {
            // Release only pairs with the getWritableDb call made above; a caller-supplied db is
            // not touched.
            if (db == null)
                mapDb.release();
        }
    }

    /**
     * Needs the handle open. With both arguments null it empties the maps and layers tables.
     * Otherwise it deletes each map that queryMaps finds for the same filter, all in one
     * transaction.
     */
    public void deleteMaps(String activeMapName, String excludedMapName)
    {
        if (activeMapName == null && excludedMapName == null)
        {
            db.delete("maps", null, null);
            db.delete("layers", null, null);
        } else {
            ArrayList<MapSource> queriedMaps = new ArrayList();
            // queryMaps only returns maps that have at least one layer row, so only those maps are
            // deleted here.
            queryMaps(queriedMaps, activeMapName, excludedMapName);
            try {
                // endTransaction in finally rolls every delete back when any of them throws before
                // setTransactionSuccessful.
                db.beginTransaction();
                for (MapSource queriedMap : queriedMaps)
                {
                    // readMap sets the timestamp to the maps row _id, so it serves as the id
                    // deleteMap expects.
                    deleteMap(queriedMap.getTimestamp());
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Removes the map's layer rows first, then the map row; inside a caller's transaction both
     * steps commit or roll back together.
     */
    public void deleteMap(long mapId)
    {
        db.delete("layers", "layermap=" + mapId, null);
        db.delete("maps", "_id=" + mapId, null);
    }

    public boolean deleteMultiMap(long multiMapId)
    {
        // Takes the public multi id. For example, 60003 deletes row _id 3. The result is true only
        // when a row was removed.
        return db.delete("multi", "_id=" + (multiMapId - 60000L), null) > 0;
    }

    /**
     * Takes the public id: cached tiles are removed under that id, and then row j minus 18000 is
     * deleted.
     */
    public boolean deleteWms(long j)
    {
        TileCache tc = TileCache.getInstance();
        try {
            // TileCache failures are ignored and it is released in finally, so the database row is
            // deleted even when the cache step fails.
            tc.open();
            tc.deleteMap(j);
        } catch (Exception ignored) {
        } finally {
            tc.release();
        }

        return db.delete("wms", "_id=" + (j - 18000L), null) > 0;
    }

    public boolean deleteWmts(long j)
    {
        // Same order as deleteWms: cached tiles under the public id first, then wmts row j minus
        // 32000.
        TileCache tc = TileCache.getInstance();
        try {
            tc.open();
            tc.deleteMap(j);
        } catch (Exception ignored) {
        } finally {
            tc.release();
        }
        return db.delete("wmts", "_id=" + (j - 32000L), null) > 0;
    }

    /**
     * Clears the latitude and longitude shift stored for a path but keeps its third value. It
     * returns the values that were stored before, or zeros when there was no row.
     */
    public double[] removeShift(String s)
    {
        double[] shift = getShift(s);
        db.delete("shifts", "_id=?", new String[] {s});
        // A non-zero third value is written back with zero offsets. For example, {0.001, 0.002, 3}
        // leaves a row {0, 0, 3}.
        if (shift[2] != 0)
        {
            saveShift(s, 0, 0, shift[2]);
        }
        return shift;
    }

    /**
     * Adds the name to the cached set and to the inactivos table, then deletes every map whose
     * mapdir starts with the name. Exceptions from the scan are swallowed.
     */
    public void deactivateMap(String mapId)
    {
        // getInactiveMaps is called rather than the field so the set is loaded from the table
        // before the new name is added.
        getInactiveMaps().add(mapId);
        ContentValues cvs = new ContentValues();
        cvs.clear();
        cvs.put("mapname", mapId);
        db.insert("inactivos", null, cvs);
        try (Cursor c = db.query("maps", new String[] {"_id", "mapdir"}, null, null, null, null, null)) {
            int i = (c != null) ? c.getCount() : 0;
            for (int j = 0; j < i; j++)
            {
                c.moveToNext();
                String mapDir = c.getString(1);
                // This is a plain prefix test. For example, a name "/sd/maps/a" also matches a
                // mapdir "/sd/maps/ab".
                if (mapDir != null && mapDir.startsWith(mapId))
                {
                    long actualMapId = c.getLong(0);
                    deleteMap(actualMapId);
                }
            }
        } catch (Exception ignored) {

        }
    }
    /**
     * Synchronized together with getWritableDb so the counter and the handle change together.
     * Extra calls at count 0 do not make the count negative.
     */
    public synchronized void release()
    {
        if (openCount > 0)
        {
            openCount--;
        }
        // The close happens only when the last user releases. For example, two opens followed by
        // one release leave the handle open. The db field still refers to the closed handle
        // afterwards.
        if (db != null && openCount == 0)
        {
            db.close();
        }
    }

    /**
     * Removes the name from the static cache field and from the inactivos table, undoing
     * deactivateMap's name entries.
     */
    public void activateMap(String s)
    {
        inactiveMapNames.remove(s);
        db.delete("inactivos", "mapname=?", new String[] {s});
    }

    /**
     * Appends to list a MapSource for each distinct maps row matching the filters. mapName keeps
     * rows whose topomapa equals it, and excludedMapName drops rows whose topomapa equals it.
     */
    public void queryMaps(ArrayList list, String mapName, String excludedMapName)
    {
        String whereClause = null;
        ArrayList<String> whereArgs = new ArrayList<>();
        if (mapName != null)
        {
            whereClause = "topomapa=?";
            whereArgs.add(mapName);
        }
        if (excludedMapName != null)
        {
            // With both filters the clause becomes "topomapa=? AND topomapa<>?", with the
            // arguments in the same order.
            whereClause = (whereClause != null ? whereClause + " AND " : "") + "topomapa<>?";
            whereArgs.add(excludedMapName);
        }
        // readMap reads by column position, so this projection order is a precondition for it.
        try (Cursor c = db.query(
                true,
                "maps",
                new String[]{
                "_id",
                "mapname",
                "mapverion",
                "maplayers",
                "maplayersfirst",
                "mapdir",
                "mapdatumori",
                "mapproj",
                "maprojparam",
                "extimg",
                "topomapa",
                "map_leg"},
                whereClause, whereArgs.isEmpty() ? null : whereArgs.toArray(new String[0]), null, null, null, null)) {
            int i = c.getCount();
            for (int j = 0; j < i; j++)
            {
                c.moveToNext();
                MapSource mapSouce = readMap(c);
                // Maps whose layers could not be read, or that have no layer rows, are left out.
                if (mapSouce != null && mapSouce.tiles != null && mapSouce.tiles.length > 0)
                {
                    list.add(mapSouce);
                }
            }
            } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a WmsLayerConfig for each wms row. Rows that readWms cannot turn into a config are
     * deleted from the table.
     */
    public void loadWmsSources(java.util.List list)
    {
        try (Cursor c = db.query("wms", new String[]{"_id"}, null, null, null, null, null)) {
        int cc = c.getCount();
        for (int i = 0; i < cc; i++)
        {
            WmsLayerConfig wms;
            c.moveToNext();
            long id = c.getLong(0);
            try {
                // readWms may also delete and reinsert this row when its stored bounds were
                // missing.
                wms = readWms(id);
            } catch (Exception ignored) {
                wms = null;
            }
            if (wms != null)
            {
                list.add(wms);
            } else {
                try {
                    db.delete("wms", "_id=" + id, null);
                } catch (Exception ignored) {

                }
            }
        }
        } catch (Exception ignored) {

        }
    }

    /**
     * Adds a WmtsSource for each wmts row. Unlike loadWmsSources, rows that fail to read are
     * skipped and kept in the table.
     */
    public void loadWmtsSources(ArrayList list)
    {

        try (Cursor c = db.query("wmts", new String[] {"_id"}, null, null, null, null, null)) {
            int cc = c.getCount();
            for (int i = 0; i < cc; i++)
            {
                c.moveToNext();
                long id = c.getLong(0);
                WmtsSource wmtsSource;
                try {
                    wmtsSource = readWmts(id);
                } catch (Exception ignored) {
                    wmtsSource = null;
                }
                if (wmtsSource != null)
                    list.add(wmtsSource);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Loads the static set from inactivos on the first call only. Later calls return the same set,
     * which deactivateMap and activateMap keep in step with the table. If the query fails, the set
     * stays empty and is not loaded again.
     */
    public HashSet getInactiveMaps() {
        if (inactiveMapNames == null) {
            inactiveMapNames = new HashSet();
            try (Cursor c = db.query("inactivos", new String[]{"_id", "mapname"}, null, null, null, null, null)) {
                int i = c.getCount();
                for (int j = 0; j < i; j++) {
                    c.moveToNext();
                    inactiveMapNames.add(c.getString(1));
                }
            } catch (Exception ignored) {

            }
        }
        return inactiveMapNames;
    }

    /**
     * Builds a MapSource from a maps row in the column order of queryMaps, then reads its layer
     * rows with the shift for its path added to every coordinate. Layer read errors are swallowed,
     * so the map is still returned and queryMaps filters it by its tiles.
     */
    public final MapSource readMap(Cursor cursor)
    {
        String mapPath = cursor.getString(5);
        MapSource readingMapSource = new MapSource();
        readingMapSource.setPath(mapPath);
        readingMapSource.setLayerName(cursor.getString(2));
        readingMapSource.setTimestamp(cursor.getLong(0));
        // When topomapa is null or not a MapType constant, the type is worked out from the path
        // instead.
        String readingMapType = cursor.getString(10);
        if (readingMapType == null)
        {
            readingMapSource.setMapType(MapSource.detectMapTypeFromPath(mapPath, true));
        } else {
            try
            {
                readingMapSource.setMapType(MapSource.MapType.valueOf(readingMapType));
            } catch (IllegalArgumentException e) {
                readingMapSource.setMapType(MapSource.detectMapTypeFromPath(mapPath, true));
            }
        }
        readingMapSource.setCode(cursor.getString(1));
        readingMapSource.setProjection(cursor.getString(7));
        readingMapSource.setName(cursor.getString(8));
        readingMapSource.setLegend(cursor.getString(11));
        // maplayersfirst is added to every stored level. For example, an offset of 2 turns levels
        // 0..3 into 2..5.
        int layerOffset = cursor.getInt(4);
        // shift[0] is added to latitude columns and shift[1] to longitude columns, and shift[2]
        // becomes the sort order.
        double[] shift = getShift(readingMapSource.getPath());
        readingMapSource.setSortOrder((int)shift[2]);
        try (
                Cursor layerCursor = db.query(
                        true,
                        "layers",
                        new String[] {
                                "_id",
                                "layermap",
                                "layertllat",
                                "layertllon",
                                "layerbrlat",
                                "layerbrlon",
                                "layertrlat",
                                "layertrlon",
                                "layerbllat",
                                "layerbllon",
                                "layerwidth",
                                "layerheight",
                                "layerimgwidth",
                                "layerimgheight",
                                "layerxmax",
                                "layerymax",
                                "layerfilename",
                                "layerfiledir",
                                "layerlevel",
                                "layername",
                                "layermaxlat",
                                "layermaxlon",
                                "layerminlat",
                                "layerminlon",
                                "layerxmargin",
                                "layerymargin",
                                "layertruelimits"
                        },
                        "layermap=" + cursor.getLong(0), null, null, null, null, null
                )) {
            int layerCount = layerCursor.getCount();
            // The array is sized from the row count, so a layer read that fails part way leaves
            // later entries null.
            readingMapSource.tiles = new TileInfo[layerCount];
            MapSource.MapType mapType = readingMapSource.getMapType();
            // For these types every layer is marked axis-aligned, whatever its stored flag.
            boolean projectionFlagBoolean = mapType.equals(MapSource.MapType.MAPSFORGE) || mapType.equals(MapSource.MapType.MBTILES) || mapType.equals(MapSource.MapType.IMG);
            for (int i = 0; i < layerCount; i++) {
                layerCursor.moveToNext();
                // The tile size comes from layerimgheight and is set on every row, so the last
                // layer row decides it.
                readingMapSource.setTileSize(layerCursor.getInt(13));
                // Arguments by position: layerheight, layerwidth, the offset level, then layerxmax
                // and layerymax.
                readingMapSource.tiles[i] = new TileInfo(readingMapSource, layerCursor.getInt(11), layerCursor.getInt(10), layerOffset + layerCursor.getInt(18), layerCursor.getInt(14), layerCursor.getInt(15));
                // Corners go in the order top-left, bottom-right, top-right, bottom-left, each
                // with its pixel position from the tile's width and height, then longitude, then
                // latitude.
                readingMapSource.tiles[i].setCorners(
                        new PixelPoint(0, 0, shift[1] + layerCursor.getDouble(3), shift[0] + layerCursor.getDouble(2), 0.0f),
                        new PixelPoint(readingMapSource.tiles[i].tileWidth - 1, readingMapSource.tiles[i].tileHeight - 1, shift[1] + layerCursor.getDouble(5), shift[0] + layerCursor.getDouble(4), 0.0f),
                        new PixelPoint(readingMapSource.tiles[i].tileWidth - 1, 0, shift[1] + layerCursor.getDouble(7), shift[0] + layerCursor.getDouble(6), 0.0f),
                        new PixelPoint(0, readingMapSource.tiles[i].tileHeight - 1, shift[1] + layerCursor.getDouble(9), shift[0] + layerCursor.getDouble(8), 0.0f)
                );
                // The bounds go in the order min latitude, max latitude, min longitude, max
                // longitude, each shifted.
                readingMapSource.tiles[i].setBounds(
                        shift[0] + layerCursor.getDouble(22),
                        shift[0] + layerCursor.getDouble(20),
                        shift[1] + layerCursor.getDouble(23),
                        shift[1] + layerCursor.getDouble(21)
                );
                readingMapSource.tiles[i].setPadding(layerCursor.getInt(24), layerCursor.getInt(25));
                readingMapSource.tiles[i].setAxisAligned(layerCursor.getInt(26) == 1 || projectionFlagBoolean);
                // raw stays true only while each level is exactly twice the previous level in both
                // dimensions. For example, 256x256 followed by 512x512 keeps it, and 256 followed
                // by 500 clears it. Once false, it stays false.
                if (i > 0 && readingMapSource.raw)
                {
                    readingMapSource.raw = readingMapSource.tiles[i].tileHeight == readingMapSource.tiles[i - 1].tileHeight * 2 && readingMapSource.tiles[i].tileWidth == readingMapSource.tiles[i - 1].tileWidth * 2;
                }
            }
            // Applies only to tile sizes of 1024 or more whose last level reaches 21.
            if (layerCount > 0 && readingMapSource.getTileSize() >= 1024 && readingMapSource.tiles[layerCount - 1].tileId >= 21)
            {
                // Keep only the levels below 21
                int validTiles = 0;
                for (int i = 0; i < layerCount; i++)
                {
                    if (readingMapSource.tiles[i].tileId < 21)
                    {
                        validTiles++;
                    }
                }
                // Keeps the first validTiles entries. For example, levels 18 to 22 in ascending
                // order give validTiles 3, keeping 18, 19 and 20.
                readingMapSource.tiles = Arrays.copyOfRange(readingMapSource.tiles, 0, validTiles);
            }
        } catch (Exception ignored) {

        }
        return readingMapSource;
    }

    /**
     * Builds a MultiTrack for each multi row from comma-separated lists that are read by position:
     * member ids or paths, transparencies, off flags, zoom ranges and source types. Unusable rows
     * are skipped. Any exception ends the scan, and the multi-maps found so far are returned.
     */
    public ArrayList loadMultiMaps(ArrayList googleMaps, ArrayList extraGoogleMaps)
    {
        ArrayList multiMaps = new ArrayList();
        try (Cursor c = db.query("multi", new String[]{
                "_id",
                "maps",
                "names",
                "trasp",
                "off",
                "mult",
                "zooms",
                "type"
        }, null, null, null, null, null)) {
            int mapCount = c.getCount();
            for (int i = 0; i < mapCount; i++) {
                c.moveToNext();
                String readingMaps = c.getString(1);
                String readingTransp = c.getString(3);
                String readingMult = c.getString(5);
                String readingZooms = c.getString(6);
                String srcTypeCol = c.getString(7);

                // A row without a maps list has no members and is skipped.
                if (readingMaps == null) {
                    continue;
                }

                String[] readingMapsSplit = readingMaps.split(",");
                float[] transp = new float[readingMapsSplit.length];
                // Every member is fully opaque unless trasp gives a value for it.
                Arrays.fill(transp, 1);
                boolean[] off = new boolean[readingMapsSplit.length];
                boolean[] isLocal = new boolean[readingMapsSplit.length];


                // A type token "1" marks a member stored by path. Missing tokens leave the member
                // online.
                if (srcTypeCol != null) {
                    String[] typeTokens = srcTypeCol.split(",");
                    for (int t = 0; t < readingMapsSplit.length; t++) {
                        if (typeTokens.length > t && "1".equals(typeTokens[t])) {
                            isLocal[t] = true;
                        }
                    }
                }

                if (readingTransp != null) {
                    String[] transpSplit = readingTransp.split(",");
                    // trasp is ignored unless it has exactly one value per member. A value of 0 or
                    // less also switches the member off.
                    if (transpSplit.length == readingMapsSplit.length) {
                        for (int j = 0; j < transpSplit.length; j++) {
                            transp[j] = Float.parseFloat(transpSplit[j]);
                            if (transp[j] <= 0) {
                                off[j] = true;
                            }
                        }
                    }
                }
                if (readingMult != null) {
                    String[] multSplit = readingMult.split(",");
                    if (multSplit.length == readingMapsSplit.length) {
                        for (int j = 0; j < multSplit.length; j++) {
                            // A mult list of the same length replaces every off flag set from
                            // trasp. For example, trasp "0,1" with mult "0,0" leaves both members
                            // on.
                            off[j] = "1".equals(multSplit[j]);
                        }
                    }
                }
                long[] ids = new long[readingMapsSplit.length];
                String[] names = new String[readingMapsSplit.length];

                for (int j = 0; j < readingMapsSplit.length; j++) {
                    // Local maps are stored by path, online ones by id
                    if (isLocal[j]) {
                        names[j] = readingMapsSplit[j];
                        continue;
                    }
                    try {
                        // A token that is not a number leaves the id at 0.
                        ids[j] = Long.parseLong(readingMapsSplit[j]);
                        // Only when the altSources flag is set, ids 515 and 514 are swapped for
                        // 717 and 718 when the logger cannot find them by id.
                        if (BuildFlags.altSources) {
                            // Replace a source that is not available by its fallback
                            if (ids[j] == 515L) {
                                if (Aplicacion.instance.logger.findById(ids[j]) == null) {
                                    ids[j] = 717L;
                                }
                            } else if (ids[j] == 514L) {
                                if (Aplicacion.instance.logger.findById(ids[j]) == null) {
                                    ids[j] = 718L;
                                }
                            }
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
                String[] zooms = readingZooms != null ? readingZooms.split(",") : null;
                MultiTrack readedMultiTrack = new MultiTrack(googleMaps, extraGoogleMaps, c.getString(2), ids, names, transp, off, zooms);
                // Multi-maps with no positive tile size, no tracks or no tiles are dropped.
                if (readedMultiTrack.getTileSize() <= 0 || readedMultiTrack.getTracks().isEmpty() || readedMultiTrack.tiles == null || readedMultiTrack.tiles.length <= 0)
                    continue;
                // Adding 60000 gives the public id that deleteMultiMap expects.
                readedMultiTrack.setTimestamp(c.getInt(0) + 60000);
                multiMaps.add(readedMultiTrack);
            }
        } catch (Exception ignored) {

        }
        return multiMaps;
    }

    /**
     * Returns {latitude shift, longitude shift, third value} stored under a path. It is all zeros
     * when there is no row or the query fails, so callers can always add the values.
     */
    public double[] getShift(String s)
    {
        double[] shift = {0,0,0};
        try (Cursor c = db.query(true, "shifts", new String[] {
                "_id",
                "shlat",
                "shlon",
                "shzzz"
        }, "_id=?", new String[] {s}, null, null, null, null)) {
            if (c.getCount() > 0)
            {
                c.moveToNext();
                shift[0] = c.getDouble(1);
                shift[1] = c.getDouble(2);
                shift[2] = c.getDouble(3);
            }
        } catch (Exception ignored) {

        }
        return shift;
    }

    /**
     * Reads one wms row by row id into a WmsLayerConfig whose zoomMin holds the public id (_id
     * plus 18000). Missing or all-zero bounds are replaced by computed bounds and the row is
     * rewritten with them. The result is null when no row matches.
     */
    public WmsLayerConfig readWms(long id)
    {
        WmsLayerConfig wmsLayerConfig = null;
        boolean badShift = false;
        try (Cursor c = db.query(
                true,
                "wms",
                new String[]{
                "_id",
                "name",
                "descr",
                "url",
                "maxz",
                "minz",
                "addons",
                "format",
                "srs",
                "cache",
                "down",
                "layers",
                "version",
                "maxtiles",
                "minx",
                "miny",
                "maxx",
                "maxy",
                "tilesize",
                "maxthread"
        }, "_id=" + id, null, null, null, null, null)){
            if (c.getCount() > 0)
            {
                c.moveToNext();
                wmsLayerConfig = new WmsLayerConfig();
                // Columns land in fields by position: descr to authPassword, maxz to tileHeight,
                // minz to tileWidth, maxtiles to zoomLevel and version to authUser, the reverse of
                // insertWmsInto.
                wmsLayerConfig.authPassword = c.getString(2);
                wmsLayerConfig.format = c.getString(7);
                wmsLayerConfig.layers = c.getString(11);
                wmsLayerConfig.tileHeight = c.getInt(4);
                wmsLayerConfig.tileWidth = c.getInt(5);
                wmsLayerConfig.title = c.getString(1);
                wmsLayerConfig.visible = (c.getInt(10) == 1);
                wmsLayerConfig.transparent = (c.getInt(9) == 1);
                wmsLayerConfig.srs = c.getString(8);
                wmsLayerConfig.styles = c.getString(6);
                wmsLayerConfig.setImageQuality(c.getInt(19));
                // A stored tile size of 0 or less keeps the config's default.
                int tileSize = c.getInt(18);
                if (tileSize > 0)
                {
                    wmsLayerConfig.tileSize = tileSize;
                }
                if (wmsLayerConfig.styles == null)
                {
                    wmsLayerConfig.styles = "";
                }
                wmsLayerConfig.zoomLevel = c.getInt(13);
                wmsLayerConfig.zoomMin = c.getInt(0) + 18000;
                wmsLayerConfig.baseUrl = c.getString(3);
                wmsLayerConfig.authUser = c.getString(12);
                try {
                    double[] bounds = new double[4];
                    bounds[0] = c.getDouble(14);
                    bounds[1] = c.getDouble(15);
                    bounds[2] = c.getDouble(16);
                    bounds[3] = c.getDouble(17);
                    wmsLayerConfig.bounds = bounds;
                    // All four bounds at 0 count as unset, the same as a failed read.
                    if (bounds[0] == 0 && bounds[1] == 0 && bounds[2] == 0 && bounds[3] == 0)
                    {
                        badShift = true;
                    }
                } catch (Exception ex) {
                    badShift = true;
                }
                if (badShift)
                {
                    // A missing geographic layer gets whole-world bounds with latitudes clipped at
                    // ±85.05112877980659.
                    if ("EPSG:4326".equals(wmsLayerConfig.srs))
                    {
                        wmsLayerConfig.bounds = new double[]{-180, -85.05112877980659, 180, 85.05112877980659};
                    } else {
                        // Other systems get UTM-based bounds when parseUtmZone recognises the srs,
                        // and world bounds otherwise.
                        Object utmParams[] = WmsLayerConfig.parseUtmZone(wmsLayerConfig.srs);
                        if (utmParams != null)
                        {
                            int utmZone = (Integer) utmParams[1];
                            boolean utmHemisphereNorth = "N".equals(utmParams[0]);
                            // The range covers the zone and one zone on each side. For zone 30:
                            // (30 - 1) × 6 − 180 − 6 = −12, and the maximum is −12 + 18 = 6,
                            // around the zone's own −6 to 0.
                            double longitudeMinimum = (utmZone - 1) * 6.0 + -180.0 - 6.0;
                            double longitudeMaximum = longitudeMinimum + 18.0;
                            // Northern zones cover latitudes 0 to 75, southern zones −75 to 0.
                            double latitudeNorthHalf =  utmHemisphereNorth ? 75 : 0;
                            double latitudeSouthHalf = utmHemisphereNorth ? 0 : -75;

                            double[] topLeft = new double[] {0,0};
                            double[] bottomRight = new double[] {0,0};
                            CrsProjector projector = new CrsProjector(new CRSFactory().createFromName(wmsLayerConfig.srs));
                            // The north-west point (latitude first, then longitude) is projected
                            // into topLeft, and the south-east point into bottomRight.
                            projector.applyForward(
                                    latitudeNorthHalf,
                                    longitudeMinimum,
                                    topLeft
                            );
                            projector.applyForward(
                                    latitudeSouthHalf,
                                    longitudeMaximum,
                                    bottomRight
                            );

                            // The order is min x, min y, max x, max y, the order of the minx,
                            // miny, maxx and maxy columns.
                            wmsLayerConfig.bounds = new double[] {
                                topLeft[0],
                                bottomRight[1],
                                bottomRight[0],
                                topLeft[1]
                            };
                        } else {
                            wmsLayerConfig.bounds = new double[]{-180, -85.05112877980659, 180, 85.05112877980659};
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Only a completely read layer is saved again
            badShift = false;
        }
        // The rewrite runs after the cursor is closed. zoomMin is moved back to the row _id
        // because insertWmsInto stores it as _id. For example, 18007 becomes 7 for the delete and
        // the insert, then 18007 again.
        if (badShift)
        {
            // borro la capa actual
            db.delete("wms", "_id=" + (wmsLayerConfig.zoomMin - 18000), null);
            // agrego la capa
            wmsLayerConfig.zoomMin -= 18000;
            insertWms(wmsLayerConfig);
            wmsLayerConfig.zoomMin += 18000;
        }
        return wmsLayerConfig;
    }

    /**
     * Reads one wmts row into a WmtsSource with one layer and one matrix set, with the id set to
     * _id plus 32000. The result is null when no row matches. An exception while parsing the level
     * lists leaves the partly filled source as the result.
     */
    public WmtsSource readWmts(long id)
    {
        WmtsSource wmtsSource = null;
        try (Cursor c = db.query(
                true,
                "wmts",
                new String[] {
                "_id",          //0
                "name",         //1
                "user",         //2
                "pass",         //3
                "heads",        //4
                "url",          //5
                "cache",        //6
                "down",         //7
                "tsize",        //8
                "maxtiles",     //9
                "minx",         //10
                "miny",         //11
                "maxx",         //12
                "maxy",         //13
                "layer",        //14
                "layerid",      //15
                "layersetid",   //16
                "urltemp",      //17
                "format",       //18
                "style",        //19
                "srs",          //20
                "zids",         //21
                "scales",       //22
                "maxys",        //23
                "minxs",        //24
                "xtiles",       //25
                "ytiles",       //26
                "maxthreads"    //27
        },"_id=" + id, null, null, null, null, null)){
            if (c.getCount() > 0) {
                c.moveToNext();
                wmtsSource = new WmtsSource();
                wmtsSource.id = c.getInt(0) + 32000;
                wmtsSource.url = c.getString(5);
                wmtsSource.user = c.getString(2);
                wmtsSource.downloadEnabled = (c.getInt(7) == 1);
                wmtsSource.cacheEnabled = (c.getInt(6) == 1);
                wmtsSource.layers = new WmtsSource.WmtsLayer[1];
                wmtsSource.layers[0] = new WmtsSource.WmtsLayer();
                wmtsSource.name = c.getString(1);
                wmtsSource.password = c.getString(3);
                wmtsSource.setMaxThreads(c.getInt(27));
                // The headers string is parsed into the source's header map, and ensureUserAgent
                // is applied to that same map.
                UrlUtils.ensureUserAgent(wmtsSource.headers = UrlUtils.parseHeaders(c.getString(4)));
                wmtsSource.layers[0].matrixSets = new WmtsSource.WmtsMatrixSet[1];
                wmtsSource.layers[0].matrixSets[0] = new WmtsSource.WmtsMatrixSet();
                wmtsSource.layers[0].urlTemplate = c.getString(17);
                wmtsSource.layers[0].style = c.getString(19);
                wmtsSource.layers[0].format = c.getString(18);
                wmtsSource.layers[0].identifier = c.getString(15);
                wmtsSource.layers[0].title = c.getString(14);
                wmtsSource.layers[0].urlTemplate = c.getString(17);
                wmtsSource.layers[0].minLon = c.getDouble(10);
                wmtsSource.layers[0].minLat = c.getDouble(11);
                wmtsSource.layers[0].maxLon = c.getDouble(12);
                wmtsSource.layers[0].maxLat = c.getDouble(13);
                // The level lists are ';'-separated and read by the same index; split drops the
                // empty part after the trailing ';' insertWmtsInto writes, so every part is a level.
                String[] ids = c.getString(21).split(";");
                String[] scales = c.getString(22).split(";");
                String[] maxys = c.getString(23).split(";");
                String[] minxs = c.getString(24).split(";");
                String[] xtiles = c.getString(25).split(";");
                String[] ytiles = c.getString(26).split(";");
                WmtsSource.WmtsMatrixSet matrixSet = wmtsSource.layers[0].matrixSets[0];
                // There is one zoom level per zids part, so every other list needs at least that
                // many parts.
                matrixSet.matrices = new WmtsSource.WmtsZoomLevel[ids.length];
                matrixSet.crs = c.getString(20);
                wmtsSource.layers[0].matrixSets[0].identifier = c.getString(16);
                int tileSize = c.getInt(8);
                for (int i = 0; i < ids.length; i++) {
                    wmtsSource.layers[0].matrixSets[0].matrices[i] = new WmtsSource.WmtsZoomLevel();
                    WmtsSource.WmtsZoomLevel _zl = wmtsSource.layers[0].matrixSets[0].matrices[i];
                    // Every level shares the one stored tile size for both width and height.
                    _zl.tileWidth = tileSize;
                    _zl.tileHeight = tileSize;
                    _zl.identifier = ids[i];
                    _zl.matrixHeight = Integer.parseInt(ytiles[i]);
                    wmtsSource.layers[0].matrixSets[0].matrices[i].matrixWidth = Integer.parseInt(xtiles[i]);
                    wmtsSource.layers[0].matrixSets[0].matrices[i].topLeftY = Double.parseDouble(maxys[i]);
                    wmtsSource.layers[0].matrixSets[0].matrices[i].topLeftX = Double.parseDouble(minxs[i]);
                    wmtsSource.layers[0].matrixSets[0].matrices[i].scaleDenominator = Double.parseDouble(scales[i]);
                }
            }
        } catch (Exception ignored) {

        }
        return wmtsSource;
    }

    /**
     * Writes a maps row and one layers row per tile in one transaction and returns the new maps
     * row id. Any exception rolls back every row and propagates to the caller.
     */
    public long insertMap(MapSource mapSource)
    {
        ContentValues cvs = new ContentValues();
        cvs.put("mapname", mapSource.getCode());
        cvs.put("mapverion", mapSource.getLayerName());
        cvs.put("maplayersfirst", 0);
        cvs.put("mapdir", mapSource.getPath());
        cvs.put("mapproj", mapSource.getProjection());
        cvs.put("maprojparam", mapSource.getName());
        cvs.put("map_leg", mapSource.getLegend());
        cvs.put("topomapa", mapSource.mapType.toString());
        // The shift stored under the path is only used after each layer is saved.
        double[] shift = getShift(mapSource.getPath());
        double lonCache = shift[0];
        double latCache = shift[1];
        long mapId;
        try {
            db.beginTransaction();
            mapId = db.insert("maps", null, cvs);
            for (int i = 0; i < mapSource.tiles.length; i++) {
                cvs.clear();
                cvs.put("layermap", mapId);
                cvs.put("layertllat", mapSource.tiles[i].getCorner(0).latitude);
                cvs.put("layertllon", mapSource.tiles[i].getCorner(0).longitude);
                cvs.put("layerbrlat", mapSource.tiles[i].getCorner(1).latitude);
                cvs.put("layerbrlon", mapSource.tiles[i].getCorner(1).longitude);
                cvs.put("layertrlat", mapSource.tiles[i].getCorner(2).latitude);
                cvs.put("layertrlon", mapSource.tiles[i].getCorner(2).longitude);
                cvs.put("layerbllat", mapSource.tiles[i].getCorner(3).latitude);
                cvs.put("layerbllon", mapSource.tiles[i].getCorner(3).longitude);
                cvs.put("layerwidth", mapSource.tiles[i].tileWidth);
                cvs.put("layerheight", mapSource.tiles[i].tileHeight);
                // One tile size fills both image columns, and readMap reads it back from
                // layerimgheight.
                cvs.put("layerimgwidth", mapSource.getTileSize());
                cvs.put("layerimgheight", mapSource.getTileSize());
                cvs.put("layerxmax", mapSource.tiles[i].tileX);
                cvs.put("layerymax", mapSource.tiles[i].tileY);
                cvs.put("layerlevel", mapSource.tiles[i].tileId);
                cvs.put("layermaxlat", mapSource.tiles[i].getBound(1));
                cvs.put("layerminlat", mapSource.tiles[i].getBound(0));
                cvs.put("layermaxlon", mapSource.tiles[i].getBound(3));
                cvs.put("layerminlon", mapSource.tiles[i].getBound(2));
                cvs.put("layerxmargin", mapSource.tiles[i].getPadX());
                cvs.put("layerymargin", mapSource.tiles[i].getPadY());
                cvs.put("layertruelimits", mapSource.tiles[i].isAxisAligned());
                db.insert("layers", null, cvs);
                // Rows are saved before any shift is applied. Then the in-memory tile is moved by
                // the stored shift, in the order latitude shift, longitude shift.
                if (shift[0] != 0 || shift[1] != 0) {
                    mapSource.tiles[i].translate(lonCache, latCache);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return mapId;
    }

    /**
     * Saves a multi-map as parallel comma-separated lists with one entry per track, in track
     * order, since loadMultiMaps pairs them by position. mapSource must be a MultiMapInfo or the
     * cast throws.
     */
    public void insertMultiMap(MapSource mapSource)
    {
        ContentValues cvs = new ContentValues();
        StringBuilder stringBuilderidMaps = new StringBuilder();
        StringBuilder stringBuilderMult = new StringBuilder();
        StringBuilder stringBuilderDesp = new StringBuilder();
        StringBuilder stringBuilderSrcType = new StringBuilder();
        // For example, an enabled online track with timestamp 12 and scale 0.5, then a disabled
        // local track at /x, give maps "12,/x", type "0,1", trasp "0.5,…" and mult "1,0".
        for (MapSource maps : (ArrayList<MapSource>) ((MultiMapInfo)mapSource).getTracks())
        {
            // 0 marks an online source stored by id, 1 a local one stored by path
            if ( maps instanceof OnlineMapSource)
            {
                stringBuilderidMaps.append(maps.getTimestamp());
                stringBuilderidMaps.append(",");
                stringBuilderSrcType.append("0,");
            } else {
                stringBuilderidMaps.append(maps.getPath());
                stringBuilderidMaps.append(",");
                stringBuilderSrcType.append("1,");
            }
            stringBuilderDesp.append(maps.getScale());
            stringBuilderDesp.append(",");
            stringBuilderMult.append(maps.isEnabled() ? "1" : "0");
            stringBuilderMult.append(",");
        }
        // Each list ends with a comma, which is removed when the list has any entry.
        if (stringBuilderidMaps.length() > 0)
        {
            stringBuilderidMaps.deleteCharAt(stringBuilderidMaps.length() - 1);
        }
        if (stringBuilderDesp.length() > 0)
        {
            stringBuilderDesp.deleteCharAt(stringBuilderDesp.length() - 1);
        }
        if (stringBuilderMult.length() > 0)
        {
            stringBuilderMult.deleteCharAt(stringBuilderMult.length() - 1);
        }
        if (stringBuilderSrcType.length() > 0)
        {
            stringBuilderSrcType.deleteCharAt(stringBuilderSrcType.length() - 1);
        }
        cvs.put("maps", stringBuilderidMaps.toString());
        cvs.put("mult", stringBuilderMult.toString());
        cvs.put("trasp", stringBuilderDesp.toString());
        cvs.put("type", stringBuilderSrcType.toString());
        MultiMapInfo multiMapInfo = (MultiMapInfo)mapSource;
        cvs.put("zooms", multiMapInfo.joinRanges());
        cvs.put("names", mapSource.getCode());
        // The off column is 0 when the multi-map itself is an OnlineMapSource and 1 otherwise.
        cvs.put("off", (mapSource instanceof OnlineMapSource) ? 0 : 1);
        db.insert("multi", null, cvs);
    }

    /**
     * Inserts one multi row per name, taking maps, trasp and mult from the same index of the other
     * arrays. A row is skipped when the maps string is already present, unless b forces it.
     * Errors, including a short array, skip only that index.
     */
    public final void insertMultiMapsInto(SQLiteDatabase database, String[] strings1, String[] strings2, String[] strings3, String[] strings4, boolean b)
    {
        ContentValues cvs = new ContentValues();
        for (int i = 0; i < strings1.length; i++)
        {
            try (Cursor c = database.query("multi", new String[] {"maps"}, "maps=?", new String[] {strings2[i]}, null, null, null)) {
                if (b || c.getCount() == 0) {
                    cvs.put("maps", strings2[i]);
                    cvs.put("names", strings1[i]);
                    cvs.put("off", 0);
                    cvs.put("trasp", strings3[i]);
                    cvs.put("mult", strings4[i]);
                    // CONFLICT_REPLACE overwrites a row that clashes on a unique key instead of
                    // failing.
                    database.insertWithOnConflict("multi", null, cvs, SQLiteDatabase.CONFLICT_REPLACE);
                    cvs.clear();
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Same as insertMultiMapsInto on the shared handle, which must already be open.
     */
    public final void insertMultiMaps(String[] otherMapNames, String[] otherMapPaths, String[] arg3, String[] arg4, boolean arg5)
    {
        insertMultiMapsInto(db, otherMapNames, otherMapPaths, arg3, arg4, arg5);
    }

    /**
     * Stores a shift for a path, or deletes the row when all three values are 0 so an empty shift
     * leaves no row.
     */
    public void saveShift(String shiftId, double lat, double lon, double zoom)
    {
        if (lat == 0 && lon == 0 && zoom == 0)
        {
            db.delete("shifts", "_id=?", new String[] { shiftId });
        } else {
            ContentValues cvs = new ContentValues();
            cvs.put("_id", shiftId);
            cvs.put("shlat", lat);
            cvs.put("shlon", lon);
            cvs.put("shzzz", zoom);
            // 5 is SQLiteDatabase.CONFLICT_REPLACE, so a second save for the same path replaces
            // the first.
            db.insertWithOnConflict("shifts", null, cvs, 5);

        }
    }

    public long insertWms(WmsLayerConfig wmsLayerConfig)
    {
        return insertWmsInto(db, wmsLayerConfig);
    }

    /**
     * Writes a config as a wms row and returns the new row id, or -1 when the insert fails. bounds
     * must have four entries.
     */
    public final long insertWmsInto(SQLiteDatabase db, WmsLayerConfig wmsLayerConfig)
    {
        long id = -1;
        ContentValues cvs = new ContentValues();
        // A positive zoomMin is used as the row _id. Otherwise SQLite picks the id, which is why
        // readWms subtracts 18000 before re-inserting.
        if (wmsLayerConfig.zoomMin > 0)
        {
            cvs.put("_id", wmsLayerConfig.zoomMin);
        }
        cvs.put("name", wmsLayerConfig.title);
        cvs.put("descr", wmsLayerConfig.authPassword);
        cvs.put("url", wmsLayerConfig.baseUrl);
        cvs.put("maxz", wmsLayerConfig.tileHeight);
        cvs.put("minz", wmsLayerConfig.tileWidth);
        cvs.put("addons", wmsLayerConfig.styles);
        cvs.put("format", wmsLayerConfig.format);
        cvs.put("srs", wmsLayerConfig.srs);
        cvs.put("cache", wmsLayerConfig.transparent);
        cvs.put("down", wmsLayerConfig.visible);
        cvs.put("layers", wmsLayerConfig.layers);
        cvs.put("version", wmsLayerConfig.authUser);
        cvs.put("maxtiles", wmsLayerConfig.zoomLevel);
        cvs.put("tilesize", wmsLayerConfig.tileSize);
        cvs.put("maxthread", wmsLayerConfig.getImageQuality());
        cvs.put("minx", wmsLayerConfig.bounds[0]);
        cvs.put("miny", wmsLayerConfig.bounds[1]);
        cvs.put("maxx", wmsLayerConfig.bounds[2]);
        cvs.put("maxy", wmsLayerConfig.bounds[3]);
        try {
            id = db.insert("wms", null, cvs);
        } catch (Exception ignored) { }

        return id;
    }

    public long insertWmts(WmtsSource wmtsSource, int j, int z)
    {
        return insertWmtsInto(db, wmtsSource, j, z);
    }

    /**
     * Saves layer j with its matrix set z as one wmts row, with level data as ';'-terminated
     * lists, and returns the row id or -1 on failure.
     */
    public final long insertWmtsInto(SQLiteDatabase db, WmtsSource wmtsSource, int j, int z)
    {
        long id = -1;
        ContentValues cvs = new ContentValues();
        if (wmtsSource.id > 0)
        {
            // A positive id becomes the row _id as given, with no offset removed.
            cvs.put("_id", wmtsSource.id);
        }
        cvs.put("name", wmtsSource.name);
        cvs.put("user", wmtsSource.user);
        cvs.put("pass", wmtsSource.password);
        cvs.put("url", wmtsSource.url);
        cvs.put("cache", wmtsSource.cacheEnabled);
        cvs.put("down", wmtsSource.downloadEnabled);
        cvs.put("heads", UrlUtils.joinHeaders(wmtsSource.headers));
        cvs.put("minx", wmtsSource.layers[j].minLon);
        cvs.put("miny", wmtsSource.layers[j].minLat);
        cvs.put("maxx", wmtsSource.layers[j].maxLon);
        cvs.put("maxy", wmtsSource.layers[j].maxLat);
        WmtsSource.WmtsMatrixSet matrix = wmtsSource.layers[j].matrixSets[z];
        if ("EPSG:4326".equals(matrix.crs))
        {
            // A corner of the first level outside ±180 means the matrices are in metres even
            // though they are labelled in degrees.
            double[] bounds = matrix.matrices[0].getCorner(1,true);
            // Values beyond 180 are not degrees: switch to EPSG:32662 and project the levels still in degrees
            if (Math.abs(bounds[0]) > 180 || Math.abs(bounds[1]) > 180)
            {
                CoordinateReferenceSystem crsMeters = WmtsSource.createCrs("EPSG:32662");
                CrsProjector mercator = new CrsProjector(crsMeters);
                double[] mercatorMeters = new double[2];
                // This changes the caller's matrix set in place: the crs is relabelled, and each
                // level whose top-left is still within 181 degrees is projected to metres,
                // latitude first.
                for (WmtsSource.WmtsZoomLevel zoomLevel : matrix.matrices) {
                    matrix.crs = "EPSG:32662";
                    if (Math.abs(zoomLevel.topLeftX) < 181 && Math.abs(zoomLevel.topLeftY) < 181) {
                        mercator.applyForward(zoomLevel.topLeftY, zoomLevel.topLeftX, mercatorMeters);
                        zoomLevel.topLeftX = mercatorMeters[0];
                        zoomLevel.topLeftY = mercatorMeters[1];
                    }
                }
            }
        }
        // Only the first level's tile width is stored, and readWmts uses it for every level in
        // both dimensions.
        cvs.put("tsize", wmtsSource.layers[j].matrixSets[z].matrices[0].tileWidth);
        cvs.put("layer", wmtsSource.layers[j].title);
        cvs.put("layerid", wmtsSource.layers[j].identifier);
        cvs.put("layersetid", wmtsSource.layers[j].matrixSets[z].identifier);
        cvs.put("format", wmtsSource.layers[j].format);
        cvs.put("style", wmtsSource.layers[j].style);
        cvs.put("srs", wmtsSource.layers[j].matrixSets[z].crs);
        cvs.put("urltemp", wmtsSource.layers[j].urlTemplate);
        StringBuilder stringBuilder1 = new StringBuilder();
        StringBuilder stringBuilder2 = new StringBuilder();
        StringBuilder stringBuilder3 = new StringBuilder();
        StringBuilder stringBuilder4 = new StringBuilder();
        StringBuilder stringBuilder5 = new StringBuilder();
        StringBuilder stringBuilder6 = new StringBuilder();
        // Each value is followed by ';'. For example, two levels give "0;1;" in zids.
        for (int j1 = 0; j1 < wmtsSource.layers[j].matrixSets[z].matrices.length; j1++)
        {
            WmtsSource.WmtsZoomLevel zl = wmtsSource.layers[j].matrixSets[z].matrices[j1];
            stringBuilder1.append(zl.identifier);
            stringBuilder1.append(";");
            stringBuilder2.append(zl.scaleDenominator);
            stringBuilder2.append(";");
            stringBuilder3.append(zl.topLeftY);
            stringBuilder3.append(";");
            stringBuilder4.append(zl.topLeftX);
            stringBuilder4.append(";");
            stringBuilder5.append(zl.matrixWidth);
            stringBuilder5.append(";");
            stringBuilder6.append(zl.matrixHeight);
            stringBuilder6.append(";");
        }
        cvs.put("zids", stringBuilder1.toString());
        cvs.put("scales", stringBuilder2.toString());
        cvs.put("maxys", stringBuilder3.toString());
        cvs.put("minxs", stringBuilder4.toString());
        cvs.put("xtiles", stringBuilder5.toString());
        cvs.put("ytiles", stringBuilder6.toString());
        cvs.put("maxthreads", wmtsSource.getMaxThreads());
        try {
            id = db.insert("wmts", null, cvs);
        } catch (Exception ignored) {
            Log.e("oruxmaps-->", "insertando wmts");
        }

        return id;
    }

    /**
     * The first caller opens the writable handle, and later callers share it until the count
     * returns to 0 in release. Each call must be paired with one release.
     */
    public synchronized SQLiteDatabase getWritableDb()
    {
        if (openCount == 0)
        {
            db = helper.getWritableDatabase();
        }
        openCount++;
        return db;
    }
    public static MapDatabase getInstance()
    {
        // Every call returns the same object, created with the application context the first time
        // the holder class is used.
        return InstanceHolder.getInstance();
    }
    public abstract static class InstanceHolder
    {
        /**
         * Built during class initialization, which happens only once, so one instance exists per
         * process.
         */
        public static final MapDatabase instance = new MapDatabase(Aplicacion.instance);
        public static MapDatabase getInstance()
        {
            return instance;
        }
    }
}
