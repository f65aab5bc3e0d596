/*
 * Opens the trip computer with only its sky page enabled. It then feeds NMEA sentences through
 * Robolectric's LocationManager shadow and checks what the page shows. GSA and GSV set the fix
 * type, the HDOP, the satellite list and the sky drawing, and a click on the SNR header sorts that
 * list. GGA and RMC set the altitude, whose detail dialog is read back through texts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityTripComputerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** The trip computer's sky page lists and draws the satellites of the GPS's NMEA GSV sentences. */
@RunWith(RobolectricTestRunner.class)
public class SkyViewFragmentTest {

    /**
     * Builds a sentence with its checksum: the XOR of every character of the body, as two
     * uppercase hex digits; for the body "A", the checksum is 0x41, giving "$A*41".
     */
    static String nmea(String body) {
        int sum = 0;
        for (char ch : body.toCharArray()) sum ^= ch;
        return String.format("$%s*%02X", body, sum);
    }

    @Test
    public void skyPageShowsTheSatellitesInView() throws Exception {
        Aplicacion app = Aplicacion.instance;
        // Location permissions must be granted before the page can receive NMEA.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Waits up to about 10 s for the application to finish starting.
        for (int i = 0; i < 400 && !app.isStarted(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // the trip computer with only its sky page
        ProfileUtils.getDefaultPrefs().edit().putString(TabItem.PREF_KEY, "6,true;0,false;1,false;2,false;3,false;4,false;5,false;7,false;8,false;9,false").commit();
        ActivityTripComputerView screen = Robolectric.buildActivity(ActivityTripComputerView.class).setup().visible().get();
        SkyViewFragment page = null;
        // Polls up to 200 rounds for the sky page to be created and resumed.
        for (int i = 0; i < 200 && page == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : screen.getSupportFragmentManager().getFragments())
                if (f instanceof SkyViewFragment && f.isResumed()) page = (SkyViewFragment) f;
            Thread.sleep(25);
        }

        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // GSA: 3D fix with satellites 05 and 24 in use, PDOP 2.1, HDOP 1.2, VDOP 1.7.
        gps.simulateNmeaMessage(nmea("GPGSA,A,3,05,24,,,,,,,,,,,2.1,1.2,1.7"), System.currentTimeMillis());
        // GSV: one message of one, three satellites, each as PRN, elevation, azimuth and SNR: 05
        // (45°, 90°, 40), 12 (30°, 180°, 35), 24 (60°, 270°, 42).
        gps.simulateNmeaMessage(nmea("GPGSV,1,1,03,05,45,090,40,12,30,180,35,24,60,270,42"), System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();

        // Two satellites in use, from the GSA, out of three in view, from the GSV.
        assertTrue(page.typeLabel.getText().toString().endsWith("3D (2/3)"));
        assertEquals("hdop: 1.2", page.hdopLabel.getText().toString());
        assertEquals(3, page.recyclerView.getAdapter().getItemCount());
        assertEquals(3, page.compassView.skyObjects.size());
        // the user sorts by signal with its column header: strongest first
        page.getView().findViewById(com.obdera.oruxmapsIGN.R.id.s_snr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Satellite 24 has the highest SNR, 42, so it comes first.
        assertEquals(24, page.satellites.get(0).id);

        // a fix 545.4 m above the GPS's geoid: heights in the altitude unit, here metres
        gps.simulateNmeaMessage(nmea("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,"), System.currentTimeMillis());
        gps.simulateNmeaMessage(nmea("GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W"), System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        String alt = page.altLabel.getText().toString();
        // Only the hundreds digit is checked, so the shown value may differ from 545.4 by a few
        // metres.
        assertTrue(alt, alt.matches(".*: 5[0-9]{2} m"));
        page.altLabel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String info = texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The dialog shows the GGA altitude rounded to 545 m and the geoid separation rounded to
        // 47 m.
        assertTrue(info, info.contains("545 m") && info.contains("47 m"));
    }

    /**
     * Collects the text of every TextView under v, depth first and one per line; a TextView's own
     * children are not visited.
     */
    static String texts(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
            b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
