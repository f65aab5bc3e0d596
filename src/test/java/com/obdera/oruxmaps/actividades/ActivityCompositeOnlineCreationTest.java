/*
 * Builds a composite online map from two layers and checks it is saved under its prefixed name. A
 * two-entry catalogue is written and reloaded, then the composite screen is opened as the older
 * map selector opens it. Two sources are stacked with different opacity and saved as one map,
 * which the logger then finds by name. The source helper builds one catalogue entry; addLayer
 * picks a source by name and adds it. The order of the addLayer calls and the slider change fixes
 * the listed order and opacities.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileWriter;

import unnamed.MapSource;
import unnamed.MultiMapInfo;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityCompositeOnlineCreationTest {

    /**
     * Tile URLs point at the loopback address with the uid in the path. Zoom is 3 to 12 in
     * spherical Mercator, and the entry is neither cacheable nor downloadable.
     */
    private static String source(int uid, String name) {
        return "<onlinemapsource uid=\"" + uid + "\"><name>" + name + "</name>"
                + "<url><![CDATA[http://127.0.0.1:9/" + uid + "/{$z}/{$x}/{$y}.png]]></url><minzoom>3</minzoom><maxzoom>12</maxzoom>"
                + "<projection>MERCATORESFERICA</projection><servers></servers><cacheable>0</cacheable><downloadable>0</downloadable>"
                + "</onlinemapsource>";
    }

    private static void addLayer(ActivityCompositeOnlineCreation screen, String name) throws InterruptedException {
        Spinner sources = screen.findViewById(R.id.Sp_ns);
        // Selects the entry with that exact name; when several match, the last wins. If none
        // matches, the selection is unchanged and the button adds whatever was already selected.
        for (int i = 0; i < sources.getCount(); i++) if (name.equals(sources.getItemAtPosition(i))) sources.setSelection(i);
        idle();
        screen.findViewById(R.id.button1).performClick();
        idle();
    }

    @Test
    public void twoOnlineLayersAreSavedAsOneCompositeMap() throws Exception {
        Aplicacion app = MapsScreens.started();
        try (FileWriter w = new FileWriter(new File(app.settings.mapsDir, "onlinemapsources.xml"))) {
            w.write("<onlinemapsources>" + source(9201, "Local base") + source(9202, "Local trails") + "</onlinemapsources>");
        }
        // The catalogue is read again so the two new sources appear in the screen's spinner.
        app.logger.onlineMaps.load();

        // as the older map selector opens it
        Intent intent = new Intent(app, ActivityCompositeOnlineCreation.class).putExtra("cuadrado", false);
        // The intent must resolve to an activity declared in the manifest, as the selector's
        // would.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        ActivityCompositeOnlineCreation screen = Robolectric.buildActivity(ActivityCompositeOnlineCreation.class, intent).setup().visible().get();
        idle();

        addLayer(screen, "Local base");
        ((SeekBar) screen.findViewById(R.id.seekBar)).setProgress(50);
        addLayer(screen, "Local trails");
        // Layers are listed newest first with their opacity, for example "Local trails (0.5)"
        // above "Local base (1.0)".
        assertEquals("Local trails (0.5)\nLocal base (1.0)", ((TextView) screen.findViewById(R.id.Tv_mapas)).getText().toString());
        // the preview shows the composite
        assertTrue(screen.mapController.getProvider() instanceof MultiMapInfo);

        ((EditText) screen.findViewById(R.id.Et_mapname)).setText("Trails over base");
        // Menu item 2 saves the map and closes the screen with RESULT_OK, which is awaited below.
        screen.onOptionsItemSelected(new RoboMenuItem(2));
        for (int i = 0; i < 50 && !screen.isFinishing(); i++) idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Saved composites are named with the "MxM: " prefix followed by the entered name.
        MapSource saved = app.logger.findMap("MxM: Trails over base");
        assertNotNull(saved);
        // Each layer of the composite is held as one track, so two layers give two.
        assertEquals(2, ((MultiMapInfo) saved).getTracks().size());
    }
}
