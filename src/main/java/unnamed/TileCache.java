/*
 * Caches map tiles, keyed by map id s and x, y, z, in a SQLite database; new tiles are first
 * written as files and moved into the table by a background thread. open and release count users:
 * the first open opens the database and starts a TileWriter, and the last release stops it, closes
 * the database and schedules trimming when the file exceeds cache_max. saveToFile writes a file
 * named s_x_y_z and interrupts the writer, which inserts and deletes it. Reads check pending
 * files, then the table, and return null while busy.
 */
package unnamed;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;

public class TileCache {
    /**
     * Only the image column is read by getBitmap and getBytes.
     */
    public static final String[] IMAGE_COLUMNS = {"image"};
    /**
     * Shared with the writer thread. It is null when opening failed, and after the last release it
     * still refers to the closed database.
     */
    public SQLiteDatabase db;
    public final String dbPath;
    public TileWriter writer;
    /**
     * Number of open calls not yet matched by release, guarded by the synchronized open and
     * release.
     */
    public int openCount = 0;
    /**
     * While true, getBitmap and getBytes return null instead of querying, so reads skip the table
     * during deletes and VACUUM.
     */
    public boolean busy;
    /**
     * Folder of pending tile files, looked up lazily by getBitmap and saveToFile.
     */
    public File tilesDir = null;

    public static TileCache getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Opens the shared cache, reads the per-map summary and releases it even when open throws,
     * which release tolerates because the count never goes below zero. A disposed callback hears
     * nothing. Null maps, from a failed open or a non-SQL failure, end with onComplete, while an
     * empty map still goes to onSuccess.
     */
    public static void loadMapsListAsync(MapsListCallback callback) {
        TileCache tileCache = TileCache.getInstance();
        LinkedHashMap<Long, int[]> maps = null;
        try {
            tileCache.open();
            maps = tileCache.queryMapsList();
        } catch (Exception ignored) {
        } finally {
            tileCache.release();
        }
        if (callback.isDisposed()) {
            return;
        }
        if (maps == null) {
            callback.onComplete();
        } else {
            callback.onSuccess(maps);
        }
    }

    public TileCache(String path) {
        this.dbPath = path;
    }

    /**
     * INSTANCE is built when the holder class is first used through get, placing the database file
     * in the application cache directory.
     */
    public abstract static class InstanceHolder {
        public static final TileCache INSTANCE = new TileCache(new File(Aplicacion.instance.getCacheDir(), "OruxMapsCacheImages.db").getAbsolutePath());

        public static TileCache get() {
            return INSTANCE;
        }
    }

    public synchronized void open() {
        if (this.openCount == 0) {
            try {
                // Flag 16 is NO_LOCALIZED_COLLATORS with read-write access and without
                // CREATE_IF_NECESSARY, so a missing or unreadable file falls into the rebuild
                // branch below.
                this.db = SQLiteDatabase.openDatabase(this.dbPath, null, 16);
            } catch (SQLiteException ignored) {
                // The database could not be opened: delete it and build an empty one
                try {
                    File f = new File(this.dbPath);
                    if (f.exists()) {
                        f.delete();
                        File fJournal = new File(this.dbPath + "-journal");
                        if (fJournal.exists()) {
                            fJournal.delete();
                        }
                    }
                } catch (Exception ignored2) {
                }
                try {
                    // 268435472 adds CREATE_IF_NECESSARY to the same flag, so a new file is made.
                    // The primary key (s,z,x,y) lets insertTile replace a tile in place.
                    this.db = SQLiteDatabase.openDatabase(this.dbPath, null, 268435472);
                    this.db.execSQL("DROP TABLE IF EXISTS tiles");
                    this.db.execSQL("CREATE TABLE IF NOT EXISTS tiles (s int, x int, y int, z int, last int, image blob, PRIMARY KEY (s,z,x,y))");
                    try {
                        this.db.execSQL("CREATE INDEX 'idx_tiles_created' ON 'tiles' ('last')");
                    } catch (SQLException ignored3) {
                    }
                } catch (SQLiteException e2) {
                    // If even the rebuild fails, db stays null, openCount is not raised and the
                    // caller gets an SQLiteException.
                    this.db = null;
                    throw new SQLiteException();
                }
            }
            // The writer starts only on the first open and only after db is set, since it checks
            // db before moving files.
            this.startWriter();
        }
        this.openCount++;
    }

