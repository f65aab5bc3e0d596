package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * The tile store of a map in the app's own format (OruxMapsImages.db beside the calibration
 * file): table tiles with one image per column x, row y and level z. It is opened when first used;
 * each write is committed at once, as the MBTiles store does, since a download writes from several
 * threads and a transaction belongs to the thread that began it.
 */
public class ImageDatabase {

    public final String path;
    private SQLiteDatabase db;

    public ImageDatabase(String path) {
        this.path = path;
    }

    /** The options tiles are decoded with: full colour, so overlays and fading keep their alpha. */
    public static BitmapFactory.Options decodeOptions() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    private synchronized SQLiteDatabase open(boolean write) {
        if (db == null || !db.isOpen()) {
            if (!write && !new File(path).exists()) return null;
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            db.execSQL("CREATE TABLE IF NOT EXISTS tiles (x int, y int, z int, image blob, PRIMARY KEY (x,y,z))");
            db.execSQL("CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT)");
        }
        return db;
    }

    public byte[] getImageData(int x, int y, int z) {
        final SQLiteDatabase d = open(false);
        if (d == null) return null;
        try (Cursor c = d.query("tiles", new String[]{"image"}, "x=? AND y=? AND z=?",
                new String[]{String.valueOf(x), String.valueOf(y), String.valueOf(z)}, null, null, null)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public Bitmap getImage(int x, int y, int z, BitmapFactory.Options options) {
        final byte[] data = getImageData(x, y, z);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public synchronized boolean hasImage(int x, int y, int z) {
        return getImageData(x, y, z) != null;
    }

    /** Stores one tile. */
    public synchronized void putImage(int x, int y, int z, byte[] image) {
        final SQLiteDatabase d = open(true);
        final ContentValues cv = new ContentValues();
        cv.put("x", x);
        cv.put("y", y);
        cv.put("z", z);
        cv.put("image", image);
        d.insertWithOnConflict("tiles", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Nothing to do: each write is committed as it is made (see putImage). */
    public void commit() {
    }

    public synchronized void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
        db = null;
    }
}
