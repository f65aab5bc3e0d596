/*
 * Adds one online map source through onlinemapsources.xml in the maps folder, reloads the online
 * maps, and deletes the source from its row's options in the map selector. Afterwards the source
 * must be gone from both the loaded list and the screen. Its uid must also be at the end of the
 * deleted-sources preference.
 */
package unnamed;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMapSelector3;
import com.obdera.oruxmaps.actividades.MapsScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineMapDeleteFragmentTest {

    /**
     * Linear scan by display name over the online maps currently loaded.
     */
    private static boolean listed(Aplicacion app, String name) {
        for (MapSource m : app.logger.getOnlineMaps()) if (name.equals(m.getName())) return true;
        return false;
    }

    @Test
    public void anOnlineMapDeletedFromItsOptionsIsNoLongerOffered() throws Exception {
        Aplicacion app = MapsScreens.started();
        try (FileWriter w = new FileWriter(new File(app.settings.mapsDir, "onlinemapsources.xml"))) {
            w.write("<onlinemapsources><onlinemapsource uid=\"9301\"><name>Local hills</name>"
                    + "<url><![CDATA[http://127.0.0.1:9/{$z}/{$x}/{$y}.png]]></url><minzoom>3</minzoom><maxzoom>12</maxzoom>"
                    + "<projection>MERCATORESFERICA</projection><servers></servers><cacheable>0</cacheable><downloadable>0</downloadable>"
                    + "</onlinemapsource></onlinemapsources>");
        }
        // Reloads so the new file is read without restarting the app.
        app.logger.onlineMaps.load();
        assertTrue(listed(app, "Local hills"));
        // the selector opens on its first page, the online maps
        ProfileUtils.getProfilePrefs(app.settings.profileName).edit().putInt("__l_m_sel", 0).commit();
        ActivityMapSelector3 screen = Robolectric.buildActivity(ActivityMapSelector3.class, new Intent(app, ActivityMapSelector3.class)).setup().visible().get();
        // in the world maps of the layers folder
        MapsScreens.mapRow(screen, "LAYERS").performClick();
        MapsScreens.mapRow(screen, "WORLD").performClick();
        // The row exists before the delete, so its absence later can only come from the delete.
        assertNotNull(MapsScreens.mapRow(screen, "Local hills"));

        // Option 0 of the row's menu. The assertions below show that it removes the source.
        MapsScreens.mapOption(screen, "Local hills", 0);
        // Idles at most 50 times, stopping as soon as the source is no longer listed.
        for (int i = 0; i < 50 && listed(app, "Local hills"); i++) idle();

        assertFalse(listed(app, "Local hills"));
        assertNull(com.obdera.oruxmaps.actividades.ActivityMapSelector3Test.find(screen.getWindow().getDecorView(), "Local hills"));
        // The uid 9301 from the XML is the last entry in the default preferences.
        assertTrue(ProfileUtils.getDefaultPrefs().getString("__onlinedeleted", "").endsWith("9301"));
    }
}
