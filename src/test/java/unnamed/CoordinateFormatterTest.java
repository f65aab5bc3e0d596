package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The grid texts shown for a WGS84 position. Reference values: UTM/MGRS from the Krüger series on WGS84; the OS
 * grid reference through the OS 7-parameter transformation and the National Grid projection on Airy 1830;
 * swisstopo's check point for the Swiss grid; UTM-K (EPSG:5179) with 10 m digits for the Korean grid; the Zurich
 * example of Open Location Code.
 */
@RunWith(RobolectricTestRunner.class)
public class CoordinateFormatterTest {

    private static String grid(double lat, double lon, int format) {
        if (Aplicacion.instance.startupLatch != null) Aplicacion.instance.awaitStartupSignal();
        return CoordinateFormatter.formatCoordinates(lat, lon, format, DatumRegistry.wgs84, null)[2];
    }

    private static void near(String text, String prefix, int east, int north, int metres) {
        assertTrue(text, text.startsWith(prefix));
        String[] n = text.substring(prefix.length()).trim().split("[ |]+");
        assertEquals(text, east, Integer.parseInt(n[0]), metres);
        assertEquals(text, north, Integer.parseInt(n[1]), metres);
    }

    @Test
    public void gridTextsOfEachFormat() {
        // Madrid: UTM zone 30, band T; MGRS square VK
        assertEquals("30T 440290 4474257", grid(40.4168, -3.7038, 2));
        assertEquals("30TVK 40290 74257", grid(40.4168, -3.7038, 3));
        // Sydney: south of the equator the northing counts from 10000 km, band H, square LH
        assertEquals("56H 334368 6250948", grid(-33.8688, 151.2093, 2));
        assertEquals("56HLH 34368 50948", grid(-33.8688, 151.2093, 3));
        // Westminster (WGS84) on the British National Grid: TQ 30268 79643
        near(grid(51.500729, -0.124625, 4), "TQ", 30268, 79643, 2);
        // swisstopo: 46 2 38.87 N, 8 43 49.79 E is y 700000 / x 100000 (LV03)
        near(grid(46.04413028, 8.73049722, 5), "", 700000, 100000, 2);
        // Seoul City Hall: UTM-K 953901 / 1952032, so column 9 and row 19
        assertEquals("다사 5390 5203", grid(37.5665, 126.9780, 7));
        // Open Location Code at the standard 10 digits
        assertEquals("8FVC9G8F+6X", grid(47.365590, 8.524997, 8));
    }

    @Test
    public void outsideAGridTheTextStaysEmpty() {
        assertEquals("", grid(40.4168, -3.7038, 5)); // Madrid is off the Swiss grid
        assertEquals("", grid(40.4168, -3.7038, 7)); // and off the Korean grid
    }
}
