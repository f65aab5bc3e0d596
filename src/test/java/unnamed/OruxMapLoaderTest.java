/*
 * Builds OruxMaps maps on disk from one calibration XML that both tests share. The first test
 * makes a single-layer map with its tiles in an SQLite image database. It checks the detected
 * type, code and layer, and that the calibration maps the corners and the middle to the expected
 * pixels with Mercator spacing. Stored tiles must come back by colour, and missing ones must be
 * null. The second test makes a layered map whose top folder holds a layers calibration and one
 * level folder, and checks that a folder without a calibration file adds no level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OruxMapLoaderTest {

    /** The tiles x 1..2, y 1..2 of zoom 2 (lon -90..90, lat -66.51..66.51) as one calibrated layer. */
    public static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<OruxTracker versionCode=\"2.1\">\n"
            + "<MapCalibration layers=\"false\" layerLevel=\"2\">\n"
            + "<MapName><![CDATA[World]]></MapName>\n"
            + "<MapChunks xMax=\"2\" yMax=\"2\" datum=\"WGS84\" projection=\"Mercator\" img_height=\"256\" img_width=\"256\" file_name=\"World\" />\n"
            + "<MapDimensions height=\"512\" width=\"512\" />\n"
            + "<MapBounds minLat=\"-66.51326\" maxLat=\"66.51326\" minLon=\"-90.0\" maxLon=\"90.0\" />\n"
            + "<CalibrationPoints>\n"
            + "<CalibrationPoint corner=\"TL\" lon=\"-90.0\" lat=\"66.51326\" />\n"
            + "<CalibrationPoint corner=\"BR\" lon=\"90.0\" lat=\"-66.51326\" />\n"
            + "<CalibrationPoint corner=\"TR\" lon=\"90.0\" lat=\"66.51326\" />\n"
            + "<CalibrationPoint corner=\"BL\" lon=\"-90.0\" lat=\"-66.51326\" />\n"
            + "</CalibrationPoints>\n"
            + "</MapCalibration>\n"
            + "</OruxTracker>\n";

    @Test
    public void ownSqliteMapWithCalibrationXmlLoadsAndGivesTiles() throws Exception {
        File folder = new File(Aplicacion.instance.getFilesDir(), "World");
        folder.mkdirs();
        try (FileWriter w = new FileWriter(new File(folder, "World.otrk2.xml"))) {
            w.write(XML);
        }
        ImageDatabase images = new ImageDatabase(folder.getAbsolutePath() + File.separator + "OruxMapsImages.db");
        // Image coordinates count chunks within the layer from 0; Tile(0, 0, 2) below reads back
        // this red image.
        images.putImage(0, 0, 2, MbtilesLoaderTest.png(Color.RED));
        images.putImage(1, 1, 2, MbtilesLoaderTest.png(Color.BLUE));
        images.close();

        MapSource map = MapSourceLoader.detectAndLoad(folder, false);
        assertEquals(MapSource.MapType.OTRK, map.getMapType());
        // The code equals the folder and file name, World.
        assertEquals("World", map.getCode());
        assertEquals(1, map.tiles.length);
        assertEquals(2, map.tiles[0].tileId);

        // calibration: the corners and the Mercator middle of the layer
        int[] px = new int[2];
        MapGeometry projection = map.tiles[0].getProjection();
        projection.latLonToPixel(66.51326, -90.0, px);
        assertEquals(0, px[0], 1);
        assertEquals(0, px[1], 1);
        // The equator at longitude 0 lands in the middle, at 256.
        projection.latLonToPixel(0.0, 0.0, px);
        assertEquals(256, px[0], 1);
        assertEquals(256, px[1], 1);
        // Mercator, not linear in latitude: 40N lies 124 px above the equator (102 px if linear)
        projection.latLonToPixel(40.0, 45.0, px);
        assertEquals(384, px[0], 1);
        assertEquals(132, px[1], 1);

        TileManager tiles = TileManagerFactory.create(map, false, false);
        assertEquals(Color.RED, tiles.getBitmap(new Tile(0, 0, 2, 256), 0).getPixel(5, 5));
        assertEquals(Color.BLUE, tiles.getBitmap(new Tile(1, 1, 2, 256), 0).getPixel(5, 5));
        // Chunk x 1, y 0 has no stored image, so the result is null.
        assertNull(tiles.getBitmap(new Tile(1, 0, 2, 256), 0));
    }

    /** A map made of layers keeps each level in its own folder; a folder with no calibration file in it is no level. */
    @Test
    public void layeredMapLoadsItsLevelsBesideAFolderWithoutCalibration() throws Exception {
        File folder = new File(Aplicacion.instance.getFilesDir(), "Layered");
        File level = new File(folder, "World");
        level.mkdirs();
        // A sibling folder with no calibration file in it.
        new File(folder, "backup").mkdirs();
        try (FileWriter w = new FileWriter(new File(level, "World.otrk2.xml"))) {
            w.write(XML);
        }
        try (FileWriter w = new FileWriter(new File(folder, "Layered.otrk2.xml"))) {
            // The top-level calibration is marked as layered, at level 0.
            w.write(XML.replace("layers=\"false\" layerLevel=\"2\"", "layers=\"true\" layerLevel=\"0\""));
        }

        MapSource map = MapSourceLoader.detectAndLoad(folder, false);
        // Only the World level loads, with its layer level 2; the backup folder adds nothing.
        assertEquals(1, map.tiles.length);
        assertEquals(2, map.tiles[0].tileId);
    }
}
