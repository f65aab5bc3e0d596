/*
 * Feeds HeartRateProfile two heart-rate measurements, built with HeartRateLoggerTest's helper, and
 * collects what it posts to a main-looper Handler; the two rates must come out as 200 and 300.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.HeartRateLoggerTest.measurement;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GATT profiles turn a sensor's notification into the reader's message. */
@RunWith(RobolectricTestRunner.class)
public class BleProfilesTest {

    @Test
    public void heartRateProfileReadsEightAndSixteenBitRates() {
        List<Integer> rates = new ArrayList<>();
        Handler h = new Handler(Looper.getMainLooper(), m -> {
            byte[] b = (byte[]) m.obj;
            // A four-byte payload is read as a big-endian int; any other size is recorded as -1,
            // so a wrong message shows in the list.
            rates.add(m.arg1 == 4 ? (b[0] << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff)) : -1);
            return true;
        });
        BleProfiles.HeartRateProfile p = new BleProfiles.HeartRateProfile();
        // Flags 0 gives an 8-bit rate; (byte) 200 is -56 as a signed byte, so 200 comes out only
        // if it is read unsigned.
        p.onCharacteristicChanged(measurement((byte) 0, (byte) 200), h);
        // flags bit 0: the rate is 16-bit little endian (0x012C = 300)
        p.onCharacteristicChanged(measurement((byte) 1, (byte) 0x2C, (byte) 0x01), h);
        // The posted messages reach the handler only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(200, 300), rates);
    }
}
