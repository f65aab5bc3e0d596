package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.theme.XmlRenderThemeStyleLayer;
import org.oscim.theme.XmlRenderThemeStyleMenu;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.MapStyleManager;

@RunWith(RobolectricTestRunner.class)
public class MapsforgeThemeSettingsVtmTest {

    /** A style chosen in the VTM theme's style list is saved under the theme file and menu; an untitled style shows its id. */
    @Test
    public void styleChosenIsSavedForTheTheme() {
        ActivityProfilesTest.started();
        XmlRenderThemeStyleMenu menu = new XmlRenderThemeStyleMenu("vtm_menu", "en", "day");
        menu.createLayer("day", true, true).addTranslation("en", "Day");
        menu.createLayer("night", true, true);
        Intent intent = new Intent(Aplicacion.instance, MapsforgeThemeSettingsVtm.class)
                .putExtra("renderthememenu", menu)
                .putExtra("map_theme", new MapStyleManager.MapStyle("Outdoor", "zip://themes/outdoor.zip/Outdoor.xml", true));
        MapsforgeThemeSettingsVtm a = Robolectric.buildActivity(MapsforgeThemeSettingsVtm.class, intent).setup().get();

        ListPreference styles = (ListPreference) a.findPreference("Outdoor.xmlvtm_menu");
        assertArrayEquals(new CharSequence[]{"Day", "night"}, styles.getEntries());
        assertEquals("day", styles.getValue());
        styles.setValue("night");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("night", PreferenceManager.getDefaultSharedPreferences(a).getString("Outdoor.xmlvtm_menu", null));
    }
}
