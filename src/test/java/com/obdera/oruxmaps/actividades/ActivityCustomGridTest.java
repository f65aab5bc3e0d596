/*
 * Enters EPSG grid codes in the custom grid screen opened from the units settings. An unknown code
 * is refused and a known one is kept. The known code is saved in the current profile under
 * "cust_grid" and shown again when the screen is reopened. enterCode opens the code dialog,
 * confirms the typed code and drains the looper, so the toast and label can be read right after.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ProfileUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
public class ActivityCustomGridTest {

    private static void enterCode(ActivityCustomGrid screen, String code) throws InterruptedException {
        screen.findViewById(R.id.bt_epsg).performClick();
        // The dialog just opened by the button is the latest one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_code)).setText(code);
        dialog.findViewById(R.id.confirm_button).performClick();
        idle();
    }

    @Test
    public void anEpsgGridChosenFromTheUnitSettingsIsSavedInTheProfile() throws Exception {
        Aplicacion app = MapsScreens.started();
        Intent intent = MapsScreens.fromPreference(ActivityPreferencesXML2.TO_UNITS, "units_custom_grid");
        ActivityCustomGrid screen = Robolectric.buildActivity(ActivityCustomGrid.class, intent).setup().get();
        // The EPSG option is ticked before any code is entered.
        screen.findViewById(R.id.cb_epsg).performClick();

        enterCode(screen, "9999999"); // no such code
        assertEquals(screen.getString(R.string.wrong_epsg), MapsScreens.toast());
        // A refused code shows the wrong_epsg toast and leaves the label empty.
        assertEquals("", ((TextView) screen.findViewById(R.id.tv_epsg)).getText().toString());

        enterCode(screen, "23030"); // ED50 / UTM zone 30N
        assertEquals("EPSG:23030", ((TextView) screen.findViewById(R.id.tv_epsg)).getText().toString());
        // Menu item 0 accepts and closes the screen; the profile must hold the code at that point.
        screen.onOptionsItemSelected(new RoboMenuItem(0));
        assertTrue(screen.isFinishing());
        assertEquals("EPSG:23030", ProfileUtils.getProfilePrefs(app.settings.profileName).getString("cust_grid", null));

        // opened again, the screen shows the saved grid
        ActivityCustomGrid again = Robolectric.buildActivity(ActivityCustomGrid.class, intent).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.cb_epsg)).isChecked());
        assertEquals("EPSG:23030", ((TextView) again.findViewById(R.id.tv_epsg)).getText().toString());
    }
}
