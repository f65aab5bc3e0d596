/*
 * Tests ActivityTrainingstagebuch against a local MockWebServer whose address is written into
 * SiteClient.tagebuchUrl. setUp stores a user name and password in the profile's preferences. The
 * screen first posts them to /sso and reads a session from the XML reply, then posts the track as
 * a GPX file with that session to /upload/file. The two replies are queued in that order; the test
 * checks both requests and that a dialog is showing at the end.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.ProfileUtils;
import unnamed.SiteClient;
import unnamed.Track;

/** The training-diary upload screen: login for a session, then the GPX with it, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrainingstagebuchTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        SiteClient.tagebuchUrl = server.url("/").toString();
        // commit() writes synchronously, so the screen built later finds both values.
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit()
                .putString("trainingstagebuch_user", "ana").putString("trainingstagebuch_pass", "pw").commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void logsInThenUploadsTheGpxWithTheSession() throws Exception {
        Track track = Uploads.savedTrack("Lunch ride");
        // The session s-77 from this reply must come back in the upload's sso field.
        server.enqueue(new MockResponse().setBody("<result><session>s-77</session></result>"));
        // The upload reply carries the id of the created workout.
        server.enqueue(new MockResponse().setBody("<result><id>901</id></result>"));

        ActivityTrainingstagebuch screen = Robolectric.buildActivity(ActivityTrainingstagebuch.class,
                new Intent().putExtra("track_id", track.dbId)).setup().get();
        // Waits for both requests and for a dialog; checking only the request count could assert
        // before the dialog opens.
        Uploads.await(() -> server.getRequestCount() > 1 && ShadowDialog.getLatestDialog() != null);

        RecordedRequest login = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/sso", login.getPath());
        String form = login.getBody().readUtf8();
        // The login is a form asking for the XML view, which matches the XML replies queued above.
        assertTrue(form, form.contains("user=ana") && form.contains("pass=pw") && form.contains("view=xml"));
        RecordedRequest upload = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/upload/file", upload.getPath());
        String body = upload.getBody().readUtf8();
        assertTrue(body.contains("name=\"sso\"") && body.contains("s-77"));
        // The file part holds the GPX, seen from its <trkpt elements.
        assertTrue(body.contains("name=\"file\"") && body.contains("<trkpt"));
        // the created workout is offered for editing
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
