/*
 * Exercises TileCache over a real SQLite file: storing a tile through saveToFile, which the
 * cache's writer thread later moves into its database, and reading it with getBytes. It also
 * covers release after an open that threw, and trimCache against the cache_max profile setting.
 * The trim tests use a locked database and a limit of zero. Polling loops give the writer thread
 * time before asserting.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The tile cache: tiles saved as files, moved into its database by the writer thread, and trimmed to cache_max. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileCacheTest {

    @Test
    public void aTileOfAMapIdBeyondIntRangeIsMovedIntoTheDatabase() throws Exception {
        TileCache cache = new TileCache(new File(Aplicacion.instance.getFilesDir(), "tiles.db").getPath());
        cache.open();
        byte[] png = MbtilesLoaderTest.png(Color.RED);
        // Map id 5000000000 exceeds Integer.MAX_VALUE, 2147483647, so the id must be kept as a
        // long all the way into the database.
        cache.saveToFile(5000000000L, 1, 2, 3, png);
        byte[] stored = null;
        // Polls up to 100 x 50 ms, 5 s, until the writer thread has stored the tile.
        for (int i = 0; i < 100 && (stored = cache.getBytes(5000000000L, 1, 2, 3)) == null; i++) Thread.sleep(50);
        // The cache is released before the assertion so it is closed whatever the outcome.
        cache.release();
        assertArrayEquals(png, stored);
    }

    @Test
    public void aReleaseAfterAFailedOpenReturnsQuietly() {
        // The path lies under a folder that is not there, so open throws.
        TileCache cache = new TileCache(new File(Aplicacion.instance.getFilesDir(), "no/tiles.db").getPath());
        assertThrows(SQLiteException.class, cache::open);
        cache.release();
        // A release without a successful open leaves the open count at 0 instead of taking it
        // below zero.
        assertEquals(0, cache.openCount);
    }

    @Test
    public void tilesAreReadAgainAfterATrimThatFailed() {
        File file = new File(Aplicacion.instance.getCacheDir(), "OruxMapsCacheImages.db");
        // 300 tiles of 4000 bytes, 1,200,000 bytes in all, are stored against a cache_max of "1"
        // so the trim has work to do.
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("cache_max", "1").commit();
        TileCache cache = new TileCache(file.getPath());
        cache.open();
        for (int x = 0; x < 300; x++) cache.insertTile(cache.db, 1, x, 0, 9, x, new byte[4000]);
        // another handle holds the write lock, so the trim's deletes fail
        SQLiteDatabase other = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        other.beginTransactionNonExclusive();
        cache.trimCache();
        // Ending the transaction without marking it successful rolls it back and frees the lock.
        other.endTransaction();
        // The first tile is still readable, so a trim whose deletes failed does not leave the
        // cache unusable.
        assertEquals(4000, cache.getBytes(1, 0, 0, 9).length);
    }

    @Test
    public void aTrimToACacheMaxOfZeroEnds() throws Exception {
        File file = new File(Aplicacion.instance.getCacheDir(), "OruxMapsCacheImages.db");
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("cache_max", "0").commit();
        TileCache cache = new TileCache(file.getPath());
        cache.open();
        cache.insertTile(cache.db, 1, 0, 0, 9, 0, new byte[4000]);
        // trimming runs on a worker thread, as after release()
        Thread trim = new Thread(cache::trimCache);
        trim.setDaemon(true);
        trim.start();
        trim.join(20000);
        assertFalse(trim.isAlive());
        // With a limit of zero the trim ends and removes the tile.
        assertNull(cache.getBytes(1, 0, 0, 9));
    }
}
