/*
 * Writes an OziExplorer calibration file and a matching OZF2 image of 128 by 128 red pixels into
 * the app files folder. It checks that the .map file alone is not detected as a map. It checks
 * that the image loads as OZF2 with the name taken from the .map, and that the calibration puts
 * the centre point at pixel 64,64. It also checks that a 256-pixel tile shows red over the image's
 * area and transparency beyond it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.zip.Deflater;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapLoaderTest {

    /**
     * Four corner points tie pixel 0,0 to 41N 4W and pixel 128,128 to 40N 3W. The midpoint, 64,64,
     * therefore falls on 40.5N 3.5W.
     */
    static final String MAP = "OziExplorer Map Data File Version 2.2\r\n"
            + "Sierra\r\n"
            + "sierra.ozf2\r\n"
            + "1 ,Map Code,\r\n"
            + "WGS 84,WGS 84,   0.0000,   0.0000,WGS 84\r\n"
            + "Reserved 1\r\n"
            + "Reserved 2\r\n"
            + "Magnetic Variation,,,E\r\n"
            + "Map Projection,Latitude/Longitude,PolyCal,No,AutoCalOnly,No,BSBUseWPX,No\r\n"
            + "Point01,xy,    0,    0,in, deg,  41, 0.0,N,   4, 0.0,W, grid,   ,           ,           ,N\r\n"
            + "Point02,xy,  128,  128,in, deg,  40, 0.0,N,   3, 0.0,W, grid,   ,           ,           ,N\r\n"
            + "Point03,xy,  128,    0,in, deg,  41, 0.0,N,   3, 0.0,W, grid,   ,           ,           ,N\r\n"
            + "Point04,xy,    0,  128,in, deg,  40, 0.0,N,   4, 0.0,W, grid,   ,           ,           ,N\r\n"
            + "Projection Setup,,,,,,,,,,\r\n"
            + "IWH,Map Image Width/Height,128,128\r\n";

    /** An OZF2 image of 128 x 128 pixels in 64-pixel tiles, one level, every pixel red (palette entry 1). */
    static byte[] ozf2() throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        u16(f, 30584); u32(f, 0); u16(f, 64); u16(f, 0); u32(f, 0); u32(f, 0); u32(f, 4); u32(f, 1);
        u16(f, 0); u16(f, 0);
        for (int i = 0; i < 7; i++) u32(f, 0);
        u16(f, 1);
        u32(f, Float.floatToIntBits(100f));
        // One 64 by 64 tile of palette index 1 is deflated once, and the same compressed bytes are
        // written for all four tiles.
        Deflater deflater = new Deflater();
        byte[] indices = new byte[64 * 64];
        java.util.Arrays.fill(indices, (byte) 1);
        deflater.setInput(indices);
        deflater.finish();
        byte[] buf = new byte[8192];
        // deflate returns the compressed length, and copyOf cuts the buffer down to that length.
        byte[] tile = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
        // The level's offset is noted here so that the table at the end of the file can point to
        // it.
        int level = f.size();
        // The image is 128 by 128 pixels, split into 2 by 2 tiles of 64 pixels.
        u32(f, 128); u32(f, 128); u16(f, 2); u16(f, 2);
        byte[] palette = new byte[1024];
        palette[4 + 2] = (byte) 255; // entry 1: blue, green, red
        f.write(palette);
        // Tile data begins after the 12 bytes of sizes, the 1024-byte palette and five 4-byte
        // offsets, so at level + 1056.
        int data = level + 1036 + 5 * 4;
        // Five offsets are written for four tiles: tile i runs from offset i to offset i + 1, and
        // the last offset marks the end of tile 3.
        for (int i = 0; i <= 4; i++) u32(f, data + i * tile.length);
        for (int i = 0; i < 4; i++) f.write(tile);
        // The file ends with the level's offset, followed by the offset at which these two values
        // begin.
        int table = f.size();
        u32(f, level);
        u32(f, table);
        return f.toByteArray();
    }

    /**
     * Writes the low byte first, which is little-endian order.
     */
    static void u16(ByteArrayOutputStream out, int v) {
        out.write(v & 255);
        out.write((v >> 8) & 255);
    }

    /**
     * Writes the low 16 bits, then the high 16 bits. >>> keeps sign bits out of the high half.
     */
    static void u32(ByteArrayOutputStream out, int v) {
        u16(out, v & 0xFFFF);
        u16(out, (v >>> 16) & 0xFFFF);
    }

    @Test
    public void calibratedOzf2ImageLoadsAndGivesTiles() throws Exception {
        File folder = Aplicacion.instance.getFilesDir();
        try (FileWriter w = new FileWriter(new File(folder, "sierra.map"))) {
            w.write(MAP);
        }
        File image = new File(folder, "sierra.ozf2");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(ozf2());
        }

        // Only the image is loaded, and its code "Sierra" comes from the .map's second line. This
        // shows that the calibration was read along with the image.
        assertEquals(MapSource.MapType.NO_MAP, MapSource.detectMapType(new File(folder, "sierra.map"), false));
        MapSource map = MapSourceLoader.detectAndLoad(image, false);
        assertEquals(MapSource.MapType.OZF2, map.getMapType());
        assertEquals("Sierra", map.getCode());

        // the calibration points put 40.5N 3.5W in the middle of the image
        int[] px = new int[2];
        map.tiles[0].getProjection().latLonToPixel(40.5, -3.5, px);
        // A tolerance of 1 pixel allows for rounding in the projection.
        assertEquals(64, px[0], 1);
        assertEquals(64, px[1], 1);

        TileManager tiles = TileManagerFactory.create(map, false, false);
        Bitmap tile = tiles.getBitmap(new Tile(0, 0, map.tiles[0].tileId, 256), 0);
        assertEquals(256, tile.getWidth());
        // The 128-pixel image covers only pixels 0 to 127 of the 256-pixel tile, so pixel 200,200
        // lies outside it and is transparent.
        assertEquals(Color.RED, tile.getPixel(5, 5));
        assertEquals(Color.RED, tile.getPixel(127, 127));
        assertEquals(Color.TRANSPARENT, tile.getPixel(200, 200));
    }
}
