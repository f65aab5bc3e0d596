/*
 * Checks the wind and depth sentence parsers: unit conversion, rounding of the angle,
 * side-relative angles and dropping of invalid readings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NmeaParserTest {

    @Test
    public void trueWindInKmhComesBackInKnots() {
        SpeedAndCourse wind = NmeaParser.parseMwv("$WIMWV,214.8,T,36.0,K,A*1A");
        assertTrue(wind instanceof RoutePointKey);
        // 214.8 degrees is held as the whole number 215. A speed in km/h (K) becomes knots by
        // dividing by 1.852.
        assertEquals(215, wind.course);
        assertEquals(36.0 / 1.852, wind.speed, 1e-9);
    }

    @Test
    public void apparentWindFromTheLeftIsMeasuredClockwise() {
        SpeedAndCourse wind = NmeaParser.parseVwr("$IIVWR,045.0,L,12.6,N,6.5,M,23.3,K*52");
        assertTrue(wind instanceof IntervalValue);
        // An angle of 45 degrees from the left (L) becomes 360 - 45 = 315 clockwise. The knots
        // field, 12.6, is taken as given.
        assertEquals(315, wind.course);
        assertEquals(12.6, wind.speed, 1e-9);
    }

    @Test
    public void invalidWindReadingIsDropped() {
        // Status V marks the reading invalid, so null comes back.
        assertNull(NmeaParser.parseMwv("$WIMWV,214.8,R,36.0,N,V*00"));
    }

    @Test
    public void depthInTheAskedUnit() {
        // With unit code 1 the result is the metres field, 3.9.
        assertEquals(3.9f, NmeaParser.parseDbt("$SDDBT,12.8,f,3.9,M,2.1,F*00", (short) 1), 1e-6f);
    }
}
