package com.obdera.oruxmaps.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmaps.drive.GoogleAccountHost;
import com.obdera.oruxmapsIGN.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.AlertBuilder;
import unnamed.AppConstants;
import unnamed.ProfileUtils2;

/** Google Drive backup and restore of the track database, started from the integration settings, on a local Drive server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GoogleAccountHost.SignIn.class, GoogleAccountHost.Token.class})
public class DriveWorkerTest {
    private final MockWebServer server = new MockWebServer();
    private final List<RecordedRequest> got = new CopyOnWriteArrayList<>();
    private byte[] appDb;
    private String backupFolders = "{\"files\":[]}";
    private String tracksFolderListing = "{\"files\":[]}";

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                got.add(request);
                String path = request.getPath();
                if (path.contains("alt=media")) return new MockResponse().setBody("database copy " + request.getRequestUrl().pathSegments().get(4));
                // a resumable upload: the first request carries the file's metadata, the content follows at the session address
                if (path.startsWith("/upload/session")) return new MockResponse().setBody("{\"id\":\"up" + got.size() + "\"}");
                if (path.startsWith("/upload/")) return new MockResponse().addHeader("Location", server.url("/upload/session" + got.size()));
                if ("POST".equals(request.getMethod())) return new MockResponse().setBody("{\"id\":\"folder" + got.size() + "\"}");
                String q = request.getRequestUrl().queryParameter("q");
                if (q != null && q.endsWith("name = 'oruxmaps_bk'")) return new MockResponse().setBody(backupFolders);
                if (q != null && q.startsWith("mimeType") && q.contains("'bk1' in parents")) return new MockResponse().setBody("{\"files\":[{\"id\":\"tr1\",\"name\":\"oruxmaps_tracks_bk\"}]}");
                if ("'tr1' in parents".equals(q)) return new MockResponse().setBody(tracksFolderListing);
                return new MockResponse().setBody("{\"files\":[]}");
            }
        });
        server.start();
        System.setProperty("drive.root_url", server.url("/").toString());
        GoogleAccountHost.signIn("ana@example.com");
        Uploads.started();
        SyncWork.install(Executors.newSingleThreadExecutor());
        ProfileUtils2.getDefaultEditor().putBoolean("is_drv_log", true).putString("drv_acc", "ana@example.com").commit();
        // the track database file holds a known text for the test; the app's own file (if any here) comes back after
        appDb = trackDb().exists() ? Files.readAllBytes(trackDb().toPath()) : null;
        trackDb().getParentFile().mkdirs();
        Files.write(trackDb().toPath(), "local database".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("drive.root_url");
        GoogleAccountHost.account = null;
        server.shutdown();
        new File(trackDb().getPath() + "_old").delete();
        if (appDb != null) Files.write(trackDb().toPath(), appDb);
        else trackDb().delete();
    }

    private static PreferenceFragmentCompat integrationSettings() {
        ActivityPreferencesXML2 settings = Robolectric.buildActivity(ActivityPreferencesXML2.class,
                new Intent(ActivityPreferencesXML2.TO_INTEGRATION)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content2);
    }

    private static File trackDb() {
        return new File(Aplicacion.instance.getStorageDir() + AppConstants.FILE_SEPARATOR + "oruxmapstracks.db");
    }

    /** A request's JSON body (the Drive client sends it gzipped). */
    private static String json(RecordedRequest request) {
        try (GZIPInputStream in = new GZIPInputStream(request.getBody().clone().inputStream())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private RecordedRequest uploadOf(String name) {
        for (RecordedRequest r : got) {
            if (r.getPath().startsWith("/upload/drive/") && json(r).contains("\"name\":\"" + name + "\"")) return r;
        }
        return null;
    }

    @Test
    public void backUpNowUploadsTheTrackDatabaseIntoTheBackupFolders() throws Exception {
        String name = "oruxmapstracks.db" + new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(new Date());

        integrationSettings().findPreference("forz_driv").performClick();
        Uploads.await(() -> ProfileUtils2.getProfilePrefs(Aplicacion.instance.settings.profileName).getLong("ldr_bku", 0) > 0);

        // the backup folder and its tracks folder are made first; the dated copy goes into the tracks folder
        assertTrue(json(got.get(1)).contains("\"name\":\"oruxmaps_bk\""));
        assertTrue(json(got.get(2)).contains("\"name\":\"oruxmaps_tracks_bk\""));
        RecordedRequest upload = uploadOf(name);
        assertEquals("Bearer " + GoogleAccountHost.tokenOf("ana@example.com"), upload.getHeader("Authorization"));
        assertEquals("application/vnd.sqlite3", upload.getHeader("X-Upload-Content-Type"));
        assertTrue(json(upload), json(upload).contains("\"parents\":[\"folder3\"]"));
        assertEquals("local database", got.get(got.indexOf(upload) + 1).getBody().readUtf8());
    }

    @Test
    public void restoreBringsBackTheNewestDatabaseCopyAndKeepsTheOldOne() throws Exception {
        backupFolders = "{\"files\":[{\"id\":\"bk1\",\"name\":\"oruxmaps_bk\"}]}";
        tracksFolderListing = "{\"files\":[{\"id\":\"jan\",\"name\":\"oruxmapstracks.db2026_01_02\"},"
                + "{\"id\":\"mar\",\"name\":\"oruxmapstracks.db2026_03_04\"},{\"id\":\"feb\",\"name\":\"oruxmapstracks.db2026_02_03\"}]}";
        integrationSettings().findPreference("rest_driv").performClick();
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        Uploads.await(() -> "database copy mar".equals(read(trackDb())));

        assertEquals("local database", read(new File(trackDb().getPath() + "_old")));
        for (RecordedRequest r : got) assertTrue(r.getPath(), !r.getPath().contains("alt=media") || r.getPath().startsWith("/download/drive/v3/files/mar?"));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
