/*
 * Builds a minimal Mapsforge binary map in memory, byte by byte, writes it to the app's files
 * folder, and checks two things: the loader detects it as Mapsforge with tile levels 5 to 12, and
 * at zoom 12 the default render theme paints the lake blue and the land beside it grey. The
 * helpers vbeU, vbeS and string write the format's variable-byte integers and length-prefixed
 * UTF-8 strings. map() assembles the single block first and then the header. The header's
 * file-size and sub-file-start fields are patched once the block's length is known.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsforgeLoaderTest {

    /**
     * Variable-byte unsigned encoding: seven bits per byte, low bits first, with the high bit set
     * on every byte but the last. For example, 300 is written as 0xAC then 0x02.
     */
    static void vbeU(DataOutputStream out, int v) throws IOException {
        while (v > 0x7f) {
            out.write((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    /**
     * Signed variant: continuation bytes carry seven bits of the magnitude, but the last byte
     * carries only six, with 0x40 as the sign bit. For example, -5 becomes the single byte 0x45.
     * 100 becomes 0xE4 then 0x00, because 100 does not fit in six bits.
     */
    static void vbeS(DataOutputStream out, int v) throws IOException {
        int a = Math.abs(v);
        while (a > 0x3f) {
            out.write((a & 0x7f) | 0x80);
            a >>>= 7;
        }
        out.write(a | (v < 0 ? 0x40 : 0));
    }

    /**
     * The length is the unsigned variable-byte count of UTF-8 bytes, not of chars, and the bytes
     * follow it.
     */
    static void string(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        vbeU(out, b.length);
        out.write(b);
    }

    /**
     * A Mapsforge map (format 3) of 40..40.9N 4..3W, zoom 5 to 12 in one sub-file of base zoom 6 (one
     * block): a lake (natural=water) over the western half of the map.
     */
    static byte[] map() throws IOException {
        // the block: zoom table (the lake from zoom 5 on), no POIs, the lake
        ByteArrayOutputStream wayBytes = new ByteArrayOutputStream();
        DataOutputStream way = new DataOutputStream(wayBytes);
        // Sub-tile bitmap with all sixteen bits set, so the way is kept for every sub-tile of the
        // block.
        way.writeShort(0xffff);
        // The high nibble 5 is the stored layer value. The low nibble says one tag follows,
        // written as an index into the header's way tags.
        way.write((5 << 4) | 1);
        vbeU(way, 0);
        // Flags byte 0: no name, house number, reference, label position or extra data blocks, and
        // coordinates are single-delta.
        way.write(0);
        // One coordinate block of five nodes.
        vbeU(way, 1);
        vbeU(way, 5);
        // Top-left corner of the zoom-6 tile that holds 40.5N 4W. The first node is stored as its
        // microdegree offset from this corner, not as an absolute position.
        double tileLat = MercatorProjection.tileYToLatitude(MercatorProjection.latitudeToTileY(40.5, (byte) 6), (byte) 6);
        double tileLon = MercatorProjection.tileXToLongitude(MercatorProjection.longitudeToTileX(-4.0, (byte) 6), (byte) 6);
        // Microdegree lat/lon pairs of a closed ring (the last node equals the first) spanning
        // 39.9 to 40.95N and 4.1 to 3.5W. So 3.9W lies inside the lake and 3.1W outside it.
        int[][] nodes = {{40_950_000, -4_100_000}, {40_950_000, -3_500_000}, {39_900_000, -3_500_000}, {39_900_000, -4_100_000}, {40_950_000, -4_100_000}};
        vbeS(way, nodes[0][0] - (int) Math.round(tileLat * 1e6));
        vbeS(way, nodes[0][1] - (int) Math.round(tileLon * 1e6));
        // Each later node is the difference from the previous one. For example, the second node is
        // written as 0 in latitude and +600000 in longitude.
        for (int i = 1; i < nodes.length; i++) {
            vbeS(way, nodes[i][0] - nodes[i - 1][0]);
            vbeS(way, nodes[i][1] - nodes[i - 1][1]);
        }
        ByteArrayOutputStream blockBytes = new ByteArrayOutputStream();
        DataOutputStream block = new DataOutputStream(blockBytes);
        // One row of POI and way counts per zoom 5 to 12. The lake is counted only in the zoom-5
        // row.
        for (int z = 5; z <= 12; z++) {
            vbeU(block, 0);
            vbeU(block, z == 5 ? 1 : 0);
        }
        // The offset to the first way is zero because no POIs sit in between. Each way is then
        // prefixed by its byte size.
        vbeU(block, 0);
        vbeU(block, wayBytes.size());
        block.write(wayBytes.toByteArray());
        // the header after its size field
        ByteArrayOutputStream headBytes = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(headBytes);
        // Format version 3.
        head.writeInt(3);
        head.writeLong(0); // file size, set below
        head.writeLong(1_700_000_000_000L);
        // Bounding box in microdegrees, in the order min lat, min lon, max lat, max lon.
        head.writeInt(40_000_000);
        head.writeInt(-4_000_000);
        head.writeInt(40_900_000);
        head.writeInt(-3_000_000);
        head.writeShort(256);
        string(head, "Mercator");
        // Flags 0 means no optional header fields. Then come zero POI tags and one way tag, whose
        // index 0 the way refers to.
        head.write(0);
        head.writeShort(0);
        head.writeShort(1);
        string(head, "natural=water");
        // One sub-file, with base zoom 6 and zooms 5 to 12.
        head.write(1);
        head.write(6);
        head.write(5);
        head.write(12);
        head.writeLong(0); // sub-file start, set below
        // Sub-file size is the five-byte index entry plus the block.
        head.writeLong(5 + blockBytes.size());
        byte[] h = headBytes.toByteArray();
        // The sub-file starts after the 20 magic bytes, the four-byte header size and the header
        // itself.
        int start = 20 + 4 + h.length;
        long fileSize = start + 5 + blockBytes.size();
        // Patches the file size, which sits right after the four-byte version. Also patches the
        // sub-file start, which sits 16 bytes before the end of the header, ahead of the size
        // long.
        java.nio.ByteBuffer.wrap(h).putLong(4, fileSize).putLong(h.length - 16, start);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(h.length);
        out.write(h);
        // the sub-file: its index (one block, right after the index), then the block
        out.write(0);
        out.writeInt(5);
        out.write(blockBytes.toByteArray());
        return file.toByteArray();
    }

    @Test
    public void mapsforgeMapLoadsAndRendersItsAreas() throws Exception {
        // The loader takes a File, so the generated bytes go to disk first.
        File file = new File(Aplicacion.instance.getFilesDir(), "lake.map");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(map());
        }

        MapSource map = MapSourceLoader.detectAndLoad(file, false);
        assertEquals(MapSource.MapType.MAPSFORGE, map.getMapType());
        // The lowest and highest tile levels match the sub-file's zoom range, 5 and 12.
        assertEquals(5, map.tiles[0].tileId);
        assertEquals(12, map.tiles[map.tiles.length - 1].tileId);

        // zoom 12: the tile of 40.5N 3.9W lies in the lake, that of 40.5N 3.1W beside it
        TileManager tiles = TileManagerFactory.create(map, false, false);
        // Both tiles share the zoom-12 row of 40.5N; only their columns differ, by longitude.
        int y = MercatorProjection.latitudeToTileY(40.5, (byte) 12);
        Bitmap lake = tiles.getBitmap(new Tile(MercatorProjection.longitudeToTileX(-3.9, (byte) 12), y, 12, 512), 0);
        Bitmap land = tiles.getBitmap(new Tile(MercatorProjection.longitudeToTileX(-3.1, (byte) 12), y, 12, 512), 0);
        // the default render theme: water blue on the map's light grey ground
        assertEquals(0xffb5dfff, lake.getPixel(100, 100));
        assertEquals(0xfff7f7f7, land.getPixel(100, 100));
    }
}
