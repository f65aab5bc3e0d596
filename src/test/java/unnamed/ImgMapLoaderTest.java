package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import org.free.garminimg.CoordUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgMapLoaderTest {

    static final int WEST = CoordUtils.toGarmin(2), EAST = CoordUtils.toGarmin(3);
    static final int SOUTH = CoordUtils.toGarmin(40), NORTH = CoordUtils.toGarmin(41);

    static void int24(ByteBuffer b, int v) {
        b.put((byte) v).put((byte) (v >> 8)).put((byte) (v >> 16));
    }

    /** A directory entry of the .img container: sub-file name, type, size and its one block. */
    static void entry(ByteBuffer b, int at, String type, int size, int block) {
        b.position(at);
        b.put((byte) 1).put("TEST0001".getBytes(StandardCharsets.US_ASCII)).put(type.getBytes(StandardCharsets.US_ASCII));
        b.putInt(at + 0x0C, size).putShort(at + 0x10, (short) 0);
        b.putShort(at + 0x20, (short) block).putShort(at + 0x22, (short) -1);
    }

    /**
     * A Garmin .img of 512-byte blocks with one map (TRE and RGN) over 40..41N 2..3E: one level of
     * 16 bits, one subdivision, and one water area (type 0x3c) a little larger than the map.
     */
    static byte[] img() {
        ByteBuffer b = ByteBuffer.allocate(512 * 6).order(ByteOrder.LITTLE_ENDIAN);
        b.position(0x10);
        b.put("DSKIMG".getBytes(StandardCharsets.US_ASCII));
        b.put(0x61, (byte) 9).put(0x62, (byte) 0);
        entry(b, 0x200, "TRE", 0x60, 4);
        entry(b, 0x400, "RGN", 0x1D + 20, 5);
        // TRE: bounds, then the level table (at 0x31) and the subdivision (at 0x35)
        int tre = 512 * 4;
        b.putShort(tre, (short) 0x31);
        b.position(tre + 0x15);
        int24(b, NORTH);
        int24(b, EAST);
        int24(b, SOUTH);
        int24(b, WEST);
        b.putInt(0x31).putInt(4).putInt(0x35).putInt(0);
        b.put((byte) 0).put((byte) 16).putShort((short) 1);
        int centreLon = (WEST + EAST) / 2, centreLat = (SOUTH + NORTH) / 2;
        int24(b, 0);
        b.put((byte) 0x80);
        int24(b, centreLon);
        int24(b, centreLat);
        b.putShort((short) 100).putShort((short) 100);
        // RGN: one polygon from 101 units (of 256) north-west of the centre, 200 east, 200 south, 200 west
        int rgn = 512 * 5;
        b.putShort(rgn, (short) 0x1D).putInt(rgn + 0x15, 0x1D).putInt(rgn + 0x19, 20);
        b.position(rgn + 0x1D);
        b.put((byte) 0x3c);
        int24(b, 0);
        b.putShort((short) -101).putShort((short) 101);
        b.put((byte) 10).put((byte) 0x99);
        // deltas of 12 bits with their sign, lowest bit first, after two "signs differ" bits
        long bits = 0;
        int n = 2;
        for (int d : new int[]{200, 0, 0, -200, -200, 0}) {
            bits |= ((long) (d & 0xfff)) << n;
            n += 12;
        }
        for (int i = 0; i < 10; i++) b.put((byte) (bits >>> (8 * i)));
        return b.array();
    }

    @Test
    public void garminImgLoadsWithItsBoundsAndDrawsItsAreas() throws Exception {
        File file = new File(Aplicacion.instance.getFilesDir(), "topo.img");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(img());
        }

        MapSource map = MapSourceLoader.detectAndLoad(file, false);
        assertEquals(MapSource.MapType.IMG, map.getMapType());
        assertEquals("topo", map.getCode());
        // a level of 16 bits suits zoom 8; the map has every level from there to 21
        assertEquals(8, map.tiles[0].tileId);
        assertEquals(14, map.tiles.length);

        TileManager tiles = TileManagerFactory.create(map, false, false);
        Bitmap tile = tiles.getBitmap(new Tile(0, 0, 8, 512), 0);
        assertEquals(0xffa0c8f0, tile.getPixel(100, 100));
    }
}
