/*
 * Checks that NmeaChecksum.isValid accepts one sentence whose trailing hex checksum matches. It
 * must reject a copy with one character changed, and a sentence with no checksum at all.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NmeaChecksumTest {

    @Test
    public void acceptsTheSentenceItsChecksumMatches() {
        assertTrue(NmeaChecksum.isValid("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A"));
    }

    @Test
    public void rejectsAChangedSentenceOrAMissingChecksum() {
        // Changing W to E alters the XOR of the characters between $ and *, so 6A no longer
        // matches.
        assertFalse(NmeaChecksum.isValid("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,E*6A"));
        assertFalse(NmeaChecksum.isValid("$GPRMC,123519,A,4807.038,N"));
    }
}
