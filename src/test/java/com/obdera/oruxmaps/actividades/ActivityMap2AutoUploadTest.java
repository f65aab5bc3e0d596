/*
 * Records a short track on the map and stops it from the trip computer, then expects it to be
 * uploaded to OpenStreetMap. A MockWebServer stands in for the upload endpoint, an OSM token is
 * stored and "auto_integration" names the service. The flow runs in this order: start recording,
 * feed GPS fixes, open the trip computer, stop through its menu, keep the track, then confirm with
 * OK on the route screen. Each activity the flow starts is built by hand from the last started
 * intent, and dialogs are awaited because they appear after queued work.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.GpsServiceTest.gps;
import static com.obdera.oruxmaps.actividades.GpsServiceTest.walk;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.PowerManager;
import android.widget.EditText;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.TokenStore;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmaps.workers.SyncWork;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import unnamed.AlertBuilder;
import unnamed.GpxUploader;
import unnamed.ProfileUtils;
import unnamed.SettingsLoader;

/** A recording stopped from the trip computer goes to the service chosen for automatic upload; in a process of its own (recording singletons). */
@RunWith(RobolectricTestRunner.class)
public class ActivityMap2AutoUploadTest {

    @Test
    public void stoppedRecordingIsUploadedToTheChosenService() throws Exception {
        MockWebServer server = new MockWebServer();
        // Only one response is queued, as the flow should send a single upload.
        server.enqueue(new MockResponse().setBody("77"));
        server.start();
        // Sends OSM uploads to the mock server, and the path checked at the end comes from this
        // URL.
        GpxUploader.osmUploadUrl = server.url("/osm/gpx/create").toString();
        Aplicacion app = Aplicacion.instance;
        // Stores the OSM token the uploader uses, under "OSM_STATS_PREFERENCES" for the user
        // "ana".
        TokenStore.saveToken(app, "OSM_STATS_PREFERENCES", "osm-tok", null, 0, "ana");
        SyncWork.install();
        LocationManager lm = gps();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Permissions and the battery exemption are set before recording begins.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // OpenStreetMap chosen in the settings for the automatic upload
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(app.settings.profileName);
        prefs.edit().putString("auto_integration", "OpenStreetMaps").commit();
        // loadTrackSettings copies the committed choice into the running settings.
        new SettingsLoader().loadTrackSettings(prefs);

        ActivityMap2 screen = ActivityMap2Test.open();
        screen.onAction(R.id.nav_start_rec, null);
        // Three fixes reach the recording through the shadowed LocationManager returned by gps().
        walk(lm, 3);
        // button_radar starts the trip computer, whose intent is then taken from the map's started
        // activities.
        screen.onAction(R.id.button_radar, null);
        ActivityTripComputerView trip = Robolectric.buildActivity(ActivityTripComputerView.class, shadowOf(screen).getNextStartedActivity()).setup().visible().get();
        // Menu item 1 asks to stop the recording.
        trip.onOptionsItemSelected(new RoboMenuItem(1));
        Uploads.await(() -> ShadowDialog.getLatestDialog() instanceof AlertBuilder);
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();   // stop the recording
        // a short track: kept
        Uploads.await(() -> app.getString(R.string.keep).equals(((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.getText().toString()));
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        // the kept track's screen opens at the end of the recording ("show_track_d"); its OK saves it
        ActivityRouteCreation end = Robolectric.buildActivity(ActivityRouteCreation.class, shadowOf(trip).getNextStartedActivity()).setup().visible().get();
        EditText name = end.findViewById(R.id.Et_name);
        // The test waits until the name field is filled, so OK saves a named track.
        Uploads.await(() -> name.getText().length() > 0);
        // The OK button is found by its label anywhere in the window.
        ActivityMapSelector3Test.find(end.getWindow().getDecorView(), app.getString(R.string.ok)).performClick();

        // The success toast is formatted with the service name, so its text also shows which
        // service was used.
        Uploads.await(() -> Uploads.toasted(app.getString(R.string.uploaded_track_ok, "OpenStreetMaps")));
        // takeRequest returns the first recorded request, whose path must match the redirected
        // upload URL.
        assertEquals("/osm/gpx/create", server.takeRequest().getRequestUrl().encodedPath());
        server.shutdown();
    }
}
