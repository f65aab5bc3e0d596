/*
 * Robolectric test of the map providers screen. It writes a map add-on folder under the app's
 * files directory: metadata, an index page and one online map source on a loopback address. It
 * then opens the screen and waits for the provider group named in the metadata to be listed.
 * Touching the group shows the add-on's row, and clicking that row starts the provider info screen
 * with the add-on's index page as its url. On that screen the first button stores the add-on's
 * folder name and reveals the second; the online maps, read again, must then include the add-on's
 * source.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import unnamed.AppLogger;
import unnamed.MapSource;
import unnamed.ProfileUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
public class ActivityProveedoresMapasTest {

    private static void write(File file, String text) throws IOException {
        // Parent folders are made first; try-with-resources closes the writer, so the text is on
        // disk before the screen reads it.
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    @Test
    public void aProvidersAddOnOpensItsPageWhereItsMapsAreAdded() throws Exception {
        Aplicacion app = MapsScreens.started();
        File addon = new File(app.getFilesDir(), "map_addons/topo");
        // The provider value becomes the group heading, and the name and description appear in the
        // add-on's row once the group is open.
        write(new File(addon, "metadata.xml"), "<metadata><name>Topo 25</name><provider>Local Maps</provider>"
                + "<country>ES</country><description>Topographic maps</description></metadata>");
        write(new File(addon, "index.html"), "<html><body>Topo 25</body></html>");
        // The tile URL points at a loopback address, so no request leaves the machine.
        write(new File(addon, "onlinemapsources.xml"), "<onlinemapsources><onlinemapsource uid=\"9100\"><name>Topo 25 online</name>"
                + "<url><![CDATA[http://127.0.0.1:9/{$z}/{$x}/{$y}.png]]></url><minzoom>1</minzoom><maxzoom>10</maxzoom>"
                + "<projection>MERCATORESFERICA</projection><servers></servers><cacheable>0</cacheable><downloadable>0</downloadable>"
                + "</onlinemapsource></onlinemapsources>");

        ActivityProveedoresMapas screen = Robolectric.buildActivity(ActivityProveedoresMapas.class,
                new Intent(app, ActivityProveedoresMapas.class)).setup().visible().get();
        View group = null;
        for (int i = 0; i < 200 && group == null; i++) { // the add-ons are read on the worker pool
            idle();
            group = ActivityMapSelector3Test.find(screen.linear_listview, "Local Maps");
        }
        assertNotNull("the provider's group is listed", group);
        // a touch on the group's name opens it
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1, 1) with no ACTION_UP; the rows are searched right after, so
        // the group is expected to open on the down event alone.
        group.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        View addonRow = ActivityMapSelector3Test.find(screen.linear_listview, "Topo 25");
        assertNotNull(addonRow);
        assertNotNull(ActivityMapSelector3Test.find(screen.linear_listview, "Topographic maps"));
        while (addonRow.getId() != R.id.linear_scroll && !addonRow.hasOnClickListeners()) addonRow = (View) addonRow.getParent();
        addonRow.performClick();
        Intent page = MapsScreens.next(screen);
        assertEquals("file://" + new File(addon, "index.html").getAbsolutePath(), page.getStringExtra("url"));

        ActivityMapProviderInfo info = Robolectric.buildActivity(ActivityMapProviderInfo.class, page).setup().get();
        // The second button stays hidden until the first has been pressed.
        assertEquals(View.GONE, info.findViewById(R.id.button2).getVisibility());
        info.findViewById(R.id.button1).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.button2).getVisibility());
        // "topo" is the add-on's folder name, stored under "__incorporados" in the default prefs.
        assertEquals("topo", ProfileUtils.getDefaultPrefs().getString("__incorporados", ""));
        // the add-on's online maps are among the app's online maps once they are read again
        app.logger.reload(AppLogger.ONLINE);
        boolean found = false;
        // With |=, found stays true once any source has the add-on's map name.
        for (MapSource m : app.logger.getOnlineMaps()) found |= "Topo 25 online".equals(m.getName());
        assertTrue(found);
    }
}
