/*
 * Manages the map-source SQLite schema and moves its rows to and from a plain-text format: a "#"
 * line with the database version, a header line of column names, then one line per row with fields
 * joined by "||". Whole wms, wmts and multi tables are exported to and restored from
 * profile-prefixed backup files. Single WMS or WMTS rows are written to the cache and sent through
 * a share intent, and received .om_wms or .om_wmts files are imported with fresh ids. Every method
 * that opens the database through MapDatabase.getInstance() and getWritableDb() calls release() in
 * a finally block, and backup and shared-file imports run in a transaction that commits only if no
 * exception escapes.
 */
package unnamed;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.workers.DownloadWorker;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public abstract class MapDbTools {

    /**
     * The type is appended directly after the column name with no separator, so callers pass it
     * with a leading space, e.g. " text" gives "ADD COLUMN map_leg text". Any error, such as the
     * column already existing or the table being absent, is swallowed, so repeated upgrade runs
     * leave the schema as it is.
     */
    static public void addColumn(SQLiteDatabase db, String table, String column, String type) {
        try {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + type);
        } catch (Exception e) {
        }
    }

    /**
     * The maps, layers, inactivos and wms statements are not guarded, so a failure there
     * propagates to the caller; the later tables and the default-source load are each wrapped so
     * an error in one does not stop the rest.
     */
    static public void createTables(SQLiteDatabase db) {
        db.execSQL("create table maps (_id integer primary key autoincrement, " +
                "mapname text, mapverion text, maplayers integer, maplayersfirst integer, " +
                "mapdir text, mapdatumori text, mapproj text, maprojparam text, " +
                "extimg text, topomapa text, map_leg text );");
        db.execSQL("create table layers (_id integer primary key autoincrement, " +
                "layermap integer, layertllat real, layertllon real, " +
                "layerbrlat real, layerbrlon real, " +
                "layertrlat real, layertrlon real, " +
                "layerbllat real, layerbllon real, " +
                "layerwidth integer, layerheight integer, " +
                "layerimgwidth integer, layerimgheight integer, " +
                "layerxmax integer, layerymax integer, " +
                "layerfilename text, layerfiledir text, layerlevel integer, layername text, " +
                "layermaxlat real, layermaxlon real, " +
                "layerminlat real, layerminlon real, layerxmargin real, layerymargin real, " +
                "layertruelimits boolean );");
        db.execSQL("create table inactivos (_id integer primary key autoincrement, " +
                "mapname text );");
        db.execSQL("create table wms (_id integer primary key autoincrement, " +
                "name text, descr text, url text, maxz integer, minz integer, " +
                "addons text, format text, srs text, cache boolean, " +
                "down boolean, layers text, version text, " +
                "maxtiles integer, minx real, miny real, maxx real, maxy real, " +
                "tilesize integer, maxthread integer );");
        try {
            db.execSQL("create table shifts (_id text primary key, " +
                    "shlat real, shlon real, shzzz real );");
        } catch (Exception e) {
        }
        try {
            db.execSQL("create table multi (_id integer primary key autoincrement, " +
                    "maps text, names text, trasp text, off integer, " +
                    "mult text, zooms text, type text );");
        } catch (Exception e) {
        }
        try {
            db.execSQL("create table wmts (_id integer primary key autoincrement, " +
                    "name text, user text, pass text, heads text, url text, " +
                    "cache boolean, down boolean, tsize integer, maxtiles integer, " +
                    "minx real, miny real, maxx real, maxy real, layer text, " +
                    "layerid text, layersetid text, urltemp text, format text, " +
                    "style text, srs text, zids text, scales text, maxys text, " +
                    "minxs text, xtiles text, ytiles text, maxthreads integer );");
        } catch (Exception e) {
        }
        try {
            MapDatabase.loadDefaultSources(db);
        } catch (Exception e) {
        }
    }

    /**
     * Writes the version line, then the header and rows through writeRow. An id above -1 limits
     * the query to that one _id, while -1 exports the whole table. For a table with columns _id
     * and name at version 5 holding one row, the file reads "#5", "_id||name", "3||OSM".
     */
    static public void exportTable(SQLiteDatabase db, String path, String table, long id) throws FileNotFoundException {
        File f = new File(path);
        try (PrintStream ps = new PrintStream(new FileOutputStream(f))) {
            ps.print("#");
            ps.println(db.getVersion());
            String where = null;
            if (id > -1L) where = "_id=" + id;
            // Any exception while querying or reading rows is swallowed, leaving in the file
            // whatever lines were already printed.
            try (Cursor c = db.query(table, null, where, null, null, null, null)) {
                int howmany = c.getCount();
                // With no matching rows the file keeps only the version line and has no header;
                // returning here still closes the cursor and the stream.
                if (howmany <= 0) return;
                writeRow(c.getColumnNames(), ps);
                for (int i = 0; i < howmany; i++) {
                    c.moveToNext();
                    int cols = c.getColumnCount();
                    String row[] = new String[cols];
                    for (int j = 0; j < cols; j++) {
                        // getString yields null for SQL NULL, which writeRow prints as an empty
                        // field.
                        row[j] = c.getString(j);
                    }
                    writeRow(row, ps);
                }
            } catch (Exception e) {
            }
        }
    }

    static public void exportBackup(String baseDir, String codeProfile) {
        // Backup names are the profile code followed by a fixed suffix, e.g. profile "p1" gives
        // p1wms_data, p1wmts_data and p1mms_data, the last one holding the multi table.
        File fwms = new File(baseDir, codeProfile + "wms_data");
        File fwmts = new File(baseDir, codeProfile + "wmts_data");
        File fmms = new File(baseDir, codeProfile + "mms_data");
        if (fwms.exists()) fwms.delete();
        if (fwmts.exists()) fwmts.delete();
        if (fmms.exists()) fmms.delete();

        MapDatabase mapDb = MapDatabase.getInstance();
        try {
            // An exception in one export skips the exports after it, so files deleted above and
            // not yet reached stay absent.
            SQLiteDatabase db = mapDb.getWritableDb();
            MapDbTools.exportTable(db, fwms.getAbsolutePath(), "wms", -1L);
            MapDbTools.exportTable(db, fwmts.getAbsolutePath(), "wmts", -1L);
            MapDbTools.exportTable(db, fmms.getAbsolutePath(), "multi", -1L);
        } catch (Exception e) {
        } finally {
            mapDb.release();
        }
    }

    /**
     * Lines starting with "#" are skipped, so the version line is ignored; the first other line
     * becomes the header and each later line is split on "||" and matched to header names by
     * position. String.split drops trailing empty strings, so "3||OSM||" gives two fields and the
     * third column is left out of the insert; only fields up to the shorter of header and row are
     * used.
     */
    static public void importTable(SQLiteDatabase db, InputStream is, String table, boolean onlyUniqueKey) throws IOException {
        BufferedReader br = null;
        String header[] = null;
        try (BufferedReader br2 = new BufferedReader(new InputStreamReader(is))) {
            br = br2;
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("#")) continue;
                if (header == null) {
                    header = line.split("\\|\\|");
                    continue;
                }
                ContentValues cvs = new ContentValues();
                String row[] = line.split("\\|\\|");
                for (int i = 0; i < header.length && i < row.length; i++) {
                    // With onlyUniqueKey the _id column is dropped so SQLite assigns a new
                    // autoincrement id instead of reusing the one from the file.
                    if (onlyUniqueKey && "_id".equals(header[i])) continue;
                    // Empty fields become null, undoing writeRow's rendering of null as an empty
                    // string.
                    cvs.put(header[i], (row[i] == null || row[i].isEmpty())?null: row[i]);
                }
                // A failed row insert is ignored and the next line is still processed.
                try {
                    db.insert(table, null, cvs);
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * A missing file returns without touching the table. The stream is closed by importTable when
     * its reader closes.
     */
    static public void importFile(SQLiteDatabase db, String path, String tabla, boolean onlyUniqueKey) throws IOException {
        File f = new File(path);
        if (!f.exists()) return;

        InputStream is = new FileInputStream(f);
        importTable(db, is, tabla, onlyUniqueKey);
    }

    /**
     * Queues importMapFile on the application's worker pool; the path and uri arguments swap order
     * between the two methods.
     */
    static public void importMapInBackground(Uri uriMap, String fMap) {
        Aplicacion.instance.getWorkerPool().submit(() -> {
            importMapFile(fMap, uriMap);
        });
    }

    static public void confirmImport(MiSherlockFragmentActivity activity, Uri uriMap) {
        // A path already under the maps directory means the file is in place, so only the exists
        // toast is shown; a null path or any other path leads to the confirmation dialog, whose
        // yes button hands the uri to moveMapFile.
        String fMap = MediaPathResolver.getPath(activity, uriMap);
        if ((fMap != null) && (fMap.startsWith(Aplicacion.instance.settings.mapsDir))) {
            Aplicacion.instance.showToastResourceOnMain(R.string.alr_m_exists,  Toast.LENGTH_SHORT, 3);
        } else {
            new DialogWrapper.DialogBuilder(activity).setTheme(3).setMessage(R.string.import_map)
                    .setPositiveButton(R.string.yes, (__, ___)-> {
                        moveMapFile(uriMap, __, ___);
                    })
                    .setNegativeButton(R.string.no, null)
                    .create().show();
        }
    }

    /**
     * All three imports share one transaction: an exception from any of them skips
     * setTransactionSuccessful, so endTransaction rolls back every row inserted so far. Ids are
     * kept (onlyUniqueKey false), so rows restore with their original _id values.
     */
    static public void importBackup(String baseDir, String codeProfile) {
        File fwms = new File(baseDir, codeProfile + "wms_data");
        File fwmts = new File(baseDir, codeProfile + "wmts_data");
        File fmms = new File(baseDir, codeProfile + "mms_data");
        MapDatabase mapDb = MapDatabase.getInstance();
        SQLiteDatabase db = null;
        try {
            db = mapDb.getWritableDb();
            db.beginTransaction();
            if (fwms.exists()) MapDbTools.importFile(db, fwms.getAbsolutePath(), "wms", false);
            if (fwmts.exists()) MapDbTools.importFile(db, fwmts.getAbsolutePath(), "wmts", false);
            if (fmms.exists()) MapDbTools.importFile(db, fmms.getAbsolutePath(), "multi", false);
            db.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            if (db != null) db.endTransaction();
            mapDb.release();
        }
    }

    static public void importMapFile(String fMap, Uri uriMap) {
        // The table comes from the extension, e.g. "a.om_wmts" maps to wmts; any other name shows
        // an error toast and imports nothing.
        String table = null;
        if (fMap.endsWith(".om_wms")) table = "wms";
        else if (fMap.endsWith(".om_wmts")) table = "wmts";

        if (table == null) {
            Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_SHORT, 3);
            return;
        }

        MapDatabase mapDb = MapDatabase.getInstance();
        SQLiteDatabase db = null;
        try {
            db = mapDb.getWritableDb();
            db.beginTransaction();
            // Shared files are imported with onlyUniqueKey true, so their rows get new ids beside
            // the existing sources.
            MapDbTools.importTable(db, Aplicacion.instance.getContentResolver().openInputStream(uriMap), table, true);
            db.setTransactionSuccessful();
            // Both source lists are reloaded so the new row appears whichever table received it.
            Aplicacion.instance.logger.wmsMaps.load();
            Aplicacion.instance.logger.wmtsMaps.load();
            Aplicacion.instance.showToastResourceOnMain(R.string.msg_down_map_ok, Toast.LENGTH_SHORT, 1);
        } catch (Exception e) {
            // Any failure, including one opening the stream, shows the error toast, and the
            // finally block rolls the transaction back.
            Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_SHORT, 3);
        } finally {
            if (db != null) db.endTransaction();
            mapDb.release();
        }
    }

    /**
     * The dialog and which parameters are unused; the move is delegated to DownloadWorker with the
     * MUEVE type, the uri as "url" and the maps directory as "folder".
     */
    static public void moveMapFile(Uri uriMap, DialogInterface dialog, int which) {
        Intent data = new Intent();
        data.putExtra("tipo", DownloadWorker.DownloadType.MUEVE.code);
        data.putExtra("url", uriMap.toString());
        data.putExtra("folder", Aplicacion.instance.settings.mapsDir);
        DownloadWorker.startFromIntent(data);
    }

    /**
     * Any failure to start the intent, such as no activity handling it, becomes a long error toast
     * instead of propagating.
     */
    static public void startActivitySafe(Intent intent){
        try {
           Aplicacion.instance.startActivity(intent);
        } catch (Exception e) {
            Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_LONG, 3);
        }
    }

    static public void shareMap(MapSource msd){
        String code = msd.getCode();
        String extension;
        String tableName;
        long id;
        // The row id is the source timestamp minus a fixed offset, 18000 for WMS (500 * 36) and
        // 32000 for WMTS (500 * 64), so a WMS timestamp of 18042 exports row 42. Other map types
        // show an error and export nothing.
        switch (msd.mapType){
            case WMS:
                id = msd.getTimestamp() - 500L * 36;
                extension = ".om_wms"; tableName = "wms";
                break;
            case WMTS:
                id = msd.getTimestamp() - 500L * 64;
                extension = ".om_wmts"; tableName = "wmts";
                break;
            default:
                Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_SHORT, 3);
                return;
        }

        MapDatabase mapDb = MapDatabase.getInstance();
        try {
            SQLiteDatabase db = mapDb.getWritableDb();
            // The file lands in the cache directory's shared folder as code plus extension, e.g.
            // code "ign" gives shared/ign.om_wms, replacing an earlier copy of that name.
            File dirShared = new File(Aplicacion.instance.getCacheDir(), "shared");
            dirShared.mkdirs();
            File fMap = new File(dirShared, code + extension);
            WmsLayerConfig cfg = null;
            // For an enabled MapInfoDialog its listener config is first stored with insertWms and
            // the returned id replaces the timestamp-derived one; a null config shows an error and
            // returns, with the finally block still releasing the database.
            if ((msd instanceof MapInfoDialog) && ((MapInfoDialog) msd).isEnabled()) {
                cfg = ((MapInfoDialog) msd).getListener();
                if (cfg == null) {
                    Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_SHORT, 3);
                    return;
                } else {
                    // add config to db
                    id = mapDb.insertWms(cfg);
                }
            }
            MapDbTools.exportTable(db, fMap.getAbsolutePath(), tableName, id);

            Intent shareSheetIntent = new Intent(Intent.ACTION_SEND);
            shareSheetIntent.setType("text/plain");
            Uri uri;
            try {
                // If FileProvider cannot map the file under that authority, an error toast is
                // shown and nothing is shared.
                uri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmapsIGN.provider", fMap);
            } catch (Exception e) {
                Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_LONG, 3);
                return;
            }
            // The recipient is the profile's app_email preference, empty if unset; the
            // read-permission flag lets the receiving app open the stream uri.
            shareSheetIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("app_email", "")});
            shareSheetIntent.putExtra(Intent.EXTRA_SUBJECT, Aplicacion.instance.getString(R.string.share_capture));
            shareSheetIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareSheetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareSheetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The share sheet is started on the main thread because shareMapInBackground runs this
            // method on a worker thread.
            Aplicacion.instance.runOnMainThread(()->{
                startActivitySafe(shareSheetIntent);
            });
        } catch (Exception e) {
            Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_SHORT, 3);
        } finally {
            mapDb.release();
        }
    }

    /**
     * Joins the fields with "||" and ends the line, printing null as an empty field, e.g. {"1",
     * null, "x"} gives "1||||x". An empty array prints nothing, not even a line break.
     */
    static public void writeRow(String[] row, PrintStream ps) {
        if (row.length > 0) {
            for (int i = 0; i < (row.length - 1); i++) {
                ps.print(row[i]==null?"":row[i]);
                ps.print("||");
            }
            ps.println(row[row.length - 1]==null?"":row[row.length - 1]);
        }
    }

    static public void shareMapInBackground(MapSource msd) {
        Aplicacion.instance.getWorkerPool().submit(() -> {
            shareMap(msd);
        });
    }

    /**
     * Upgrades an older schema: multi and wmts are created if absent, then each column that later
     * schemas have is added, failing silently where it already exists or its table is missing.
     */
    static public void createLegacyTables(SQLiteDatabase db) {
        try {
            db.execSQL("create table multi (_id integer primary key autoincrement, " +
                    "maps text, names text, trasp text, off integer, " +
                    "mult text, zooms text, type text );");
        } catch (Exception e) {
        }
        try {
            db.execSQL("create table wmts (_id integer primary key autoincrement, " +
                    "name text, user text, pass text, heads text, url text, " +
                    "cache boolean, down boolean, tsize integer, maxtiles integer, " +
                    "minx real, miny real, maxx real, maxy real, layer text, " +
                    "layerid text, layersetid text, urltemp text, format text, " +
                    "style text, srs text, zids text, scales text, maxys text, " +
                    "minxs text, xtiles text, ytiles text, maxthreads integer );");
        } catch (Exception e) {
        }
        MapDbTools.addColumn(db, "maps", "map_leg", " text");
        MapDbTools.addColumn(db, "multi", "trasp", " text");
        MapDbTools.addColumn(db, "multi", "off", " integer");
        MapDbTools.addColumn(db, "multi", "mult", " text");
        MapDbTools.addColumn(db, "multi", "zooms", " text");
        MapDbTools.addColumn(db, "multi", "type", " text");
        MapDbTools.addColumn(db, "layers", "layerxmargin", " real");
        MapDbTools.addColumn(db, "layers", "layerymargin", " real");
        MapDbTools.addColumn(db, "layers", "layertruelimits", " boolean");
        MapDbTools.addColumn(db, "wms", "minx", " real");
        MapDbTools.addColumn(db, "wms", "miny", " real");
        MapDbTools.addColumn(db, "wms", "maxx", " real");
        MapDbTools.addColumn(db, "wms", "maxy", " real");
        MapDbTools.addColumn(db, "wms", "tilesize", " integer");
        MapDbTools.addColumn(db, "wms", "maxthread", " integer");
        MapDbTools.addColumn(db, "wmts", "heads", " text");
        MapDbTools.addColumn(db, "wmts", "maxthreads", " integer");
        MapDbTools.addColumn(db, "shifts", "shzzz", " real");
        // Errors while loading default sources are ignored here as in createTables.
        try {
            MapDatabase.loadDefaultSources(db);
        } catch (Exception e) {
        }
    }

}
