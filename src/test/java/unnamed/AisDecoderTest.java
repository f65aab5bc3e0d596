/*
 * Decodes AIS sentences and checks their fields against known decodings: a single-sentence
 * position report, a static report split over two sentences, and a second fragment arriving alone.
 * The decoder keeps fragments between calls, so the tests that join or drop fragments use one
 * instance across both calls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** AIS sentences checked against gpsd's decoder (gpsdecode). */
public class AisDecoderTest {

    @Test
    public void decodesClassAPositionReport() {
        // "1,1" marks a message in one fragment, so it decodes in a single call.
        AisDecoder.AisMessage m = new AisDecoder().decode("!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C");
        assertEquals(1, m.type);
        assertEquals(477553000, m.mmsi);
        assertEquals(47.582833, m.latitude, 1e-6);
        assertEquals(-122.345833, m.longitude, 1e-6);
        assertEquals(0.0, m.speed, 1e-9);
        assertEquals(51.0, m.course, 1e-9);
        assertEquals(181, m.heading);
    }

    @Test
    public void joinsTheFragmentsOfAStaticReport() {
        AisDecoder decoder = new AisDecoder();
        // The first of two fragments returns null; the decoder holds it until fragment 2 with
        // sequence id 1 arrives.
        assertNull(decoder.decode("!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C"));
        // The digit before the checksum is this last fragment's fill-bit count.
        AisDecoder.AisMessage m = decoder.decode("!AIVDM,2,2,1,A,88888888880,2*25");
        assertEquals(5, m.type);
        assertEquals(351759000, m.mmsi);
        assertEquals("EVER DIADEM", m.name);
        // A type 5 static report carries no position.
        assertFalse(m.hasPosition());
    }

    @Test
    public void dropsASecondFragmentWithoutItsFirst() {
        AisDecoder decoder = new AisDecoder();
        // A second fragment with no first before it is dropped, giving null.
        assertNull(decoder.decode("!AIVDM,2,2,1,A,88888888880,2*25"));
        // a whole message after the stray fragment still decodes
        assertTrue(decoder.decode("!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C").hasPosition());
    }
}
