package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DatumTest {
    private static final double ARC_SECOND = Math.PI / 648000;

    /**
     * WGS84 52.6579 N 1.7179216 E on the Ordnance Survey 1936 datum (7-parameter Helmert, rotations
     * in the coordinate frame sense) is 52.6574917 N 1.7197914 E; toWgs84 is the app's way from a
     * GPS position to the map datum, fromWgs84 the way back.
     */
    @Test
    public void shiftsToTheBritishDatumAndBack() {
        Datum osgb = new Datum("Ordnance Survey Great Britain 1936", "7 PARAM", "Airy 1830",
                446.448, -125.157, 542.06, -0.1502 * ARC_SECOND, -0.247 * ARC_SECOND, -0.8421 * ARC_SECOND, -20.4894e-6);
        double[] local = osgb.toWgs84(52.6579, 1.7179215833, new double[2]);
        assertEquals(52.6574917, local[0], 1e-6);
        assertEquals(1.7197914, local[1], 1e-6);
        double[] back = osgb.fromWgs84(local[0], local[1], new double[2]);
        assertEquals(52.6579, back[0], 1e-6);
        assertEquals(1.7179215833, back[1], 1e-6);
    }
}
