/*
 * Projects the grid's check point forward to easting and northing, within 0.1 m. It then projects
 * back to latitude and longitude, within a millionth of a degree.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NzgdTransformTest {

    /** The grid's published check point: 34.444066 S 172.739194 E is E 2487100.638, N 6751049.719. */
    @Test
    public void projectsTheCheckPointAndBack() {
        NzgdTransform nzmg = NzgdTransform.getInstance();
        // South latitude is negative. The result array holds easting, then northing.
        double[] en = nzmg.applyForward(-34.444066, 172.739194, new double[2]);
        assertEquals(2487100.638, en[0], 0.1);
        assertEquals(6751049.719, en[1], 0.1);
        // The inverse fills latitude, then longitude.
        double[] ll = nzmg.applyInverse(2487100.638, 6751049.719, new double[2]);
        assertEquals(-34.444066, ll[0], 1e-6);
        assertEquals(172.739194, ll[1], 1e-6);
    }
}