    /**
     * Marks any running writer as stopped and interrupts it, then starts a fresh one. The old
     * thread leaves its pass after the next file it moves, or at its wait.
     */
    public final void startWriter() {
        if (this.writer != null && this.writer.isAlive()) {
            this.writer.stopped = true;
            this.writer.interrupt();
        }
        this.writer = new TileWriter("insertadorDB");
        this.writer.start();
    }

    public synchronized void release() {
        if (this.openCount > 0) {
            this.openCount--;
        }
        if (this.openCount == 0) {
            if (this.writer != null && this.writer.isAlive()) {
                this.writer.stopped = true;
                this.writer.interrupt();
            }
            // db is null when the open() this release pairs with failed
            if (this.db != null) {
                this.db.close();
            }
            if (isOverLimit()) {
                // trimIfNeeded reaches trimCache, which opens the cache again, so the trim works
                // inside its own open and release pair.
                Aplicacion.instance.getWorkerPool().submit(() -> trimIfNeeded());
            }
        }
    }

    public final long pragmaLong(String key) {
        Cursor curr = this.db.rawQuery("PRAGMA " + key, null);
        try {
            if (curr.moveToNext()) {
                long val = curr.getLong(0);
                curr.close();
                return val;
            }
            curr.close();
            return 0;
        } catch (Throwable th) {
            if (curr != null) {
                try {
                    curr.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
    }

    public final void trimToSize(long size) {
        long databaseLengthBytes = pragmaLong("page_count");
        // Converts the byte budget to pages of 4096 bytes; for example, 512 MiB gives 131072
        // pages, which is compared with page_count.
        final long cacheset = size / 4096;
        if (databaseLengthBytes > cacheset) {
            // Deletes the oldest tiles until the page count fits the size or no tile is left
            int deleted;
            do {
                // The scalar subquery yields its first row, so each pass deletes every tile that
                // shares the single oldest last stamp.
                deleted = this.db.delete("tiles", "last = (SELECT last FROM tiles ORDER BY last LIMIT 10)", null);
            } while (deleted > 0 && pragmaLong("page_count") > cacheset);
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Returns the .cache folder in the application cache directory, creating it if needed. It
     * returns null when the folder cannot be made.
     */
    public final File getTilesDir() {
        String nombre = ".cache";

        File tilesDir = new File(Aplicacion.instance.getCacheDir(),  nombre + "/");
        if (tilesDir.exists()) {
            return tilesDir;
        }
        if (tilesDir.mkdir()) {
            return tilesDir;
        }
        return null;
    }

    /**
     * Recreates the index on last when sqlite_master lacks it, since eviction orders by last.
     */
    public final void ensureIndex() {
        Cursor cursor = this.db.rawQuery("SELECT name FROM sqlite_master WHERE type='index' AND name='idx_tiles_created'", null);
        try {
            if (!cursor.moveToNext()) {
                try {
                    this.db.execSQL("CREATE INDEX 'idx_tiles_created' ON 'tiles' ('last')");
                } catch (SQLException ignored) {
                }
            }
        } catch (Throwable th) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        cursor.close();
    }

    /**
     * Called when an insert meets a full database. It removes 1/batch of the rows, where batch =
     * cache_max / (cache_max - cache_min), kept within 2..10. The defaults of 512 and 256 MiB give
     * 512/256 = 2, which removes half the tiles. Values of 512 and 448 give 8, which removes an
     * eighth. When cache_max is not above cache_min, batch stays 2.
     */
    public final void evictSome() {
        this.busy = true;
        SharedPreferences profilePrefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        long maxBytes = PreferenceUtils.getLong(profilePrefs, "cache_max", 512L) * 1048576;
        long minBytes = PreferenceUtils.getLong(profilePrefs, "cache_min", 256L) * 1048576;
        int batch = 2;
        if (maxBytes > minBytes) {
            batch = (int) (maxBytes / (maxBytes - minBytes));
        }
        if (batch < 2) {
            batch = 2;
        } else if (batch > 10) {
            batch = 10;
        }
        try {
            // Deletes tiles whose last stamp is among the oldest COUNT/batch stamps, which are the
            // least recently read tiles, since getBitmap refreshes last on each hit.
            long removed = this.db.delete("tiles", "last IN (SELECT last FROM tiles ORDER BY last LIMIT (SELECT COUNT(*) FROM tiles) / " + batch + ")", null);
            Log.d("sqlite_del", String.valueOf(removed));
        } catch (SQLException ignored) {
        }
        ensureIndex();
        this.busy = false;
    }

    /**
     * Failures are swallowed because this runs as a task submitted by release.
     */
    public final void trimIfNeeded() {
        try {
            if (isOverLimit()) {
                trimCache();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Compares the file size on disk with cache_max MiB (1048576 bytes each). The path is built
     * the same way InstanceHolder builds it.
     */
    public final boolean isOverLimit() {
        SharedPreferences profilePrefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        long maxBytes = PreferenceUtils.getLong(profilePrefs, "cache_max", 512L) * 1048576;
        File file = new File(Aplicacion.instance.getCacheDir(), "OruxMapsCacheImages.db");
        return file.exists() && file.length() > maxBytes;
    }

    public final void trimCache() {
        try {
            // Holds its own open so the database stays open while trimming. The finally block
            // releases it.
            open();
            SharedPreferences profilePrefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
            long maxBytes = PreferenceUtils.getLong(profilePrefs, "cache_max", 512L) * 1048576;
            File file = new File(Aplicacion.instance.getCacheDir(), "OruxMapsCacheImages.db");
            if (file.exists()) {
                // One pass: trimToSize already deletes until the file fits or the table is empty
                if (file.length() > maxBytes) {
                    this.busy = true;
                    trimToSize(maxBytes);
                    // VACUUM runs only after deletions. It shrinks the file.
                    this.db.execSQL("VACUUM");
                    this.busy = false;
                }
            }
            // setMaximumSize caps the database, so inserts past cache_max fail with
            // SQLiteFullException, which insertTile handles by calling evictSome.
            this.db.setMaximumSize(maxBytes * 1);
        } catch (Exception ignored) {
        } finally {
            // Also cleared when trimming or VACUUM failed, so reads do not stay off
            this.busy = false;
            release();
        }
    }

    /**
     * Deletes every tile and returns the number of rows removed, or 0 when db is null or the
     * delete fails. VACUUM then shrinks the file, and a VACUUM failure is ignored.
     */
    public int clearAll() {
        int size = 0;
        try {
            this.busy = true;
            SQLiteDatabase database = this.db;
            if (database != null) {
                size = database.delete("tiles", null, null);
                try {
                    this.db.execSQL("VACUUM");
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        } finally {
            this.busy = false;
        }
        return size;
    }

    /**
     * Removes every tile of map s and returns the row count, or 0 when db is null or on failure.
     */
    public int deleteMap(long s) {
        int size = 0;
        try {
            this.busy = true;
            SQLiteDatabase database = this.db;
            if (database != null) {
                size = database.delete("tiles", "s=" + s, null);
            }
        } catch (Exception ignored) {
        } finally {
            this.busy = false;
        }
        return size;
    }

    /**
     * The bounds are strict, so delta 1 removes only the tile at x, y, and delta 2 removes the 3
     * by 3 block x-1..x+1, y-1..y+1 at zoom z. Delta 0 removes nothing.
     */
    public int deleteRange(long s, int x, int y, int z, int delta) {
        int size = 0;
        try {
            this.busy = true;
            SQLiteDatabase database = this.db;
            if (database != null) {
                size = database.delete("tiles", "s=" + s + " AND x<" + (x + delta) + " AND x>" + (x - delta) + " AND y<" + (y + delta) + " AND y>" + (y - delta) + " AND z=" + z, null);
            }
        } catch (Exception ignored) {
        } finally {
            this.busy = false;
        }
        return size;
    }

    /**
     * Decodes the tile at size by size pixels. It returns null when the tile is neither a pending
     * file nor a row, or while busy is set.
     */
    public Bitmap getBitmap(long s, int x, int y, int z, int size) {
        if (this.tilesDir == null) {
            this.tilesDir = getTilesDir();
        }
        if (!(this.tilesDir == null || !this.tilesDir.exists())) {
            // Tiles not yet moved into the database are read from their file
            synchronized ("tiles") {
                File fTile = new File(this.tilesDir, String.format(Locale.US, "%d_%d_%d_%d", Long.valueOf(s), Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(z)));
                if (fTile.exists()) {
                    try {
                        return Tile.decodeFile(fTile.getAbsolutePath(), size, size);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        if (this.busy || this.db == null) {
            return null;
        }
        Bitmap bitmap = null;
        String where = String.format(Locale.US, "s=%d AND x=%d AND y=%d AND z=%d", Long.valueOf(s), Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(z));
        try {
            Cursor c = this.db.query("tiles", IMAGE_COLUMNS, where, null, null, null, null);
            try {
                if (c.getCount() > 0) {
                    c.moveToNext();
                    byte[] buf = c.getBlob(0);
                    if (buf != null) {
                        bitmap = Tile.decodeBytes(buf, size, size);
                    }
                    // Stamping last with the current time on each hit keeps viewed tiles from
                    // eviction, which removes the smallest stamps first.
                    ContentValues cv = new ContentValues();
                    cv.put("last", Long.valueOf(System.currentTimeMillis()));
                    this.db.update("tiles", cv, where, null);
                }
            } catch (Throwable th) {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            c.close();
        } catch (Exception ignored) {
        }
        return bitmap;
    }

    /**
     * Returns the stored blob without the pending-file check that getBitmap makes and without
     * refreshing last. It returns null while busy, when the tile is missing, or on failure.
     */
    public byte[] getBytes(long s, int x, int y, int z) {
        if (this.busy || this.db == null) {
            return null;
        }
        byte[] bytes = null;
        String where = String.format(Locale.US, "s=%d AND x=%d AND y=%d AND z=%d", Long.valueOf(s), Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(z));
        try {
            Cursor c = this.db.query("tiles", IMAGE_COLUMNS, where, null, null, null, null);
            try {
                if (c.getCount() > 0) {
                    c.moveToNext();
                    bytes = c.getBlob(0);
                }
            } catch (Throwable th) {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            c.close();
        } catch (Exception ignored) {
        }
        return bytes;
    }

    public MapsListTask createMapsList() {
        return MapsListTask.create(TileCache::loadMapsListAsync);
    }

    /**
     * Maps each map id s, in ascending order kept by the LinkedHashMap, to {tile count, total
     * image bytes}. An SQLException returns the rows read so far, and other exceptions reach the
     * caller.
     */
    public LinkedHashMap<Long, int[]> queryMapsList() {
        LinkedHashMap<Long, int[]> listMaps = new LinkedHashMap<>();
        try {
            Cursor c = this.db.rawQuery("SELECT DISTINCT s, COUNt(*), SUM(LENGTH(image)) FROM tiles GROUP BY s ORDER BY s", null);
            try {
                while (c.moveToNext()) {
                    listMaps.put(c.getLong(0), new int[]{c.getInt(1), c.getInt(2)});
                }
            } catch (Throwable th) {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            c.close();
            return listMaps;
        } catch (SQLException e) {
            System.out.println("getMapsList: " + e.getMessage());
            return listMaps;
        }
    }

    // Moves the tile files written by saveToFile into the database
    public class TileWriter extends Thread {
        /**
         * Set by startWriter and release. It is checked after each moved file and before each
         * wait, so the thread ends once it sees the flag and is woken.
         */
        public boolean stopped;

        public TileWriter(String s) {
            super(s);
        }

        /**
         * Synchronized on the thread itself because wait requires holding its monitor.
         */
        @Override
        public synchronized void run() {
            while (true) {
                File tilesDir = tilesDirOf(TileCache.this);
                if (!(tilesDir == null || getDatabase(TileCache.this) == null)) {
                    File[] listFiles = tilesDir.listFiles();
                    // Lists the folder again after each pass, so files saved during a pass are
                    // taken in the same wake-up. The loop ends on an empty listing or on a stop.
                    while (listFiles != null && listFiles.length > 0) {
                        for (File f : listFiles) {
                            boolean moved = false;
                            try {
                                String[] split = f.getName().split("_");
                                // Only names with four numeric parts are tiles. Other names are
                                // deleted here, and a name whose parts do not parse throws and is
                                // deleted in the catch.
                                if (split.length == 4) {
                                    long s = Long.parseLong(split[0]);
                                    int x = Integer.parseInt(split[1]);
                                    int y = Integer.parseInt(split[2]);
                                    int z = Integer.parseInt(split[3]);
                                    long stamp = System.currentTimeMillis();
                                    // The length is taken before reading. Reading stops early at
                                    // end of file, which leaves the rest of blob as zeros.
                                    int contentLength = (int) f.length();
                                    byte[] blob = new byte[contentLength];
                                    try (FileInputStream fStream = new FileInputStream(f)) {
                                        int count = 0;
                                        while (count < contentLength) {
                                            int num = fStream.read(blob, count, contentLength - count);
                                            if (num < 0) {
                                                break;
                                            }
                                            count += num;
                                        }
                                        try {
                                            // Insert failures are swallowed, and the file is still
                                            // deleted afterwards.
                                            insertIntoDb(TileCache.this, getDatabase(TileCache.this), s, x, y, z, stamp, blob);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    synchronized ("tiles") {
                                        f.delete();
                                    }
                                    moved = true;
                                } else {
                                    f.delete();
                                }
                            } catch (Exception ignored) {
                                // A file that cannot be moved is deleted, so the next listing does
                                // not find it again
                                synchronized ("tiles") {
                                    f.delete();
                                }
                            }
                            if (moved && stopped) {
                                break;
                            }
                        }
                        if (stopped) {
                            listFiles = null;
                        } else {
                            listFiles = tilesDir.listFiles();
                        }
                    }
                }
                // Sleeps until interrupted by saveToFile or by a stop request
                try {
                    if (!stopped) {
                        // An interrupt that arrives during a pass leaves the thread's interrupted
                        // status set, so this wait throws at once and another pass starts.
                        wait();
                        continue;
                    }
                } catch (InterruptedException ignored) {
                    if (!stopped) {
                        continue;
                    }
                }
                return;
            }
        }
    }

    /**
     * These static accessors let TileWriter reach the outer instance's database, folder and
     * insert.
     */
    public static SQLiteDatabase getDatabase(TileCache tileCache) {
        return tileCache.db;
    }

    public static File tilesDirOf(TileCache tileCache) {
        return tileCache.getTilesDir();
    }

    public static void insertIntoDb(TileCache tileCache, SQLiteDatabase database, long s, int x, int y, int z, long stamp, byte[] blob) {
        tileCache.insertTile(database, s, x, y, z, stamp, blob);
    }

    /**
     * Conflict mode 5 is CONFLICT_REPLACE, so a tile with the same (s,z,x,y) key overwrites the
     * old row and its last stamp. On SQLiteFullException it runs evictSome and retries once, and a
     * failure of the retry escapes to the caller.
     */
    public final void insertTile(SQLiteDatabase database, long s, int x, int y, int z, long stamp, byte[] blob) {
        if (database == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("s", Long.valueOf(s));
        cv.put("x", Integer.valueOf(x));
        cv.put("y", Integer.valueOf(y));
        cv.put("z", Integer.valueOf(z));
        cv.put("last", Long.valueOf(stamp));
        cv.put("image", blob);
        try {
            database.insertWithOnConflict("tiles", null, cv, 5);
        } catch (SQLiteFullException ignored) {
            evictSome();
            database.insertWithOnConflict("tiles", null, cv, 5);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the tile as a file named s_x_y_z and wakes the writer to move it into the database.
     * Returns false when the folder is unavailable or the file cannot be put in it.
     */
    public boolean saveToFile(long s, int x, int y, int z, byte[] bytes) throws IOException {
        if (this.tilesDir == null) {
            this.tilesDir = getTilesDir();
        }
        if (this.tilesDir == null || !this.tilesDir.exists()) {
            return false;
        }
        File fTile = new File(this.tilesDir, String.format(Locale.US, "%d_%d_%d_%d", Long.valueOf(s), Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(z)));
        // Written beside the folder and renamed into it, so the writer never reads a tile half written
        File fTemp = File.createTempFile(fTile.getName(), null, this.tilesDir.getParentFile());
        try (FileOutputStream oStream = new FileOutputStream(fTemp)) {
            oStream.write(bytes);
            oStream.flush();
        }
        // On a failed rename the temporary file is deleted, so no copy is left beside the folder.
        if (!fTemp.renameTo(fTile)) {
            fTemp.delete();
            return false;
        }
        // Interrupting wakes the writer from its wait. writer is set only by startWriter, so the
        // cache must have been opened first.
        writer.interrupt();
        return true;
    }
 }
