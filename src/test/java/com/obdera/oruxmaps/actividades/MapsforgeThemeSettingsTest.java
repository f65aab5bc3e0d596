/*
 * Tests the Mapsforge style settings screen against a hand-built style menu and the map's theme
 * loader. The first test unticks an overlay on the screen and checks the saved style and the
 * result the screen returns. It then asks a tile loader for the theme's categories to see the
 * unticked overlay left out. The second test opens the screen from the map's style action and
 * expects it to close at once with the no-styles toast.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Set;

import unnamed.MapSource;
import unnamed.MapSourceFactory;
import unnamed.MapStyleManager;
import unnamed.MapTileLoader;

@RunWith(RobolectricTestRunner.class)
public class MapsforgeThemeSettingsTest {

    /** The theme's style menu: style "hike" with two overlay layers, each drawing one category. */
    private static XmlRenderThemeStyleMenu menu() {
        // Menu id "menu" with default style "hike". With the theme file "Hiking.xml", the screen
        // saves the style under "Hiking.xml" plus "menu", which is "Hiking.xmlmenu".
        XmlRenderThemeStyleMenu menu = new XmlRenderThemeStyleMenu("menu", "en", "hike");
        XmlRenderThemeStyleLayer hike = menu.createLayer("hike", true, true);
        hike.addTranslation("en", "Hiking");
        hike.addCategory("roads");
        for (String id : new String[]{"paths", "huts"}) {
            XmlRenderThemeStyleLayer overlay = menu.createLayer(id, false, true);
            overlay.addTranslation("en", id);
            overlay.addCategory(id);
            // Each overlay brings one category of its own, and the screen gives each overlay a
            // checkbox.
            hike.addOverlay(overlay);
        }
        return menu;
    }

    /** A layer switched off on the style screen is saved where the map's theme loader reads it. */
    @Test
    public void layerSwitchedOffIsLeftOutByTheThemeLoader() throws Exception {
        ActivityProfilesTest.started();
        File theme = new File(Aplicacion.instance.getFilesDir(), "Hiking.xml");
        theme.createNewFile();
        Intent intent = new Intent(Aplicacion.instance, MapsforgeThemeSettings.class)
                .putExtra("renderthememenu", menu())
                .putExtra("map_theme", new MapStyleManager.MapStyle("Hiking", theme.getAbsolutePath(), false));
        MapsforgeThemeSettings a = Robolectric.buildActivity(MapsforgeThemeSettings.class, intent).setup().get();

        PreferenceScreen screen = (PreferenceScreen) a.findPreference("renderthememenu");
        // style list, "check all", one box per overlay
        assertEquals(4, screen.getPreferenceCount());
        CheckBoxPreference huts = (CheckBoxPreference) a.findPreference("huts");
        assertTrue(huts.isChecked());
        // Position 3 is the last of the four rows, after the style list, "check all" and "paths".
        // It is the "huts" box, and clicking it unticks it.
        a.getListView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(huts.isChecked());
        assertEquals("hike", PreferenceManager.getDefaultSharedPreferences(a).getString("Hiking.xmlmenu", null));

        // Leaving with the back key is what sets the result and finishes the screen.
        a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        // A plain world map source, used only to build a loader. The loader reads the saved
        // choices for the theme named by mapName.
        MapSource map = MapSourceFactory.configure(new MapSource(), "world", -1, "", null, 2, 1, "MERCATORESFERICA", 256, false);
        MapTileLoader loader = new MapTileLoader(map);
        loader.mapName = "Hiking.xml";
        Set<String> drawn = loader.getCategories(menu());
        assertTrue(drawn.contains("roads"));
        assertTrue(drawn.contains("paths"));
        assertFalse(drawn.contains("huts"));
    }

    /** The map's "map style" item opens the style settings for the map on screen; a map without a style menu gets none. */
    @Test
    public void mapStyleItemOpensTheStyleSettings() throws Exception {
        ActivityMap2Test.addMap();
        ActivityMap2 map = ActivityMap2Test.open();
        map.onAction(R.id.mapsforge_estilo, null);
        Intent next = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(MapsforgeThemeSettings.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("renderthememenu"));

        MapsforgeThemeSettings a = Robolectric.buildActivity(MapsforgeThemeSettings.class, next).setup().get();
        // Setup alone finishes the screen here, so no user action is needed before the checks.
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.mf_no_styles), ShadowToast.getTextOfLatestToast());
    }
}
