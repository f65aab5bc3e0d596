/*
 * Creates, wipes and upgrades the SQLite schema for tracks, segments, points, POIs and related
 * tables. dropAllTables destroys and recreates every table on one database. migrate wraps an open
 * database in a helper and runs its steps in a fixed order: missing tables, then missing columns,
 * then indexes, then the folders table. The instance methods apply each schema statement to the
 * main database first. Only if that succeeds do they repeat it on the files at path plus ".backup"
 * and ".backup2", each opened, altered and closed in turn. Most errors on the migration path are
 * swallowed or logged rather than thrown, so callers get no failure signal.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Creates and upgrades the track database schema. Column, index and table
 * changes are also applied to the {@code .backup} and {@code .backup2} copies.
 */
public class TrackDatabaseHelper {

    /**
     * Main database; every schema change is applied here before either copy.
     */
    public final SQLiteDatabase database;
    /**
     * Path of the main database file. The copies are found by appending ".backup" and ".backup2",
     * and a missing copy is skipped.
     */
    public final String path;

    public TrackDatabaseHelper(SQLiteDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    // ── Version management ──────────────────────────────────────────

    public static void replaceVersion(SQLiteDatabase sQLiteDatabase, int n) {
        // The where clause "1" is true for every row, so the table is emptied and then holds just
        // n. Any failure is swallowed, including a missing version table, and a failed insert can
        // leave the table empty.
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_id", n);
            sQLiteDatabase.delete("version", "1", null);
            sQLiteDatabase.insert("version", null, contentValues);
        } catch (Exception exception) {
            // empty catch block
        }
    }

    // ── Schema creation ─────────────────────────────────────────────

    public static void execSafely(SQLiteDatabase sQLiteDatabase, String string) {
        // Only SQLException is caught, so an index that already exists is skipped while other
        // runtime errors still reach the caller.
        try {
            sQLiteDatabase.execSQL(string);
        } catch (SQLException sQLException) {
            // empty catch block
        }
    }

