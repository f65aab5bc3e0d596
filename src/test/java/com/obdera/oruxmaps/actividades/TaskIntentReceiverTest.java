/*
 * Exercises the broadcast receiver's actions in one pass: recording commands, the ordered
 * map-folder query, heart-rate sensor start and stop, and the mock-location start. Each action
 * goes out as a broadcast to the receiver. Its effect is read from the toast it shows, the
 * settings flags it changes, the recorder's current track, or the activity and service starts it
 * causes. The steps share application and recorder state, so their order matters. Recording must
 * run before a segment or waypoint can be added. Permissions and Bluetooth LE are granted only
 * after the checks that need them to be missing.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.GpsServiceTest.broadcast;
import static com.obdera.oruxmaps.actividades.GpsServiceTest.gps;
import static com.obdera.oruxmaps.actividades.GpsServiceTest.idle;
import static com.obdera.oruxmaps.actividades.GpsServiceTest.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.ProfileUtils;
import unnamed.SettingsLoader;
import unnamed.Track;
import unnamed.TrackLogger;
import unnamed.Waypoint;

/** The broadcast API: each action the receiver declares in the manifest. */
@RunWith(RobolectricTestRunner.class)
public class TaskIntentReceiverTest {

    /**
     * Returns the newest toast's text, or null when no toast has been shown. A toast built with a
     * TextView view keeps its text in that view; any other toast is read through the shadow's
     * recorded text.
     */
    static String toastText() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        if (t.getView() instanceof TextView) return ((TextView) t.getView()).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }

    static String str(int id) {
        return Aplicacion.instance.getString(id);
    }

    /** One method: the receiver drives the app's recording singletons, which keep the Application of their process. */
    @Test
    public void eachDeclaredAction() {
        Aplicacion app = Aplicacion.instance;
        // The location manager returned here is the one walk later feeds fixes into.
        LocationManager lm = gps();
        // With nothing recording yet, both a new segment and a new waypoint are refused, each with
        // its own error toast.
        broadcast(TaskIntentReceiver.ACTION_START_RECORD_NEWSEGMENT);
        assertEquals(str(R.string.no_logging), toastText());
        broadcast(TaskIntentReceiver.ACTION_NEW_WAYPOINT);
        assertEquals(str(R.string.error_creado_wpt), toastText());

        // recording: new track, new segment, waypoint at the last fix, stop, continue
        broadcast(TaskIntentReceiver.ACTION_START_RECORD_NEWTRACK);
        assertTrue(app.settings.recording);
        walk(lm, 3);
        broadcast(TaskIntentReceiver.ACTION_START_RECORD_NEWSEGMENT);
        assertEquals(str(R.string.new_segment_created), toastText());
        walk(lm, 2);
        TrackLogger tl = TrackLogger.getInstance();
        Track track = tl.getCurrentTrack();
        assertEquals(2, track.getSegments().size());
        // the new segment starts at the last point of the one before
        assertEquals(3, track.getCurrent().size());
        broadcast(TaskIntentReceiver.ACTION_NEW_WAYPOINT);
        assertEquals(str(R.string.creado_wpt), toastText());
        Waypoint w = track.getWaypoints().get(track.getWaypoints().size() - 1);
        // The expected latitude is 40.0 + 4 × 0.00027 = 40.00108, the last of the five fixes
        // walked so far, so the waypoint sits at the latest fix.
        assertEquals(40.0 + 4 * 0.00027, w.latitude, 1e-6);
        broadcast(TaskIntentReceiver.ACTION_STOP_RECORD);
        assertFalse(app.settings.recording);
        broadcast(TaskIntentReceiver.ACTION_START_RECORD_CONTINUE);
        assertTrue(app.settings.recording);
        broadcast(TaskIntentReceiver.ACTION_STOP_RECORD);

        // map folders: an ordered broadcast answered in the result extras
        Bundle[] result = new Bundle[1];
        // Passed as the final receiver of the ordered broadcast, it runs after TaskIntentReceiver
        // and so sees the extras that receiver set as the result.
        BroadcastReceiver last = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultExtras(true);
            }
        };
        // setClass aims the broadcast at the receiver directly; the initial result code is OK,
        // with no initial data or extras.
        app.sendOrderedBroadcast(new Intent(TaskIntentReceiver.ACTION_MAP_FOLDER).setClass(app, TaskIntentReceiver.class),
                null, last, null, Activity.RESULT_OK, null, null);
        // Runs the main looper so both receivers have run before the result is read.
        idle();
        assertEquals(app.settings.mapsDir, result[0].getString("mapsfolder"));
        assertEquals(app.settings.demDir, result[0].getString("demsfolder"));
        assertEquals(app.settings.stylesDir, result[0].getString("stylesfolder"));
        // The equality checks would also pass if both sides were empty, so the maps folder must
        // also be non-empty.
        assertTrue(result[0].getString("mapsfolder").length() > 0);

        // sensors: ANT+ is not installed on this device, so it is never ready
        broadcast(TaskIntentReceiver.ACTION_START_ANT_HR_MONITOR);
        assertEquals(str(R.string.err_not_conf), toastText());
        broadcast(TaskIntentReceiver.ACTION_START_BT_HR_MONITOR);
        // Without the Bluetooth scan permission the start is refused with the permission toast.
        // Once the permission is granted, it fails instead on the not-configured toast, because no
        // sensor is chosen yet.
        assertEquals(str(R.string.perm_scan), toastText());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        broadcast(TaskIntentReceiver.ACTION_START_BT_HR_MONITOR);
        assertEquals(str(R.string.err_not_conf), toastText());
        // a heart-rate sensor picked in the settings, on a device with Bluetooth LE
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // commit writes synchronously, so loadSensorSettings reads the new sensor address on the
        // next line.
        ProfileUtils.getProfilePrefs(app.settings.profileName).edit().putString("heartMonitorLE", "00:11:22:33:44:55").commit();
        new SettingsLoader().loadSensorSettings(ProfileUtils.getProfilePrefs(app.settings.profileName));
        broadcast(TaskIntentReceiver.ACTION_START_BT_HR_MONITOR);
        // With a sensor chosen and Bluetooth LE present, the start opens the Bluetooth search
        // dialog for that address and turns the heart logger on; the stop turns it off again.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityBluetoothSmartSearchDialog.class.getName(), opened.getComponent().getClassName());
        assertEquals("00:11:22:33:44:55", opened.getStringExtra("mac"));
        assertTrue(app.settings.heartLoggerActive);
        broadcast(TaskIntentReceiver.ACTION_STOP_BT_HR_MONITOR);
        assertFalse(app.settings.heartLoggerActive);

        // mock locations need the pro edition, which this one is not
        while (shadowOf(app).getNextStartedService() != null) { }
        app.sendBroadcast(new Intent(TaskIntentReceiver.ACTION_START_MOCK).putExtra("mockpath", "/x.gpx").setClass(app, TaskIntentReceiver.class));
        idle();
        // This edition answers the mock start with the "soon" toast, leaves mocking off and starts
        // no service.
        assertEquals(str(R.string.soon), toastText());
        assertFalse(app.settings.mocking);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
