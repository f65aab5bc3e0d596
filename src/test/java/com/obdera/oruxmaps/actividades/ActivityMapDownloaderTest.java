package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;


import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import unnamed.ImageDatabase;
import unnamed.MbtilesLoaderTest;
import unnamed.OruxMapLoaderTest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight") // a phone reports day or night; the app picks its theme from it
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMapDownloaderTest {

    private final MockWebServer server = new MockWebServer();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** A local tile server of red tiles, named in the maps folder as the online map "Local tiles" of zooms 2 and 3. */
    private void serveTiles() throws Exception {
        final byte[] png = MbtilesLoaderTest.png(Color.RED);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getPath());
                // slow enough that the download's threads fetch their tiles side by side
                return new MockResponse().setHeadersDelay(200, TimeUnit.MILLISECONDS).setBody(new Buffer().write(png));
            }
        });
        server.start();
        Aplicacion app = Aplicacion.instance;
        try (FileWriter w = new FileWriter(new File(app.settings.mapsDir, "onlinemapsources.xml"))) {
            w.write("<onlinemapsources><onlinemapsource uid=\"9001\"><name>Local tiles</name>"
                    + "<url><![CDATA[" + server.url("/") + "{$z}/{$x}/{$y}.png]]></url>"
                    + "<minzoom>2</minzoom><maxzoom>3</maxzoom><projection>MERCATORESFERICA</projection>"
                    + "<servers></servers><cacheable>0</cacheable><downloadable>1</downloadable>"
                    + "</onlinemapsource></onlinemapsources>");
        }
        app.logger.onlineMaps.load();
        app.settings.warnNoWifi = false;
    }

    /** Picks the entry of that name in the list dialog on screen. */
    private static void choose(String name) throws InterruptedException {
        ActivityRouteCreationTest.choose(name);
        idle();
    }

    private static void tap(View view, float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ActivityMap2Test.idle(1000);
    }

    @Test
    public void theMapCreatorsRectangleIsDownloadedIntoAMapOfTheMapsFolder() throws Exception {
        ActivityMap2Test.addMap();
        // opened once the app has started, so nothing the start still does changes the map under the taps
        MapsScreens.started();
        ActivityMap2 screen = ActivityMap2Test.open();
        serveTiles();
        screen.onAction(R.id.nav_move_map_direct, new double[]{20, 20});
        // the map creator's panel: two taps on the map, about 2 and 8 degrees south-east of its centre, are the
        // corners of an area (measured in the zoom the map shows, which in the full run is not always the same)
        screen.onAction(R.id.button_mapcreator, null);
        View map = (View) screen.mapController.getView();
        double[] bounds = screen.mapController.getViewBounds();
        float pixelsPerDegree = (float) (map.getWidth() / (bounds[3] - bounds[2]));
        tap(map, map.getWidth() / 2f + 2 * pixelsPerDegree, map.getHeight() / 2f + 2 * pixelsPerDegree);
        tap(map, map.getWidth() / 2f + 8 * pixelsPerDegree, map.getHeight() / 2f + 8 * pixelsPerDegree);
        screen.findViewById(R.id.Bt_add).performClick();
        Intent form = shadowOf(screen).getNextStartedActivity();
        ActivityMapDownloader activity = Robolectric.buildActivity(ActivityMapDownloader.class, form).setup().get();
        idle();
        choose("Local tiles");

        // zoom 3 only
        LinearLayout rows = activity.findViewById(R.id.Rl_botones);
        CheckBox zoom3 = (CheckBox) ((LinearLayout) rows.getChildAt(0)).getChildAt(1);
        assertEquals("03", zoom3.getText().toString());
        assertEquals(Aplicacion.instance.settings.primaryTextColor, zoom3.getCurrentTextColor()); // in the theme's text colour
        zoom3.setChecked(true);
        ((EditText) activity.findViewById(R.id.Et_map_name)).setText("Area");
        ((CheckBox) activity.findViewById(R.id.cb_mbtiles)).setChecked(false);
        activity.findViewById(R.id.Bt_download).performClick();

        for (int i = 0; i < 200 && activity.okCount < activity.totalTiles; i++) idle();
        // the area, a few degrees south-east of 20N 20E, lies in the zoom 3 tile x 4, y 3
        assertEquals(1, activity.okCount);
        assertEquals(Arrays.asList("/3/4/3.png"), requests);
        File folder = new File(Aplicacion.instance.settings.mapsDir, "Area");
        assertTrue(new File(folder, "Area.otrk2.xml").exists());
        ImageDatabase images = new ImageDatabase(new File(folder, "OruxMapsImages.db").getPath());
        assertTrue(images.hasImage(0, 0, 3));
        images.close();
    }

    @Test
    public void aResumedMapOfTheAppsOwnFormatGetsItsMissingTiles() throws Exception {
        // a map of the app's own format in the maps folder: the zoom 2 tiles x 1..2, y 1..2, of which two are stored
        File folder = new File(Aplicacion.instance.settings.mapsDir, "World");
        folder.mkdirs();
        try (FileWriter w = new FileWriter(new File(folder, "World.otrk2.xml"))) {
            w.write(OruxMapLoaderTest.XML);
        }
        ImageDatabase images = new ImageDatabase(new File(folder, "OruxMapsImages.db").getPath());
        images.putImage(0, 0, 2, MbtilesLoaderTest.png(Color.BLUE));
        images.putImage(1, 1, 2, MbtilesLoaderTest.png(Color.BLUE));
        images.close();
        Aplicacion.instance.logger.getOfflineMaps().load(true, true, null);
        ActivityMap2 screen = ActivityMap2Test.open();
        serveTiles();

        screen.onAction(R.id.nav_resume, null);
        ActivityMapDownloader activity = Robolectric.buildActivity(ActivityMapDownloader.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        idle();
        choose("Local tiles");
        choose("World");

        for (int i = 0; i < 200 && activity.okCount < 4; i++) idle();
        assertEquals(4, activity.okCount);
        assertEquals(new HashSet<>(Arrays.asList("/2/2/1.png", "/2/1/2.png")), new HashSet<>(requests));
        assertTrue(images.hasImage(1, 0, 2) && images.hasImage(0, 1, 2));
        images.close();
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