    public static void dropAllTables(SQLiteDatabase sQLiteDatabase) {
        // Every row in the twelve tables is lost. IF EXISTS lets a partial or empty schema be
        // wiped. Only this database is touched, not the copies.
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "tracks");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "segments");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "trackpoints");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "pois");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "ext");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "heart");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "tracks_wpts");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "version");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "folders");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "poi_osm");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "osmtags");
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "track_bun");
        // Tables are recreated with plain execSQL, so a failure throws. The defaults here (999 for
        // the coordinates, -1 for the ids, 0.049 for the coefficient) match the ones migrate adds
        // to older databases.
        sQLiteDatabase.execSQL("create table tracks (_id integer primary key autoincrement, trackname text, trackdescr text, trackfechaini integer, trackestado integer, tracktipo integer, trackdir text, trackfolder text, tracklat real default 999, tracklon real default 999, trackciudad text, trackpais text, trackidserver integer default -1, trackdificultad integer, trackuser text, trackuserid integer default -1, trackibpmod text, trackibp integer default -1, trackibpref text, trackcoef real default 0.049, trackstrav integer default -1, tracktb blob );");
        sQLiteDatabase.execSQL("create table segments (_id integer primary key autoincrement, segname text, segdescr text, segfechaini integer, segfechafin integer, segtimeup integer, segtimedown integer, segmaxalt real, segminalt real, segavgspeed real, segupalt real, segdownalt real, segdist real, segtimemov integer, segtrack integer, segmaxspeed real, segcolor integer, segstroke real, segfill integer, segfillColor integer, segmaxaltlat real, segmaxaltlon real, segminaltlat real, segminaltlon real, segmaxvellat real, segmaxvellon real, segstps integer, segstate real, segupdist real, segdowndist real );");
        sQLiteDatabase.execSQL("create table trackpoints (_id integer primary key autoincrement, trkptlat real, trkptlon real, trkptalt real, trkpttime integer, trkpttrack integer, trkptseg integer, trkptsen blob );");
        sQLiteDatabase.execSQL("create table pois (_id integer primary key autoincrement, poiname text, poidescr text, poilat real, poilon real, poialt real, poitime integer, poitipo integer, poiuri text, poitrack integer, poicache text, poifounddate integer, poinotes text, poiurl text, poiurlname text, poifolder text, poiciudad text, poipais text, poiidserver integer default -1, poiuser text, poiuserid integer default -1, poima_z integer default 25, poimi_z integer default 0, poicolor integer default 0, poix_p real default 0.5, poiy_p real default 0, poix_a boolean default 0, poiy_a boolean default 0 );");
        sQLiteDatabase.execSQL("create table ext (_id integer primary key autoincrement, extpoi integer, exttipo integer, extsubtipo integer, extdata text ,exttrack integer );");
        sQLiteDatabase.execSQL("create table heart (_id integer primary key autoincrement, hrtrack integer, hrbpm integer, hrposi integer, hrresp integer, hrtemp integer, hrdate integer, hrspeed integer );");
        sQLiteDatabase.execSQL("create table tracks_wpts (trk integer, wpt integer, PRIMARY KEY (trk,wpt));");
        sQLiteDatabase.execSQL("create table version (_id integer primary key);");
        sQLiteDatabase.execSQL("CREATE TABLE folders (\n_id INTEGER CONSTRAINT PK_folders_id PRIMARY KEY ASC AUTOINCREMENT,\nfolname VARCHAR (50),\nfoltype VARCHAR (3),\nfolactive BOOLEAN DEFAULT (1) );");
        sQLiteDatabase.execSQL("create table poi_osm (_id integer primary key, osmserv integer, osmver integer, osmchan integer, osmedt integer );");
        sQLiteDatabase.execSQL("create table osmtags (_id integer, osmtgname text, osmtagval text, PRIMARY KEY (_id,osmtgname));");
        // track_bun is created with plain execSQL, so any failure here propagates to the caller.
        sQLiteDatabase.execSQL("create table track_bun (_id integer primary key, tkdata text );");
        // Indexes come last, once their tables exist. They go through execSafely, so one failing
        // index does not stop the rest.
        TrackDatabaseHelper.execSafely(sQLiteDatabase, "CREATE INDEX IDX_pois_poiname ON pois ( poiname ASC );");
        TrackDatabaseHelper.execSafely(sQLiteDatabase, "CREATE INDEX IDX_pois_poitrack ON pois ( poitrack ASC );");
        TrackDatabaseHelper.execSafely(sQLiteDatabase, "CREATE INDEX IDX_pois_folder ON pois ( poifolder ASC );");
        TrackDatabaseHelper.execSafely(sQLiteDatabase, "CREATE INDEX IDX_ext_poi ON ext ( extpoi ASC );");
        TrackDatabaseHelper.execSafely(sQLiteDatabase, "CREATE INDEX IDX_segments_trk ON segments ( segtrack ASC );");
        TrackDatabaseHelper.execSafely(sQLiteDatabase, "CREATE INDEX IDX_trackpoints_trkptseg ON trackpoints ( trkptseg ASC );");
        TrackDatabaseHelper.execSafely(sQLiteDatabase, "CREATE INDEX IDX_trkwpt_trk ON tracks_wpts ( trk ASC );");
        TrackDatabaseHelper.execSafely(sQLiteDatabase, "CREATE INDEX IDX_trkwpt_wpt ON tracks_wpts ( wpt ASC );");
        TrackDatabaseHelper.execSafely(sQLiteDatabase, "CREATE INDEX IDX_osm_tags ON osmtags ( _id ASC );");
        TrackDatabaseHelper.execSafely(sQLiteDatabase, "CREATE INDEX IDX_pois_poitime ON pois ( poitime DESC );");
    }

    // ── Migration ───────────────────────────────────────────────────

    /**
     * Brings the database schema up to date: creates missing tables,
     * adds missing columns, creates indexes and the folders table.
     */
    public static void migrate(SQLiteDatabase sQLiteDatabase, String string) {
        // Anything that escapes a step, such as an error from the folder load, ends the migration
        // there with no report to the caller.
        try {
            TrackDatabaseHelper trackDatabaseHelper = new TrackDatabaseHelper(sQLiteDatabase, string);
            // Tables come first, so the ALTER TABLE statements below find the newer tables such as
            // heart.
            trackDatabaseHelper.createMissingTables();
            // On an up-to-date schema each ALTER fails on the existing column, is logged and
            // changes nothing, so migrate can run on a database of any age.
            trackDatabaseHelper.addColumn("tracks", "trackdir", " text");
            trackDatabaseHelper.addColumn("tracks", "trackfolder", " text");
            trackDatabaseHelper.addColumnWithDefault("tracks", "tracklat", " real", "999");
            trackDatabaseHelper.addColumnWithDefault("tracks", "tracklon", " real", "999");
            trackDatabaseHelper.addColumn("tracks", "trackciudad", " text");
            trackDatabaseHelper.addColumn("tracks", "trackpais", " text");
            trackDatabaseHelper.addColumnWithDefault("tracks", "trackidserver", " integer", "-1");
            trackDatabaseHelper.addColumn("tracks", "trackdificultad", " integer");
            trackDatabaseHelper.addColumn("tracks", "trackuser", " text");
            trackDatabaseHelper.addColumnWithDefault("tracks", "trackuserid", " integer", "-1");
            trackDatabaseHelper.addColumn("tracks", "trackibpmod", " text");
            trackDatabaseHelper.addColumnWithDefault("tracks", "trackibp", " integer", "-1");
            trackDatabaseHelper.addColumn("tracks", "trackibpref", " text");
            trackDatabaseHelper.addColumnWithDefault("tracks", "trackcoef", " real", "0.049");
            trackDatabaseHelper.addColumnWithDefault("tracks", "trackstrav", " integer", "-1");
            // Types come with or without a leading space; the statement inserts its own space, so
            // both forms build valid SQL.
            trackDatabaseHelper.addColumn("tracks", "tracktb", "blob");
            trackDatabaseHelper.addColumn("segments", "segmaxspeed", " real");
            trackDatabaseHelper.addColumn("segments", "segcolor", " integer");
            trackDatabaseHelper.addColumn("segments", "segstroke", " real");
            trackDatabaseHelper.addColumn("segments", "segfill", " integer");
            trackDatabaseHelper.addColumn("segments", "segfillColor", " integer");
            trackDatabaseHelper.addColumn("segments", "segmaxaltlat", " real");
            trackDatabaseHelper.addColumn("segments", "segmaxaltlon", " real");
            trackDatabaseHelper.addColumn("segments", "segminaltlat", " real");
            trackDatabaseHelper.addColumn("segments", "segminaltlon", " real");
            trackDatabaseHelper.addColumn("segments", "segmaxvellat", " real");
            trackDatabaseHelper.addColumn("segments", "segmaxvellon", " real");
            trackDatabaseHelper.addColumn("segments", "segstps", " integer");
            trackDatabaseHelper.addColumn("segments", "segstate", " real");
            trackDatabaseHelper.addColumn("segments", "segupdist", " real");
            trackDatabaseHelper.addColumn("segments", "segdowndist", " real");
            trackDatabaseHelper.addColumn("heart", "hrspeed", " integer");
            trackDatabaseHelper.addColumn("pois", "poifolder", " text");
            trackDatabaseHelper.addColumn("pois", "poiciudad", " text");
            trackDatabaseHelper.addColumn("pois", "poipais", " text");
            trackDatabaseHelper.addColumnWithDefault("pois", "poiidserver", " integer", "-1");
            trackDatabaseHelper.addColumn("pois", "poiuser", " text");
            trackDatabaseHelper.addColumnWithDefault("pois", "poiuserid", " integer", "-1");
            trackDatabaseHelper.addColumnWithDefault("pois", "poicolor", " integer", "0");
            trackDatabaseHelper.addColumnWithDefault("pois", "poima_z", " integer", "25");
            trackDatabaseHelper.addColumnWithDefault("pois", "poimi_z", " integer", "0");
            trackDatabaseHelper.addColumnWithDefault("pois", "poix_p", " real", "0.5");
            trackDatabaseHelper.addColumnWithDefault("pois", "poiy_p", " real", "0");
            trackDatabaseHelper.addColumnWithDefault("pois", "poix_a", " boolean", "0");
            trackDatabaseHelper.addColumnWithDefault("pois", "poiy_a", " boolean", "0");
            trackDatabaseHelper.addColumn("trackpoints", "trkptsen", "blob");
            // Indexes follow the columns because IDX_pois_folder needs poifolder, which may only
            // just have been added.
            trackDatabaseHelper.createIndexes();
            // Folders come last; on a database without that table this step also loads the
            // folders.
            trackDatabaseHelper.ensureFolders();
        } catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Intenta añadir una columna a un tabla. Controla
     * el caso de que exista.
     *
     * @param table  tabla
     * @param column nombre de la colunma
     * @param type   tipo
     */
    public void addColumn(String table, String column, String type) {
        try {
            // The main database runs first. A duplicate column or missing table throws here, the
            // outer catch logs it, and neither copy is altered.
            database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
            SQLiteDatabase sQLiteDatabase = null;
            try {
                // Flag 0 opens the file read-write without creating it. A missing copy therefore
                // throws an SQLException that is ignored, as is an ALTER that fails in the copy.
                sQLiteDatabase = SQLiteDatabase.openDatabase(path + ".backup", null, 0);
                sQLiteDatabase.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
            } catch (SQLException sQLException) {
            } finally {
                // Closed in finally, so a failed ALTER does not leave the copy open.
                if (sQLiteDatabase != null) {
                    sQLiteDatabase.close();
                }
            }
            // Reset so that if opening .backup2 fails, the finally below does not close the first
            // copy again.
            sQLiteDatabase = null;
            try {
                sQLiteDatabase = SQLiteDatabase.openDatabase(path + ".backup2", null, 0);
                sQLiteDatabase.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
            } catch (SQLException sQLException) {
            } finally {
                if (sQLiteDatabase != null) {
                    sQLiteDatabase.close();
                }
            }
        } catch (Exception exception) {
            // The same message is logged for any failure, so the log does not say which table or
            // column failed.
            Log.e("om-->", "error insertando columna");
        }
    }

    /**
     * Intenta añadir una columna a un tabla con un valor por defecto.
     * Controla el caso de que exista.
     *
     * @param table        tabla
     * @param column       nombre de la colunma
     * @param type         tipo
     * @param defaultValue valor por defecto
     */
    public void addColumnWithDefault(String table, String column, String type, String defaultValue) {
        try {
            // Built once and reused for all three databases. For example, ("pois", "poicolor", "
            // integer", "0") yields ALTER TABLE pois ADD COLUMN poicolor  integer DEFAULT 0, and
            // SQLite gives existing rows that default.
            String string = "ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + " DEFAULT " + defaultValue;
            database.execSQL(string);
            SQLiteDatabase sQLiteDatabase = null;
            try {
                sQLiteDatabase = SQLiteDatabase.openDatabase(path + ".backup", null, 0);
                sQLiteDatabase.execSQL(string);
            } catch (SQLException sQLException) {
            } finally {
                if (sQLiteDatabase != null) {
                    sQLiteDatabase.close();
                }
            }
            // Reset for the same reason as in addColumn: a failed open must not close the first
            // copy a second time.
            sQLiteDatabase = null;
            try {
                sQLiteDatabase = SQLiteDatabase.openDatabase(path + ".backup2", null, 0);
                sQLiteDatabase.execSQL(string);
            } catch (SQLException sQLException) {
            } finally {
                if (sQLiteDatabase != null) {
                    sQLiteDatabase.close();
                }
            }
        } catch (Exception exception) {
            Log.e("om-->", "error insertando columna");
        }
    }

    /**
     * Applies the nine indexes to the main database and both copies. An index that already exists
     * throws on the main database and is logged, and the copies are skipped for that index.
     */
    public void createIndexes() {
        execWithBackup("CREATE INDEX IDX_pois_poiname ON pois ( poiname ASC );");
        execWithBackup("CREATE INDEX IDX_pois_poitrack ON pois ( poitrack ASC );");
        execWithBackup("CREATE INDEX IDX_pois_folder ON pois ( poifolder ASC );");
        execWithBackup("CREATE INDEX IDX_ext_poi ON ext ( extpoi ASC );");
        execWithBackup("CREATE INDEX IDX_segments_trk ON segments ( segtrack ASC );");
        execWithBackup("CREATE INDEX IDX_trackpoints_trkptseg ON trackpoints ( trkptseg ASC );");
        execWithBackup("CREATE INDEX IDX_trkwpt_trk ON tracks_wpts ( trk ASC );");
        execWithBackup("CREATE INDEX IDX_trkwpt_wpt ON tracks_wpts ( wpt ASC );");
        execWithBackup("CREATE INDEX IDX_osm_tags ON osmtags ( _id ASC );");
        // This index alone goes only to the main database, through execSafely, so the copies never
        // receive it from this method.
        TrackDatabaseHelper.execSafely(database, "CREATE INDEX IDX_pois_poitime ON pois ( poitime DESC );");
    }

    // ── Table management ────────────────────────────────────────────

    public void createMissingTables() {
        // Only these six tables are checked. Tracks, segments, trackpoints, pois and ext are not
        // created here, and folders is left to ensureFolders.
        createTableIfMissing("version", "create table version (_id integer primary key);");
        createTableIfMissing("tracks_wpts", "create table tracks_wpts (trk integer, wpt integer, PRIMARY KEY (trk,wpt));");
        createTableIfMissing("heart", "create table heart (_id integer primary key autoincrement, hrtrack integer, hrbpm integer, hrposi integer, hrresp integer, hrtemp integer, hrdate integer, hrspeed integer );");
        createTableIfMissing("poi_osm", "create table poi_osm (_id integer primary key, osmserv integer, osmver integer, osmchan integer, osmedt integer );");
        createTableIfMissing("osmtags", "create table osmtags (_id integer, osmtgname text, osmtagval text, PRIMARY KEY (_id,osmtgname));");
        createTableIfMissing("track_bun", "create table track_bun (_id integer primary key, tkdata text );");
    }

    /**
     * General form of addColumn: the statement runs on the main database and, only if that
     * succeeds, on each copy, whose errors are ignored.
     */
    public void execWithBackup(String string) {
        try {
            database.execSQL(string);
            SQLiteDatabase sQLiteDatabase = null;
            try {
                sQLiteDatabase = SQLiteDatabase.openDatabase(path + ".backup", null, 0);
                sQLiteDatabase.execSQL(string);
            } catch (SQLException sQLException) {
            } finally {
                if (sQLiteDatabase != null) {
                    sQLiteDatabase.close();
                }
            }
            sQLiteDatabase = null;
            try {
                sQLiteDatabase = SQLiteDatabase.openDatabase(path + ".backup2", null, 0);
                sQLiteDatabase.execSQL(string);
            } catch (SQLException sQLException) {
            } finally {
                if (sQLiteDatabase != null) {
                    sQLiteDatabase.close();
                }
            }
        } catch (Exception exception) {
            Log.e("om-->", "error insertando columna");
        }
    }

    /**
     * string is the table name to look up and string2 the CREATE statement. Returns true once the
     * table was found absent, even if creating it then failed, because the flag is set before
     * execSQL.
     */
    public boolean createTableIfMissing(String string, String string2) {
        boolean bl = false;
        try {
            // sqlite_master lists every named object, so an index or view with this name also
            // counts as present.
            Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE name=?", new String[]{string});
            try {
                if (cursor.getCount() == 0) {
                    bl = true;
                    // The copies are not checked first; if a copy already has the table, its
                    // CREATE throws an SQLException that is ignored.
                    database.execSQL(string2);
                    SQLiteDatabase sQLiteDatabase = null;
                    try {
                        sQLiteDatabase = SQLiteDatabase.openDatabase(path + ".backup", null, 0);
                        sQLiteDatabase.execSQL(string2);
                    } catch (SQLException sQLException) {
                    } finally {
                        if (sQLiteDatabase != null) {
                            sQLiteDatabase.close();
                        }
                    }
                    sQLiteDatabase = null;
                    try {
                        sQLiteDatabase = SQLiteDatabase.openDatabase(path + ".backup2", null, 0);
                        sQLiteDatabase.execSQL(string2);
                    } catch (SQLException sQLException) {
                    } finally {
                        if (sQLiteDatabase != null) {
                            sQLiteDatabase.close();
                        }
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even when creation throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception exception) {
            // empty catch block
        }
        // Stays false when the table existed or when the lookup itself threw.
        return bl;
    }

    /**
     * Creates the folders table if it is missing; when it had to be
     * created, the folders are loaded.
     */
    public void ensureFolders() {
        // Loading depends on the creation result, so it runs only on the call that finds the table
        // missing, not on later migrations.
        boolean freshInstall = createTableIfMissing(
                "folders",
                "CREATE TABLE folders (\n_id INTEGER CONSTRAINT PK_folders_id PRIMARY KEY ASC AUTOINCREMENT,\nfolname VARCHAR (50),\nfoltype VARCHAR (3),\nfolactive BOOLEAN DEFAULT (1) );");
        if (freshInstall) {
            // This call sits outside any catch in this class, so an exception from it ends migrate
            // silently.
            WptFolders.loadFolders();
        }
    }

}
