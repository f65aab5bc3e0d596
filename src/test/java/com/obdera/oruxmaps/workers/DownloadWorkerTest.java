/*
 * Runs the download worker against a small HTTP server on a free local port that serves one fixed
 * body per test, and checks where each kind of download ends up. A zipped DEM is unpacked into the
 * DEM folder. A map named by the server's Content-Disposition header stays inside the maps folder.
 * An appended profile is merged into the current profile's preferences. Each test waits for the
 * app to start, then polls the file system or preferences while idling the main looper, and the
 * server is stopped after each test.
 */
package com.obdera.oruxmaps.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.ProfileUtils;

/** Downloads run by WorkManager: fetched from a server, unzipped where their kind goes, shown in a notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {

    /**
     * Set by serve; stays null in a test that never serves, which the stop method checks for.
     */
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    private static Aplicacion started() throws InterruptedException {
        // Polls up to 300 times at 100 ms each, about 30 seconds, idling the main looper each time
        // so the app's start-up work can finish.
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SyncWork.install();
        return Aplicacion.instance;
    }

    private void serve(byte[] body, String disposition) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back from getAddress to
        // build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (disposition != null) exchange.getResponseHeaders().add("Content-Disposition", disposition);
            // The exact length is announced, so the client gets a fixed-length body rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Test
    public void aDemArchiveIsDownloadedAndUnzippedIntoTheDemFolderWithANotification() throws Exception {
        Aplicacion app = started();
        // A short fixed payload stored as one .hgt entry, so the unzipped file can be compared
        // byte for byte.
        byte[] hgt = {0, 100, 0, 101, 0, 102};
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("N40W004.hgt"));
            zip.write(hgt);
        }
        serve(zipped.toByteArray(), null);

        Intent intent = new Intent().putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/dem/M30.zip")
                .putExtra("tipo", DownloadWorker.DownloadType.DEM.code);
        DownloadWorker.startFromIntent(intent);
        File dem = new File(app.settings.demDir);
        // Polls up to 50 times at 100 ms for the unzipped file, idling the looper so queued
        // main-thread work runs.
        for (int i = 0; i < 50 && !new File(dem, "N40W004.hgt").exists(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(hgt, Files.readAllBytes(new File(dem, "N40W004.hgt").toPath()));
        // No leftover .tmp file may remain in the folder once the file is in place.
        for (String name : dem.list()) assertTrue(name, !name.endsWith(".tmp"));

        // the work runs in the foreground: its notification says what it does, and at the end that it is done
        List<Notification> shown = new ArrayList<>();
        // Drains every service start the app recorded; starts without a notification extra are
        // skipped, and each start that carries one must resolve to a declared service.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Notification n = started.getParcelableExtra("KEY_NOTIFICATION");
            if (n == null) continue;
            shown.add(n);
            assertNotNull("its service is declared", app.getPackageManager().resolveService(started, 0));
        }
        // At least two notifications are needed: the first titled as downloading and the last
        // titled as done.
        assertTrue(shown.size() >= 2);
        assertEquals(app.getString(R.string.downloading_data), shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Notification last = shown.get(shown.size() - 1);
        assertEquals(app.getString(R.string.done_op), last.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The big text is the archive's name without .zip, here M30 from /dem/M30.zip, followed by
        // " ->" and the downloaded state's label.
        assertEquals("M30 ->" + DownloadWorker.TaskState.DOWNLOADED.label, last.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
    }

    /** The name the server gives the file is used, kept inside the maps folder even when it points out of it. */
    @Test
    public void theServersFileNameIsKeptInsideTheMapsFolder() throws Exception {
        Aplicacion app = started();
        byte[] body = {1, 2, 3};
        // The suggested name ../escape.map points at the maps folder's parent; the file is
        // expected under its last name part inside the maps folder.
        serve(body, "attachment; filename=\"../escape.map\"");
        DownloadWorker.enqueue("http://127.0.0.1:" + server.getAddress().getPort() + "/get?id=7",
                DownloadWorker.DownloadType.MAPA.code, null, null, false, false);
        File maps = new File(app.settings.mapsDir);
        for (int i = 0; i < 50 && !new File(maps, "escape.map").exists(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(body, Files.readAllBytes(new File(maps, "escape.map").toPath()));
        // The parent folder must not receive a copy.
        assertTrue(!new File(maps.getParentFile(), "escape.map").exists());
    }

    /** A profile added to the current one ("add" in the import dialog) writes its settings into the current profile. */
    @Test
    public void anAppendedProfileIsWrittenIntoTheCurrentProfile() throws Exception {
        Aplicacion app = started();
        // The profile arrives Base64-encoded; its single line sets appended_key as a string whose
        // value should read as yes once merged.
        serve(Base64.encode("appended_key|:|s|-|\"yes\"\n".getBytes(), Base64.DEFAULT), null);
        DownloadWorker.startFromIntent(new Intent().putExtra("append", true).putExtra("name", "profile")
                .putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/p")
                .putExtra("tipo", DownloadWorker.DownloadType.PROFILE.code));
        SharedPreferences current = ProfileUtils.getProfilePrefs(app.settings.profileName);
        for (int i = 0; i < 50 && !current.contains("appended_key"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("yes", current.getString("appended_key", null));
    }
}
