/*
 * Drives backup and restore of the track database through the integration settings screen, against
 * a local Drive server, with the account sign-in and token classes shadowed. Each test replaces
 * the track database file with known text. Afterwards tearDown writes the app's own file back, or
 * deletes the test file, so that file is shared state between setUp, the test and tearDown. The
 * backup test clicks the back-up preference and checks the folders made, the request headers and
 * the uploaded bytes. The restore test lists three dated copies and checks that only the newest
 * one is downloaded, with the previous file kept beside it under an _old suffix.
 */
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
import com.obdera.oruxmaps.drive.DriveServer;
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
import java.util.Locale;
import java.util.concurrent.Executors;

import okhttp3.mockwebserver.RecordedRequest;
import unnamed.AlertBuilder;
import unnamed.AppConstants;
import unnamed.ProfileUtils;

/** Google Drive backup and restore of the track database, started from the integration settings, on a local Drive server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GoogleAccountHost.SignIn.class, GoogleAccountHost.Token.class})
public class DriveWorkerTest {
    // Records the requests it receives in got, which the backup test reads by index in arrival
    // order.
    private final DriveServer drive = new DriveServer();
    // The app's own track database bytes, written back after the test; null when no such file
    // existed.
    private byte[] appDb;

    @Before
    public void setUp() throws Exception {
        drive.start();
        GoogleAccountHost.signIn("ana@example.com");
        Uploads.started();
        SyncWork.install(Executors.newSingleThreadExecutor());
        // Turns on Drive backup for the same account signed in above, committed before any work
        // reads it.
        ProfileUtils.getDefaultEditor().putBoolean("is_drv_log", true).putString("drv_acc", "ana@example.com").commit();
        // the track database file holds a known text for the test; the app's own file (if any here) comes back after
        appDb = trackDb().exists() ? Files.readAllBytes(trackDb().toPath()) : null;
        trackDb().getParentFile().mkdirs();
        Files.write(trackDb().toPath(), "local database".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() throws Exception {
        GoogleAccountHost.account = null;
        drive.shutdown();
        // Removes the _old copy a restore leaves, before the original file comes back.
        new File(trackDb().getPath() + "_old").delete();
        if (appDb != null) Files.write(trackDb().toPath(), appDb);
        else trackDb().delete();
    }

    private static PreferenceFragmentCompat integrationSettings() {
        // Opens the settings activity straight at the integration screen and idles the looper so
        // the fragment is attached before it is looked up in content2.
        ActivityPreferencesXML2 settings = Robolectric.buildActivity(ActivityPreferencesXML2.class,
                new Intent(ActivityPreferencesXML2.TO_INTEGRATION)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content2);
    }

    static File trackDb() {
        return new File(Aplicacion.instance.getStorageDir() + AppConstants.FILE_SEPARATOR + "oruxmapstracks.db");
    }

    @Test
    public void backUpNowUploadsTheTrackDatabaseIntoTheBackupFolders() throws Exception {
        // The upload is looked up by the database name with the current date appended in
        // yyyy_MM_dd form; the US locale keeps the digits plain ASCII.
        String name = "oruxmapstracks.db" + new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(new Date());

        integrationSettings().findPreference("forz_driv").performClick();
        // The last Drive backup time stored in the current profile marks the upload as finished.
        Uploads.await(() -> ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getLong("ldr_bku", 0) > 0);

        // the backup folder and its tracks folder are made first; the dated copy goes into the tracks folder
        assertTrue(DriveServer.json(drive.got.get(1)).contains("\"name\":\"oruxmaps_bk\""));
        assertTrue(DriveServer.json(drive.got.get(2)).contains("\"name\":\"oruxmaps_tracks_bk\""));
        RecordedRequest upload = drive.uploadOf(name);
        // The upload must carry the signed-in account's access token as a bearer token.
        assertEquals("Bearer " + GoogleAccountHost.tokenOf("ana@example.com"), upload.getHeader("Authorization"));
        assertEquals("application/vnd.sqlite3", upload.getHeader("X-Upload-Content-Type"));
        assertTrue(DriveServer.json(upload), DriveServer.json(upload).contains("\"parents\":[\"folder3\"]"));
        assertEquals("local database", drive.contentOf(upload));
    }

    @Test
    public void restoreBringsBackTheNewestDatabaseCopyAndKeepsTheOldOne() throws Exception {
        drive.backupFolders = "{\"files\":[{\"id\":\"bk1\",\"name\":\"oruxmaps_bk\"}]}";
        // The three copies are listed out of date order, so the date suffix in each name, not its
        // position in the list, has to pick mar as the newest.
        drive.tracksFolderFiles = "{\"files\":[{\"id\":\"jan\",\"name\":\"oruxmapstracks.db2026_01_02\"},"
                + "{\"id\":\"mar\",\"name\":\"oruxmapstracks.db2026_03_04\"},{\"id\":\"feb\",\"name\":\"oruxmapstracks.db2026_02_03\"}]}";
        // The restore click opens a confirmation dialog, and its positive button starts the
        // restore.
        integrationSettings().findPreference("rest_driv").performClick();
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        // Waits until the track database holds the content of copy mar.
        Uploads.await(() -> "database copy mar".equals(read(trackDb())));

        assertEquals("local database", read(new File(trackDb().getPath() + "_old")));
        // Every media download must be for mar; the other two copies are only listed, never
        // fetched.
        for (RecordedRequest r : drive.got) assertTrue(r.getPath(), !r.getPath().contains("alt=media") || r.getPath().startsWith("/download/drive/v3/files/mar?"));
    }

    // Returns null instead of throwing when the file cannot be read, so a wait can poll before the
    // file exists.
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
