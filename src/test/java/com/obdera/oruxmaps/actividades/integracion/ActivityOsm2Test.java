/*
 * Checks the OpenStreetMap trace upload screen against a MockWebServer, with
 * GpxUploader.osmUploadUrl redirected to it. A stored token, the track id, a description and typed
 * tags feed one POST. The test checks its Authorization header and query parameters, then unpacks
 * the gzipped GPX from the multipart file part. The server's reply is a bare trace id, after which
 * the screen must show a dialog.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.GpxUploader;
import unnamed.Track;

/** The OpenStreetMap trace upload screen, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityOsm2Test {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        GpxUploader.osmUploadUrl = server.url("/api/0.6/gpx/create").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void uploadsTheTrackAsGzippedGpxAndOffersTheTrace() throws Exception {
        // The stored token already includes its "Bearer " prefix, and it must arrive unchanged in
        // the Authorization header.
        TokenStore.saveToken(Aplicacion.instance, "OSM_STATS_PREFERENCES", "Bearer tok1", null, 0, "ana");
        Track track = Uploads.savedTrack("Ride to the hills");
        // The reply body is only the trace id.
        server.enqueue(new MockResponse().setBody("4711"));

        ActivityOsm2 screen = Robolectric.buildActivity(ActivityOsm2.class,
                new Intent().putExtra("track_id", track.dbId).putExtra("descr", "hills")).setup().get();
        Uploads.await(() -> screen.track != null && screen.progressDialog == null); // loaded, then handed to the screen
        ((EditText) screen.findViewById(R.id.Et_tags)).setText("bike");
        screen.findViewById(R.id.Bt_uploadGPX).performClick();

        Uploads.await(() -> server.getRequestCount() > 0);
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("Bearer tok1", request.getHeader("Authorization"));
        assertEquals("hills", request.getRequestUrl().queryParameter("description"));
        assertEquals("bike", request.getRequestUrl().queryParameter("tags"));
        byte[] body = request.getBody().readByteArray();
        // ISO-8859-1 maps each byte to one char, so string indexes in head equal byte offsets in
        // body. This assumes the body is at least 200 bytes long.
        String head = new String(body, 0, 200, "ISO-8859-1");
        assertTrue(head, head.contains("name=\"file\"; filename=\"") && head.contains(".gz\""));
        // The part headers end at the first blank line (CRLF CRLF), and the gzip data starts 4
        // bytes after it.
        int from = head.indexOf("\r\n\r\n") + 4;
        String gpx = new String(new GZIPInputStream(new ByteArrayInputStream(body, from, body.length - from)).readAllBytes(), "UTF-8");
        // The unpacked GPX must contain track points and a coordinate of the saved track.
        assertTrue(gpx, gpx.contains("<trkpt") && gpx.contains("40.41"));

        // the server's trace id opens the choice to edit the trace on the web
        Uploads.await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

}
