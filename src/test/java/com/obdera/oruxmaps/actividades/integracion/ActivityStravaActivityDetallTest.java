/*
 * Tests ActivityStravaActivityDetall, which shows one Strava activity by id and imports its
 * streams as a stored track. setUp points StravaServer at a local MockWebServer, stores a token
 * that is still valid and waits for the app to start. It also writes a one-tile map so the screen
 * has a map to draw on. The main test queues two replies in the order the screen asks for them:
 * the activity detail first, then its streams once the import is confirmed. The other test clears
 * the token and checks that the screen closes without sending a request.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.FileObserver;
import android.os.Looper;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;
import com.teldarix.stravazpot.common.api.StravaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import unnamed.AlertBuilder;
import unnamed.Track;
import unnamed.TrackDbOps;

/** One Strava activity: its summary shown, and its streams imported as a track, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStravaActivityDetallTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        StravaServer.setRootUrl(server.url("/").toString());
        // expiresAt is in seconds: the current time in milliseconds divided by 1000, plus 3600, so
        // the token expires one hour from now.
        TokenStore.saveToken(Aplicacion.instance, "STRAVA_STATS_PREFERENCES", "acc-1", "ref-1",
                System.currentTimeMillis() / 1000 + 3600, "Ana");
        Uploads.started();
        addMap();
    }

    /** The map the screen draws on: a one-tile .mbtiles written into the maps folder, as a user copies one there. */
    private static void addMap() {
        Aplicacion app = Aplicacion.instance;
        File file = new File(app.settings.mapsDir, "green.mbtiles");
        // A blank 256 by 256 bitmap, the usual tile size, compressed to PNG at quality 100,
        // becomes the one tile.
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name text, value text)");
        db.execSQL("CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        // minzoom and maxzoom of 0 match the single tile inserted below at zoom 0, column 0, row
        // 0, the one tile that covers the whole world at that level.
        for (String[] m : new String[][]{{"name", "green"}, {"format", "png"}, {"minzoom", "0"}, {"maxzoom", "0"}, {"bounds", "-180,-85,180,85"}})
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", m);
        db.execSQL("INSERT INTO tiles VALUES (0, 0, 0, ?)", new Object[]{png.toByteArray()});
        db.close();
        // Calls the folder watcher with the event a finished write sends, so the app learns of the
        // new file without waiting for the system.
        app.dataFileWatcher.onEvent(FileObserver.CLOSE_WRITE, file.getName());
        // the maps are reloaded a moment after the folder's last change
        Uploads.await(() -> {
            // Each poll moves the paused main looper's clock 500 ms ahead, so the delayed reload
            // can run; a plain idle() runs only tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !app.logger.getMaps().isEmpty();
        });
    }

    @After
    public void tearDown() throws Exception {
        // StravaServer's root URL is static, so it is reset to keep later tests away from this
        // server.
        StravaServer.setRootUrl(null);
        server.shutdown();
    }

    @Test
    public void showsTheActivityAndImportsItsStreams() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"id\":9,\"name\":\"Morning ride\",\"type\":\"Ride\",\"distance\":2000.0,"
                + "\"start_date\":\"2023-11-14T22:13:20Z\",\"map\":{\"polyline\":\"_p~iF~ps|U_ulLnnqC\","
                + "\"summary_polyline\":\"_p~iF~ps|U_ulLnnqC\"}}"));
        server.enqueue(new MockResponse().setBody("{\"latlng\":{\"data\":[[43.1,-8.1],[43.2,-8.2]]},"
                + "\"time\":{\"data\":[0,30]},\"heartrate\":{\"data\":[120,130]},\"altitude\":{\"data\":[10.0,20.0]}}"));

        ActivityStravaActivityDetall screen = Robolectric.buildActivity(ActivityStravaActivityDetall.class,
                new Intent().putExtra("id", 9L)).setup().get();
        TextView name = screen.findViewById(R.id.tv_name);
        Uploads.await(() -> "Morning ride".equals(name.getText().toString()));
        // The first request is the detail of activity 9, the id passed in the intent.
        assertEquals("/api/v3/activities/9", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals(2, screen.track.getCurrent().size());

        // Clicks menu item 99 on the screen, then confirms the dialog it leaves showing; the toast
        // for import_ok marks the end of the import.
        shadowOf(screen).clickMenuItem(99);
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        Uploads.await(() -> Uploads.toasted(screen.getString(R.string.import_ok)));

        // The second request is the streams call, made only after the confirmation;
        // key_by_type=true makes Strava answer with an object keyed by stream type, the shape of
        // the second queued reply.
        String streams = server.takeRequest(5, TimeUnit.SECONDS).getPath();
        assertTrue(streams, streams.startsWith("/api/v3/activities/9/streams?key_by_type=true&keys="));
        Track saved = null;
        // The imported track is found by a serverId equal to the activity id 9, then loaded again
        // with its points.
        for (Object t : TrackDbOps.loadAllTracks(false, false)) if (((Track) t).serverId == 9) saved = (Track) t;
        saved = TrackDbOps.loadTrack(saved.dbId, true, false, false);
        assertEquals("Morning ride", saved.getName());
        assertEquals(2, saved.getCurrent().size());
        // The start_date in the detail reply is the instant 1_700_000_000 s, and the second time
        // value is 30 s, so the point's time is 1_700_000_000_000 ms plus 30_000 ms.
        assertEquals(1_700_000_000_000L + 30_000L, saved.getCurrent().getPoints().get(1).time);
        // The altitude is the second value of the altitude stream, 20.0, compared within 0.01.
        assertEquals(20f, saved.getCurrent().getPoints().get(1).altitude, 0.01f);
    }

    @Test
    public void withoutAStravaLoginTheScreenCloses() {
        // Null tokens and an expiry of 0 overwrite the login stored in setUp.
        TokenStore.saveToken(Aplicacion.instance, "STRAVA_STATS_PREFERENCES", null, null, 0L, null);
        ActivityStravaActivityDetall screen = Robolectric.buildActivity(ActivityStravaActivityDetall.class,
                new Intent().putExtra("id", 9L)).setup().get();
        assertTrue(screen.isFinishing());
        // A request count of zero shows the screen checks the login before it asks for the
        // activity.
        assertEquals(0, server.getRequestCount());
    }
}
