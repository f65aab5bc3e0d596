/*
 * Writes a small MBTiles SQLite database of solid-colour PNG tiles and checks the loader and tile
 * manager against it. The loader must detect it, name it after the file, report a 256-pixel tile
 * size and two zoom levels. The tile manager must return each colour at its x/y/zoom address, and
 * null where nothing is stored. MBTiles rows count from the bottom, so every tile is stored under
 * a flipped row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MbtilesLoaderTest {

    /**
     * A 256x256 PNG filled with one colour. PNG is lossless, so a pixel read back equals the
     * colour exactly.
     */
    public static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A small .mbtiles: red and blue tiles at zoom 1 (x 0 and 1, y 0), a green one at zoom 2. */
    public static void writeMbtiles(File file) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name text, value text)");
        db.execSQL("CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        // Bounds are given as min lon, min lat, max lon, max lat.
        db.execSQL("INSERT INTO metadata VALUES ('format', 'png'), ('bounds', '-4.0,40.0,-3.0,41.0'), ('attribution', 'test')");
        // zoom 1: the top-left tile (x 0, y 0) is row 1 counted from the bottom
        for (int[] t : new int[][]{{1, 0, 1, Color.RED}, {1, 1, 1, Color.BLUE}, {2, 1, 2, Color.GREEN}}) {
            // Row = 2^zoom - 1 - y. For example, the green tile at zoom 2, row 2 is y 4 - 1 - 2 =
            // 1, which the test fetches as Tile(1, 1, 2).
            ContentValues cv = new ContentValues();
            cv.put("zoom_level", t[0]);
            cv.put("tile_column", t[1]);
            cv.put("tile_row", t[2]);
            cv.put("tile_data", png(t[3]));
            db.insert("tiles", null, cv);
        }
        db.close();
    }

    @Test
    public void mbtilesFileLoadsAsOfflineMapAndGivesItsTiles() throws Exception {
        File file = new File(Aplicacion.instance.getFilesDir(), "area.mbtiles");
        writeMbtiles(file);

        MapSource map = MapSourceLoader.detectAndLoad(file, false);
        assertEquals(MapSource.MapType.MBTILES, map.getMapType());
        assertEquals("area", map.getName());
        assertEquals(256, map.getTileSize());
        // Two levels, zoom 1 and zoom 2, come from the stored tiles.
        assertEquals(2, map.tiles.length);

        TileManager tiles = TileManagerFactory.create(map, false, false);
        assertEquals(Color.RED, tiles.getBitmap(new Tile(0, 0, 1, 256), 0).getPixel(5, 5));
        assertEquals(Color.BLUE, tiles.getBitmap(new Tile(1, 0, 1, 256), 0).getPixel(5, 5));
        assertEquals(Color.GREEN, tiles.getBitmap(new Tile(1, 1, 2, 256), 0).getPixel(5, 5));
        // At zoom 1, x 0, y 1 maps to row 0, which holds nothing.
        assertNull(tiles.getBitmap(new Tile(0, 1, 1, 256), 0));
    }
}
