package com.obdera.oruxmaps.actividades;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import unnamed.DebugLog;
import unnamed.NmeaReceiver;
import unnamed.ProfileUtils;
import unnamed.SettingsLoader;

/** AIS from the map over Bluetooth; in a process of its own, as the AIS service and NMEA receiver keep their Application. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMap2AisBtTest {

    @Test
    public void aisOverBluetoothReadsTheAisReceiverPairedInTheSettings() throws Exception {
        Aplicacion app = Aplicacion.instance;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter.getDefaultAdapter().enable();
        // AIS on, read over Bluetooth from the AIS receiver paired in the settings (no external GPS is paired)
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(app.settings.profileName);
        prefs.edit().putBoolean("ais_on", true).putString("nmea_source", "BT").putString("externalAis", "00:11:22:33:44:55").commit();
        new SettingsLoader().loadSensorSettings(prefs);

        ActivityMap2 screen = ActivityMap2Test.open();
        screen.onAction(R.id.nav_ais, null);
        NmeaReceiver receiver = NmeaReceiver.getInstance();
        Uploads.await(() -> receiver.btThread != null && receiver.btThread.getState() == 9993);
        shadowOf(receiver.btThread.socket).getInputStreamFeeder().write("!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C\r\n".getBytes(StandardCharsets.US_ASCII));
        Uploads.await(() -> DebugLog.getInstance().vessels.containsKey(477553000));
        screen.onAction(R.id.nav_ais, null);
    }
}
