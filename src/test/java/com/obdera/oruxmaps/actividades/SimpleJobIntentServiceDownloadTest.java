/*
 * Follows a theme link from the map selector to the saved file. A local HTTP server answers every
 * path with the same small XML body and records the paths requested. The test first checks that
 * opening the screen on the link queued a job for the download service. It then runs that
 * service's work directly, as the system would. Finally it compares the file written into the
 * styles folder with the body served.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimpleJobIntentServiceDownloadTest {

    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void aThemeLinkOpenedInTheMapSelectorIsDownloadedIntoTheThemesFolder() throws Exception {
        // Polls up to 300 times at 100 ms, about 30 seconds, running the main looper each time,
        // because the application finishes starting on a worker thread.
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Aplicacion app = Aplicacion.instance;
        byte[] body = "<rendertheme/>".getBytes(StandardCharsets.UTF_8);
        List<String> asked = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back from getAddress when the
        // link is built, so no fixed port has to be free.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // The exact length is sent in advance, so the response carries the 14 bytes of the
            // body with no chunking.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/themes/hike.xml";

        Robolectric.buildActivity(ActivityMapSelector2.class,
                new Intent(app, ActivityMapSelector2.class).setData(Uri.parse(url))).setup();
        // the screen queues the download as a job of the download service
        boolean queued = false;
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
            queued |= job.getService().getClassName().equals(SimpleJobIntentServiceDownload.class.getName());
        assertTrue(queued);

        // the system runs the job's work
        Robolectric.setupService(SimpleJobIntentServiceDownload.class).onHandleWork(new Intent().putExtra("url", url));
        // The assertions follow the call straight away, so the request must have been served and
        // the file written by the time onHandleWork returns.
        assertEquals(List.of("/themes/hike.xml"), asked);
        // The saved file takes the link's final name, hike.xml, and must hold the served bytes
        // unchanged.
        assertArrayEquals(body, Files.readAllBytes(new File(app.settings.stylesDir, "hike.xml").toPath()));
    }
}
