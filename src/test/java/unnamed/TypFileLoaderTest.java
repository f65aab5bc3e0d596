/*
 * Checks that a TYP file with the same base name as an IMG map sets the colour of its areas when
 * tiles are drawn. typ() builds a small TYP image in a little-endian buffer: header offsets point
 * to one area record, one area index record and one draw order record. One test uses it as is and
 * the other with the draw order emptied; both expect the pixel in the filled area to be 0x208040
 * at full opacity.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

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
public class TypFileLoaderTest {

    /**
     * A TYP file: the draw order holds area type 0x3c, and the area types give 0x3c one solid
     * colour, 0x208040 (stored blue, green, red).
     */
    static byte[] typ() {
        // 0x70 bytes hold the header and the three sections at 0x60, 0x64 and 0x68; the format
        // stores numbers little-endian.
        ByteBuffer b = ByteBuffer.allocate(0x70).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(0, (short) 0x5B);
        // area data at 0x60, area index (one record of 4 bytes) at 0x64, draw order (one record of 5) at 0x68
        b.putInt(0x27, 0x60);
        // Index at 0x64 with record size 4 and length 4: 4 / 4 gives one record.
        b.putInt(0x47, 0x64).put(0x4B, (byte) 4).putInt(0x4D, 4);
        // Draw order at 0x68 with record size 5 and length 5: one record.
        b.putInt(0x51, 0x68).putShort(0x55, (short) 5).putInt(0x57, 5);
        // The three colour bytes 0x40, 0x80, 0x20 are blue, green, red, which read back as
        // 0x208040.
        b.put(0x60, (byte) 6).put(0x61, (byte) 0x40).put(0x62, (byte) 0x80).put(0x63, (byte) 0x20);
        // The area type is stored multiplied by 32: 0x3c * 32 = 1920.
        b.putShort(0x64, (short) (0x3c * 32)).putShort(0x66, (short) 0);
        // The single draw order entry names area type 0x3c.
        b.put(0x68, (byte) 0x3c);
        return b.array();
    }

    @Test
    public void aTypFileBesideTheImgGivesItsAreasTheirColours() throws Exception {
        File folder = Aplicacion.instance.getFilesDir();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "styled.img"))) {
            out.write(ImgMapLoaderTest.img());
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, "styled.typ"))) {
            out.write(typ());
        }

        // The loader is given only the IMG; the TYP is found beside it by its matching name.
        MapSource map = MapSourceLoader.detectAndLoad(new File(folder, "styled.img"), false);
        TileManager tiles = TileManagerFactory.create(map, false, false);
        Bitmap tile = tiles.getBitmap(new Tile(0, 0, 8, 512), 0);
        // The colour comes back with alpha 0xff added.
        assertEquals(0xff208040, tile.getPixel(100, 100));
    }

    @Test
    public void aTypFileWithoutDrawOrderStillGivesItsAreasTheirColours() throws Exception {
        File folder = Aplicacion.instance.getFilesDir();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "unordered.img"))) {
            out.write(ImgMapLoaderTest.img());
        }
        // the same TYP file with an empty draw order
        byte[] typ = typ();
        // Setting the draw order's record size and length to 0 leaves it with no records.
        ByteBuffer.wrap(typ).order(ByteOrder.LITTLE_ENDIAN).putShort(0x55, (short) 0).putInt(0x57, 0);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "unordered.typ"))) {
            out.write(typ);
        }

        MapSource map = MapSourceLoader.detectAndLoad(new File(folder, "unordered.img"), false);
        TileManager tiles = TileManagerFactory.create(map, false, false);
        Bitmap tile = tiles.getBitmap(new Tile(0, 0, 8, 512), 0);
        assertEquals(0xff208040, tile.getPixel(100, 100));
    }
}
