/*
 * Builds a small little-endian GeoTIFF byte by byte and loads it through
 * MapSourceLoader.detectAndLoad. The first test checks the map type, the name, the single level,
 * the projection and the pixels a TileManager draws. The second test changes one byte of the same
 * file and expects no tile.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoTiffLoaderTest {

    /**
     * A 64 x 64 RGB GeoTIFF in one uncompressed strip, left half red and right half blue: its top-left
     * corner at 41N 4W, 0.01 degrees a pixel, in geographic WGS 84 (EPSG 4326).
     */
    static byte[] geoTiff() {
        // The first 304 bytes hold the header, the directory and its out-of-line values, and the
        // 64 x 64 x 3 pixel bytes start at 304, where the strip entry points.
        ByteBuffer b = ByteBuffer.allocate(304 + 64 * 64 * 3).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        // Each row is tag, type, count and value or offset; the offsets 200, 208, 232 and 280 are
        // filled by the writes further down.
        int[][] entries = {{256, 3, 1, 64}, {257, 3, 1, 64}, {258, 3, 3, 200}, {259, 3, 1, 1}, {262, 3, 1, 2},
                {273, 4, 1, 304}, {277, 3, 1, 3}, {278, 3, 1, 64}, {279, 4, 1, 64 * 64 * 3}, {284, 3, 1, 1},
                {33550, 12, 3, 208}, {33922, 12, 6, 232}, {34735, 3, 12, 280}};
        b.putShort((short) entries.length);
        for (int[] e : entries) {
            b.putShort((short) e[0]).putShort((short) e[1]).putInt(e[2]);
            // A single type-3 value sits inline as a short padded to four bytes; every other entry
            // writes its fourth field as one int.
            if (e[1] == 3 && e[2] == 1) b.putShort((short) e[3]).putShort((short) 0);
            else b.putInt(e[3]);
        }
        b.putInt(0);
        // The directory takes 2 + 13 * 12 + 4 = 162 bytes from offset 8 and ends at 170, so 200
        // lies past it.
        b.position(200);
        b.putShort((short) 8).putShort((short) 8).putShort((short) 8);
        b.position(208);
        b.putDouble(0.01).putDouble(0.01).putDouble(0);
        // These six doubles follow the three scale doubles without a seek, so they start at 208 +
        // 24 = 232 as their entry says, tying raster point 0,0 to longitude -4, latitude 41.
        b.putDouble(0).putDouble(0).putDouble(0).putDouble(-4.0).putDouble(41.0).putDouble(0);
        // key directory: version 1.1.0, 2 keys; model type geographic (2), geographic type 4326
        for (int v : new int[]{1, 1, 0, 2, 1024, 0, 1, 2, 2048, 0, 1, 4326}) b.putShort((short) v);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                b.put(x < 32 ? (byte) 255 : 0).put((byte) 0).put(x < 32 ? 0 : (byte) 255);
        return b.array();
    }

    @Test
    public void geoTiffLoadsWithItsGeoreferenceAndGivesItsPixels() throws Exception {
        File file = new File(Aplicacion.instance.getFilesDir(), "sierra.tif");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(geoTiff());
        }

        MapSource map = MapSourceLoader.detectAndLoad(file, false);
        assertEquals(MapSource.MapType.GEOTIFF, map.getMapType());
        assertEquals("sierra", map.getCode());
        assertEquals(1, map.tiles.length);

        // 40.9N 3.9W is 10 pixels right of and below the top-left corner
        int[] px = new int[2];
        // x = (-3.9 - -4) / 0.01 = 10 and y = (41 - 40.9) / 0.01 = 10.
        map.tiles[0].getProjection().latLonToPixel(40.9, -3.9, px);
        assertEquals(10, px[0], 1);
        assertEquals(10, px[1], 1);

        TileManager tiles = TileManagerFactory.create(map, false, false);
        Bitmap tile = tiles.getBitmap(new Tile(0, 0, map.tiles[0].tileId, 512), 0);
        assertEquals(512, tile.getWidth());
        assertEquals(Color.RED, tile.getPixel(5, 5));
        assertEquals(Color.BLUE, tile.getPixel(60, 60));
        assertEquals(Color.TRANSPARENT, tile.getPixel(100, 100));
    }

    @Test
    public void faxCodedGeoTiffGivesNoTile() throws Exception {
        byte[] tiff = geoTiff();
        // Byte 54 is the low byte of the fourth directory entry's value: 10 + 3 * 12 bytes reach
        // that entry, and 8 more pass its tag, type and count.
        tiff[54] = 3; // compression: CCITT group 3 fax, which no decoder here reads
        File file = new File(Aplicacion.instance.getFilesDir(), "fax.tif");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(tiff);
        }

        MapSource map = MapSourceLoader.detectAndLoad(file, false);
        TileManager tiles = TileManagerFactory.create(map, false, false);
        assertNull(tiles.getBitmap(new Tile(0, 0, map.tiles[0].tileId, 512), 0));
    }
}
