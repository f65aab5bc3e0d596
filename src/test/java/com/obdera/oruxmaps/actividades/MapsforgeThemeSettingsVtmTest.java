/*
 * Tests the VTM version of the style settings and the map's VTM theme chooser. The first test
 * builds a two-style menu, reads the list preference the screen makes for it and changes its
 * value. The second opens the map's theme chooser dialog, finds the bundled theme by its name and
 * picks it.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.theme.XmlRenderThemeStyleLayer;
import org.oscim.theme.XmlRenderThemeStyleMenu;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import unnamed.MapStyleManager;

@RunWith(RobolectricTestRunner.class)
public class MapsforgeThemeSettingsVtmTest {

    /** A style chosen in the VTM theme's style list is saved under the theme file and menu; an untitled style shows its id. */
    @Test
    public void styleChosenIsSavedForTheTheme() {
        ActivityProfilesTest.started();
        // Menu id "vtm_menu" with default style "day". Joined to the theme path's file name
        // "Outdoor.xml", it gives the preference key "Outdoor.xmlvtm_menu".
        XmlRenderThemeStyleMenu menu = new XmlRenderThemeStyleMenu("vtm_menu", "en", "day");
        menu.createLayer("day", true, true).addTranslation("en", "Day");
        // Given no translation, so its entry in the list falls back to its id, "night".
        menu.createLayer("night", true, true);
        Intent intent = new Intent(Aplicacion.instance, MapsforgeThemeSettingsVtm.class)
                .putExtra("renderthememenu", menu)
                .putExtra("map_theme", new MapStyleManager.MapStyle("Outdoor", "zip://themes/outdoor.zip/Outdoor.xml", true));
        MapsforgeThemeSettingsVtm a = Robolectric.buildActivity(MapsforgeThemeSettingsVtm.class, intent).setup().get();

        ListPreference styles = (ListPreference) a.findPreference("Outdoor.xmlvtm_menu");
        assertArrayEquals(new CharSequence[]{"Day", "night"}, styles.getEntries());
        assertEquals("day", styles.getValue());
        // ListPreference.setValue persists the value to the default shared preferences, which is
        // what the last check reads.
        styles.setValue("night");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("night", PreferenceManager.getDefaultSharedPreferences(a).getString("Outdoor.xmlvtm_menu", null));
    }

    /** A fresh start offers the app's own VTM theme (copied at first start) in the map's theme chooser; chosen, the map uses it. */
    @Test
    public void freshStartOffersTheAppsThemeInTheMapsThemeChooser() throws Exception {
        ActivityMap2 map = ActivityMap2Test.open();
        map.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_vtm_theme));
        ActivityMap2Test.idle(300);
        ListView themes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int oruxGp = -1;
        // Scans the dialog's rows by text, so the test does not depend on where the theme sits in
        // the list.
        for (int i = 0; i < themes.getCount(); i++) if ("vtm-OruxGP".equals(themes.getItemAtPosition(i))) oruxGp = i;
        assertTrue(oruxGp >= 0);
        shadowOf(themes).performItemClick(oruxGp);
        // The active style's path points inside the theme's zip archive, ending with the zip name
        // and the XML file within it.
        assertTrue(MapStyleManager.getActiveStyle().path.endsWith("OruxMapsGP.vtm.zip/vtm-OruxGP.xml"));
    }
}
