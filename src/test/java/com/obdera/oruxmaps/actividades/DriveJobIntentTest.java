/*
 * Runs the Drive backup job against a local DriveServer with a signed-in account. It writes a
 * known track database file, runs onHandleWork on its own thread and waits for that thread to end.
 * It then checks the upload named with today's date and the success notification. The app's own
 * database file, if present, is saved before the test and written back in finally.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.mockwebserver.RecordedRequest;
import unnamed.AppConstants;

/** The Drive backup job the backup alarm queues, on a local Drive server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GoogleAccountHost.SignIn.class, GoogleAccountHost.Token.class})
public class DriveJobIntentTest {
    // A fresh server per test instance, started in setUp and shut down in tearDown.
    private final DriveServer drive = new DriveServer();

    @Before
    public void setUp() throws Exception {
        drive.start();
        GoogleAccountHost.signIn("ana@example.com");
        Uploads.started();
    }

    @After
    public void tearDown() throws Exception {
        // The account is cleared so that one test's sign-in does not carry into later tests.
        GoogleAccountHost.account = null;
        drive.shutdown();
    }

    @Test
    public void theBackupJobUploadsTheTrackDatabaseAndSaysSo() throws Exception {
        File db = new File(Aplicacion.instance.getStorageDir() + AppConstants.FILE_SEPARATOR + "oruxmapstracks.db");
        // The existing file is read before it is overwritten; null marks that there was none to
        // restore.
        byte[] appDb = db.exists() ? Files.readAllBytes(db.toPath()) : null; // the app's own file, if it is here, comes back after
        try {
            db.getParentFile().mkdirs();
            Files.write(db.toPath(), "local database".getBytes(StandardCharsets.UTF_8));
            DriveJobIntent job = Robolectric.setupService(DriveJobIntent.class);
            // onHandleWork runs on a separate thread, and the test waits through Uploads.await
            // until that thread is no longer alive.
            Thread work = new Thread(() -> job.onHandleWork(new Intent("drive_backup")));
            work.start();
            Uploads.await(() -> !work.isAlive());

            // The expected upload name is the file name followed by today's date formatted as
            // yyyy_MM_dd in Locale.US.
            RecordedRequest upload = drive.uploadOf("oruxmapstracks.db" + new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(new Date()));
            assertEquals("local database", drive.contentOf(upload));
            // The job's notification is looked up by id 999.
            Notification done = shadowOf((NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(999);
            assertTrue(shadowOf(done).getContentText().toString().startsWith(Aplicacion.instance.getString(R.string.working_drive_done_ok)));
        } finally {
            // Writes back the app's own file, or deletes the test file when there was none to
            // begin with.
            if (appDb != null) Files.write(db.toPath(), appDb);
            else db.delete();
        }
    }
}
