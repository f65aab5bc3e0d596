/*
 * Drives the online track catalogue against a local HTTP server. setUp starts the server, points
 * both API base addresses at it and sets a signed-in session. The server logs each request as its
 * decoded body and query plus its headers. It answers requests mentioning download_track with a
 * zipped KML track, or with an HTML page when brokenDownload is set, and any other request with a
 * one-track list. openLinkAndDownload opens the screen on a route link, waits for the listed track
 * and picks download from the row's menu. The two tests then check a successful import and a
 * rejected one.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.OruxMapsApi;
import unnamed.RideSummary;
import unnamed.Track;
import unnamed.TrackDbOps;

/** The online track catalogue: a ?route= link lists the route from the server; choosing it downloads and imports it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDownloadTracksTest {
    /**
     * The catalogue answer: error 0 and a single track with id 77, the route the link asks for.
     */
    static final String LIST = "{\"error\":0,\"tracks\":[{\"id\":77,\"name\":\"Ridge loop\",\"user\":\"ana\",\"difficulty\":1,"
            + "\"type\":1,\"city\":\"Avila\",\"created\":1700000000,\"dis_total\":5200,\"time_total\":5400,\"wp\":2}]}";
    /**
     * One LineString with three longitude, latitude, altitude triples, so an imported track has 3
     * points.
     */
    static final String KML = "<?xml version='1.0' encoding='UTF-8'?><kml xmlns='http://www.opengis.net/kml/2.2'><Document>"
            + "<Placemark><name>Ridge loop</name><LineString><coordinates>-4.70,40.65,1100 -4.69,40.66,1150 -4.68,40.65,1120"
            + "</coordinates></LineString></Placemark></Document></kml>";

    HttpServer server;
    final List<String> requests = new ArrayList<>();
    /**
     * Set before the screen opens to make the download answer an HTML page instead of a track.
     */
    boolean brokenDownload;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Body and raw query are joined and decoded together, so a check such as
            // contains("77") works whether a parameter came in the form body or in the address.
            String req = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8")
                    + "?" + ex.getRequestURI().getRawQuery(), "UTF-8");
            for (String h : ex.getRequestHeaders().keySet()) req += "|" + h + "=" + ex.getRequestHeaders().getFirst(h);
            // The handler runs on the server's thread, so each addition to the list is made under
            // its lock.
            synchronized (requests) { requests.add(req); }
            // The answer is chosen by content alone: any request mentioning download_track gets
            // the download answer, and every other request gets the list.
            byte[] body = req.contains("download_track") ? (brokenDownload ? "<html>busy</html>".getBytes("UTF-8") : kmz())
                    : LIST.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Both the current and the migrated base address point at the local server, so requests
        // reach it whichever address the client uses.
        OruxMapsApi.SERVER_URL = OruxMapsApi.MIGRATED_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/v4/";
        Aplicacion.instance.session = new RideSummary(0, "ana@example.org", "pw", "Ana", null, new Date(), 60, 0, 0, false, 0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static byte[] kmz() {
        // A KMZ is a zip archive holding the KML as doc.kml. finish writes the archive's closing
        // directory before the bytes are taken, since the streams close only after toByteArray.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("doc.kml"));
            z.write(KML.getBytes("UTF-8"));
            z.closeEntry();
            z.finish();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 2400 rounds of 25 ms, about a minute, running the main looper each round; the
        // final assertion fails the test if the condition never held.
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    ActivityDownloadTracks openLinkAndDownload() throws Exception {
        waitFor(Aplicacion.instance::isStarted);   // screens opened before the start completes close at once
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracks.example.org/share?route=77"));
        link.setClass(Aplicacion.instance, ActivityDownloadTracks.class);
        ActivityDownloadTracks screen = Robolectric.buildActivity(ActivityDownloadTracks.class, link).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The first request must be the catalogue search and must carry the route id from the
        // link; the request text serves as the failure message.
        assertTrue(requests.get(0), requests.get(0).contains("search_track") && requests.get(0).contains("77"));

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ridge loop", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        row.performClick();
        ListView choice = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Items are picked by position, so this relies on download being the second entry in the
        // row's dialog.
        choice.performItemClick(choice.getAdapter().getView(1, null, choice), 1, 1);    // download
        return screen;
    }

    @Test
    public void routeLinkListsTheRouteAndDownloadsIt() throws Exception {
        ActivityDownloadTracks screen = openLinkAndDownload();
        // imported turns true once the second request has fetched the archive and the track has
        // been stored.
        waitFor(() -> screen.tracks.get(0).imported);
        assertTrue(requests.toString(), requests.size() > 1 && requests.get(1).contains("download_track"));
        // localId finds the stored track; the server id 77 and the three KML points must survive
        // the import.
        Track saved = TrackDbOps.loadTrack(screen.tracks.get(0).localId, true, false, false);
        assertEquals(77L, saved.serverId);
        assertEquals(3, saved.size());
    }

    @Test
    public void aDownloadThatIsNoTrackIsReportedAndNothingImported() throws Exception {
        brokenDownload = true;
        ActivityDownloadTracks screen = openLinkAndDownload();
        String failed = Aplicacion.instance.getString(R.string.msg_trck_ko);
        // Toasts are matched by comparing the text of their TextView view with the failure
        // message.
        waitFor(() -> shadowOf(Aplicacion.instance).getShownToasts().stream()
                .anyMatch(t -> t.getView() instanceof TextView && failed.contentEquals(((TextView) t.getView()).getText())));
        assertFalse(screen.tracks.get(0).imported);
        // A localId of -1 shows that no track was stored.
        assertEquals(-1, screen.tracks.get(0).localId);
    }
}
