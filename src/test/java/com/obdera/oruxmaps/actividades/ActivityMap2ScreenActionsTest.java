package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.speech.RecognizerIntent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import unnamed.MapCreatorController;
import unnamed.ProfileUtils;

/** Drawer, menu and button ids of the map that open another screen or hand over to another app. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMap2ScreenActionsTest {

    private static ShadowActivity.IntentForResult press(ActivityMap2 screen, int action) throws InterruptedException {
        while (shadowOf(screen).getNextStartedActivityForResult() != null) ;
        assertTrue(screen.onAction(action, null));
        ShadowActivity.IntentForResult next = null;
        for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; ) {
            ActivityMap2Test.idle(200);
            next = shadowOf(screen).getNextStartedActivityForResult();
        }
        return next;
    }

    private static Intent opened(ActivityMap2 screen, int action, Class<?> expected) throws InterruptedException {
        Intent next = press(screen, action).intent;
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void actionsOpenTheirScreens() throws Exception {
        ActivityMap2Test.addMap();
        ActivityMap2 screen = ActivityMap2Test.open();
        Location centre = screen.mapController.getLocation();

        // the lists open around the map centre, and come back with request 8
        for (int action : new int[]{R.id.nav_wpts, R.id.waypoint_view_button}) {
            ShadowActivity.IntentForResult wpts = press(screen, action);
            assertEquals(ActivityWaypoints.class.getName(), wpts.intent.getComponent().getClassName());
            assertEquals(8, wpts.requestCode);
            assertEquals(centre.getLatitude(), wpts.intent.getDoubleExtra("lat", 99), 1e-9);
            assertFalse(wpts.intent.getBooleanExtra("single", true));
        }
        Intent tracks = opened(screen, R.id.nav_track_over, ActivityTracks.class);
        assertEquals(centre.getLongitude(), tracks.getDoubleExtra("lon", 999), 1e-9);

        // the map creator opens no screen but its panel on the map (whose area opens the downloader)
        assertTrue(screen.onAction(R.id.button_mapcreator, null));
        assertTrue(screen.activeTool instanceof MapCreatorController);
        screen.hideMapPanels();

        assertTrue(opened(screen, R.id.button_radar, ActivityTripComputerView.class).getBooleanExtra("full", false));
        Intent offline = press(screen, R.id.button_down_mb).intent;
        assertEquals("com.obdera.oruxmaps.actividades.ActivityMapboxOffline", offline.getComponent().getClassName());
        assertEquals("mapbox://styles/mapbox/satellite-v9", offline.getStringExtra("style"));
        assertTrue(opened(screen, R.id.nav_camino_santiago, ActivityMapsforgeDown.class).getStringExtra("url").startsWith("http"));
        assertTrue(opened(screen, R.id.nav_route_stats, ActivityStats.class).getBooleanExtra("mainRoute", false));
        opened(screen, R.id.nav_mails, ActivityRss.class);
        opened(screen, R.id.nav_perf_conf, ActivityProfiles.class);
        opened(screen, R.id.nav_sort_dash, ActivityDashControlSorted.class);
        assertEquals(6868, press(screen, R.id.nav_waymarked).requestCode);

        // the map settings, at the map file section; save_button opens the GPS section
        for (int action : new int[]{R.id.nav_conf_mapsforge, R.id.nav_twk_map}) {
            Intent prefs = opened(screen, action, ActivityPreferencesXML2.class);
            assertEquals("com.oruxmaps.prefs.PREFS_5", prefs.getAction());
            assertEquals("scr_mps", prefs.getStringExtra("prefScreen"));
        }
        assertEquals("com.oruxmaps.prefs.PREFS_8", opened(screen, R.id.save_button, ActivityPreferencesXML2.class).getAction());

        // Bluetooth on, no sensor set to connect: the heart-rate and power sensors are waited for in the dialog
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowActivity.IntentForResult heart = press(screen, R.id.nav_hrm);
        assertEquals(ActivityBluetoothSmartSearchDialog.class.getName(), heart.intent.getComponent().getClassName());
        assertEquals(R.string.pref_hrm_mac, heart.intent.getIntExtra("device_name", 0));
        assertEquals(13, heart.requestCode);
        assertEquals(84, press(screen, R.id.nav_cycle).requestCode);

        // nobody is signed in: the account screens open at the login, the server search too
        assertEquals(68, press(screen, R.id.nav_user).requestCode);
        opened(screen, R.id.nav_search_oruxx, ActivityLogin.class);
        assertEquals(screen.getString(R.string.no_registrado), Activity3DMapboxTest.toastText());
    }

    /** A BLE sensor's address stored under the settings key, the settings reloaded, the map opened with Bluetooth on and allowed. */
    private static ActivityMap2 mapWithSensorPicked(String key) throws Exception {
        Aplicacion app = Aplicacion.instance;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ProfileUtils.getProfilePrefs(app.settings.profileName).edit().putString(key, "00:11:22:33:44:55").commit();
        app.reloadSession(true);                      // as the settings screen does on leaving
        ActivityMap2 screen = ActivityMap2Test.open();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        while (shadowOf(screen).getNextStartedActivityForResult() != null) ;
        return screen;
    }

    /** A cadence sensor picked in the settings: the sensors menu offers it, and its press connects it without a new search. */
    @Test
    public void aPickedCadenceSensorIsOfferedAndConnected() throws Exception {
        Aplicacion app = Aplicacion.instance;
        ActivityMap2 screen = mapWithSensorPicked("cscLE");
        ActivityMap2Test.pressMenuItem(screen, R.id.nav_csc);
        assertTrue(app.settings.cscActive);
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());
    }

    /** A power meter picked in the settings, the only sensor: the sensors menu still offers it, and its press connects it. */
    @Test
    public void aPickedPowerMeterAloneIsOfferedAndConnected() throws Exception {
        Aplicacion app = Aplicacion.instance;
        ActivityMap2 screen = mapWithSensorPicked("cycleLE");
        ActivityMap2Test.pressMenuItem(screen, R.id.nav_cycle);
        // pressed in the sensors submenu, which the menu shows
        assertTrue(ActivityMap2Test.shownMenu(screen.getWindow().getDecorView()).findItem(R.id.nav_sensors).isVisible());
        assertTrue(app.settings.cyclePowerOn);
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());
    }

    /** Actions the map handled that no menu offered: found in the options menu the map shows and pressed there. */
    @Test
    public void handledActionsArePressedInTheMenuShown() throws Exception {
        ActivityMap2Test.addMap();
        ActivityMap2 screen = ActivityMap2Test.open();
        while (shadowOf(screen).getNextStartedActivity() != null) ;
        ActivityMap2Test.pressMenuItem(screen, R.id.nav_conf_mapsforge);
        Intent prefs = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.oruxmaps.prefs.PREFS_5", prefs.getAction());
        assertEquals("scr_mps", prefs.getStringExtra("prefScreen"));
        ActivityMap2Test.pressMenuItem(screen, R.id.mf_down);
        assertEquals(ActivityMapsforgeDown.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        boolean circle = screen.aplicacion.settings.circleCenter;
        ActivityMap2Test.pressMenuItem(screen, R.id.nav_circ_cur);
        assertEquals(!circle, screen.aplicacion.settings.circleCenter);
    }

    @Test
    public void actionsHandOverToOtherAppsAndServices() throws Exception {
        ActivityMap2Test.addMap();
        ActivityMap2 screen = ActivityMap2Test.open();

        Intent share = press(screen, R.id.nav_share).intent;
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + screen.getPackageName()));

        ShadowActivity.IntentForResult voice = press(screen, R.id.nav_voice);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        assertEquals(8781, voice.requestCode);

        // a screenshot of the map is shared as a picture
        Intent picture = press(screen, R.id.nav_map_redes).intent;
        assertEquals(Intent.ACTION_SEND, picture.getAction());
        assertTrue(picture.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".jpg"));

        // files to load: as routes (request 3) or as overlays (4)
        assertEquals(3, press(screen, R.id.nav_carga_gpx).requestCode);
        assertEquals(4, press(screen, R.id.nav_overlay_load).requestCode);

        // the watch service starts
        screen.onAction(R.id.start_wear, null);
        assertEquals(GpsServiceWear.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
    }
}
