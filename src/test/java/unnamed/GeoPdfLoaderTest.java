/*
 * Builds a one-page GeoPDF in memory, writes it to a file and loads it through
 * MapSourceLoader.detectAndLoad. The test checks the map type and a code taken from the file name
 * without its extension. It checks that the level's size equals the page size in points, and how
 * the projection places two points. Last, it checks the colours that a TileManager draws for the
 * level's first tile.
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
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoPdfLoaderTest {

    /**
     * A one-page GeoPDF of 200 x 100 points: its viewport's geo measure ties the page corners to
     * 40..41N 4..2W in WGS 84 (EPSG 4326); the page shows one image of 2 x 1 pixels, red and blue.
     */
    static byte[] geoPdf() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // The cm matrix scales the image's unit square to the whole 200 by 100 page, so each of
        // the two image pixels covers a 100 by 100 half.
        String content = "q 200 0 0 100 0 0 cm /Im0 Do Q";
        // GPTS holds latitude, longitude pairs matched in order with the LPTS fractions of the
        // viewport box, which count up from the bottom-left in PDF space; fraction 0,1 is
        // therefore the top-left corner, tied to 41N 4W.
        pdf.write(("%PDF-1.7\n"
                + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R"
                + " /Resources << /XObject << /Im0 5 0 R >> >>"
                + " /VP [<< /Type /Viewport /BBox [0.0 0.0 200.0 100.0] /Measure << /Type /Measure /Subtype /GEO"
                + " /GCS << /Type /GEOGCS /EPSG 4326 >> /GPTS [40.0 -4.0 41.0 -4.0 41.0 -2.0 40.0 -2.0]"
                + " /LPTS [0.0 0.0 0.0 1.0 1.0 1.0 1.0 0.0] >> >>] >> endobj\n"
                + "4 0 obj << /Length " + content.length() + " >> stream\n" + content + "\nendstream endobj\n"
                + "5 0 obj << /Type /XObject /Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceRGB"
                + " /BitsPerComponent 8 /Length 6 >> stream\n").getBytes(StandardCharsets.US_ASCII));
        // Six bytes, three per pixel, match the declared length of 6 and the 2 by 1 size.
        pdf.write(new byte[]{(byte) 255, 0, 0, 0, 0, (byte) 255});
        pdf.write("\nendstream endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        return pdf.toByteArray();
    }

    @Test
    public void geoPdfLoadsWithTheGeoreferenceOfItsViewportAndShowsItsImage() throws Exception {
        File file = new File(Aplicacion.instance.getFilesDir(), "sheet.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(geoPdf());
        }

        MapSource map = MapSourceLoader.detectAndLoad(file, false);
        assertEquals(MapSource.MapType.GEOPDF, map.getMapType());
        assertEquals("sheet", map.getCode());
        assertEquals(200, map.tiles[0].tileWidth);
        assertEquals(100, map.tiles[0].tileHeight);

        // the middle of the page is 40.5N 3W, its top-left corner 41N 4W
        int[] px = new int[2];
        // Worked through: x = (-3 - -4) / 2 * 200 = 100 and y = (41 - 40.5) / 1 * 100 = 50, with y
        // counted down from the north edge.
        map.tiles[0].getProjection().latLonToPixel(40.5, -3.0, px);
        assertEquals(100, px[0], 1);
        assertEquals(50, px[1], 1);
        map.tiles[0].getProjection().latLonToPixel(41.0, -4.0, px);
        assertEquals(0, px[0], 1);
        assertEquals(0, px[1], 1);

        // the page's image, drawn at the level's size: red on its left half, blue on its right
        TileManager tiles = TileManagerFactory.create(map, false, false);
        // The 512-pixel tile is wider than the 200-point page, so x 300 lies past the page's right
        // edge and stays transparent.
        Bitmap tile = tiles.getBitmap(new Tile(0, 0, map.tiles[0].tileId, 512), 0);
        assertEquals(Color.RED, tile.getPixel(50, 50));
        assertEquals(Color.BLUE, tile.getPixel(150, 50));
        assertEquals(Color.TRANSPARENT, tile.getPixel(300, 50));
    }
}
