/*
 * Configures a world map in spherical Mercator with two zoom levels and 256-pixel tiles. It checks
 * the pixel positions that each level's geometry gives for known points, and a pixel-to-lat/lon
 * round trip.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapSourceFactoryTest {

    @Test
    public void sphericalMercatorLevelsPlaceLatLonOnTheTileGrid() {
        MapSource map = MapSourceFactory.configure(new MapSource(), "world", -1, "", null, 2, 1, "MERCATORESFERICA", 256, false);
        // Two levels come back, and the first has tile id 1.
        assertEquals(2, map.tiles.length);
        assertEquals(1, map.tiles[0].tileId);
        int[] px = new int[2];
        MapGeometry z1 = map.tiles[0].getProjection();
        z1.latLonToPixel(0.0, 0.0, px);
        // At zoom 1 the world is 512 pixels wide, so 0,0 falls at the centre, 256,256.
        assertEquals(256, px[0], 1);
        assertEquals(256, px[1], 1);
        // 85.0511 is the northern limit of spherical Mercator, so together with -180 it maps to
        // the top-left corner.
        z1.latLonToPixel(85.0511, -180.0, px);
        assertEquals(0, px[0], 1);
        assertEquals(0, px[1], 1);
        // 40.4N 3.7W at zoom 2: tile x 1, y 1 (the OSM tile numbers), pixel 501, 386
        MapGeometry z2 = map.tiles[1].getProjection();
        z2.latLonToPixel(40.4, -3.7, px);
        // The world is 1024 pixels wide at zoom 2. The x value is (−3.7 + 180) / 360 × 1024 ≈
        // 501.5. The y value is (1 − ln(tan 40.4° + sec 40.4°) / π) / 2 × 1024 ≈ (1 − 0.2458) / 2
        // × 1024 ≈ 386.
        assertEquals(501, px[0], 1);
        assertEquals(386, px[1], 1);
        double[] ll = new double[2];
        z2.pixelToLatLon(px[0], px[1], ll);
        // The round trip goes through whole pixels, so 0.2 degrees of slack is allowed.
        assertEquals(40.4, ll[0], 0.2);
        assertEquals(-3.7, ll[1], 0.2);
    }
}
