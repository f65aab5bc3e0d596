/*
 * Drives the Google Fit export screen under Robolectric, where the Fit service is not available.
 * Each test opens the screen with a saved track's database id and a title, waits for the track
 * load, then answers the permission request that the screen starts for a result. A refusal must
 * close the screen. An acceptance lets the upload button run, and even without the service the
 * export ends the screen and saves the chosen activity type in the profile preferences.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.ProfileUtils;
import unnamed.Track;

/** The Google Fit export screen on a host without the Fit service. */
@RunWith(RobolectricTestRunner.class)
public class ActivityGoogleFitTest {

    /**
     * Opens the screen with the track id and title extras. It then waits until the loaded track is
     * assigned and the progress dialog is cleared, because both happen after background work and
     * reading the views any earlier would race with it.
     */
    private static ActivityGoogleFit open(Track track) {
        ActivityGoogleFit screen = Robolectric.buildActivity(ActivityGoogleFit.class,
                new Intent().putExtra("track_id", track.dbId).putExtra("title", "Evening run")).setup().get();
        Uploads.await(() -> screen.track != null && screen.progressDialog == null); // loaded, then handed to the screen
        return screen;
    }

    @Test
    public void asksForTheFitPermissionAndARefusalClosesTheScreen() {
        ActivityGoogleFit screen = open(Uploads.savedTrack("Evening run"));
        assertEquals("GOOGLE FIT", ((TextView) screen.findViewById(R.id.mapa_world_view)).getText().toString());
        assertEquals("Evening run", ((EditText) screen.findViewById(R.id.Et_nombreGPX)).getText().toString());

        // The permission request is the next activity started for a result; its request code is
        // asserted as it stands.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(269, asked.requestCode);
        assertFalse(screen.isFinishing());
        // Until this cancelled result arrives the screen stays open, so the order of the two
        // isFinishing checks matters.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutTheFitServiceTheExportEndsAndKeepsTheActivityType() {
        ActivityGoogleFit screen = open(Uploads.savedTrack("Evening run"));
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // Spinner positions follow the FitActivityType ordinals, and "gf_tippos" stores that
        // ordinal, so picking HIKING here must come back unchanged from the preferences.
        screen.activitySpinner.setSelection(ActivityGoogleFit.FitActivityType.HIKING.ordinal());

        screen.findViewById(R.id.Bt_uploadGPX).performClick();
        // Export runs off the main thread and ends by finishing the screen, so the test polls
        // rather than asserting at once.
        Uploads.await(screen::isFinishing);
        assertEquals(ActivityGoogleFit.FitActivityType.HIKING.ordinal(),
                ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getInt("gf_tippos", -1));
    }
}
