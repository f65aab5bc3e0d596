/*
 * Opens the search results screen with a bounding box and brings up its new-search dialog. The
 * test switches the geocoder from the first choice to the second and checks that the bounding-box
 * limit is turned off and unticked. It then checks that the intent from MapsScreens.next carries
 * the second geocoder, no limit and the new keywords. It also checks that the chosen index is
 * stored in the default preferences.
 */
package unnamed;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.nortanex.amazingspinner.AmazingSpinner;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivitySearch;
import com.obdera.oruxmaps.actividades.MapsScreens;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
public class GeocoderSearchDialogTest {

    @Test
    public void onlyGoogleAndNominatimSearchInsideTheVisibleAreaAndTheGeocoderChosenIsKept() throws Exception {
        Aplicacion app = MapsScreens.started();
        // no geocoder answers here
        ProfileUtils.getProfilePrefs(app.settings.profileName).edit().putString("geocoder_nominatim", "http://127.0.0.1:9")
                .putString("geocoder_ign", "http://127.0.0.1:9").commit();
        // The screen starts with geocoder 3, the text "spring" and a four-number bounding box.
        ActivitySearch results = Robolectric.buildActivity(ActivitySearch.class, new Intent(app, ActivitySearch.class)
                .putExtra("geocoder", 3).putExtra("cadena", "spring").putExtra("bbox", new double[]{40, 41, -4, -3})).setup().get();
        idle();

        // a new search from the results list
        results.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        Dialog ask = ShadowDialog.getLatestDialog();
        CheckBox limit = ask.findViewById(R.id.cb_limit);
        assertTrue(limit.isEnabled()); // Nominatim, the first time
        limit.setChecked(true);
        AmazingSpinner geocoders = ask.findViewById(R.id.sp_geocoder);
        // Position 1 is passed straight to the spinner's item listener, which selects the second
        // geocoder.
        geocoders.getOnItemClickListener().onItemClick(null, null, 1, 1); // IGN
        assertFalse(limit.isEnabled());
        assertFalse(limit.isChecked());
        ((EditText) ask.findViewById(R.id.et_keywords)).setText("hut");
        ask.findViewById(R.id.confirm_button).performClick();

        Intent search = MapsScreens.next(results);
        assertEquals(1, search.getIntExtra("geocoder", -1));
        assertFalse(search.getBooleanExtra("limit_bbox", true));
        assertEquals("hut", search.getStringExtra("cadena"));
        // The pick is also written as geoc_ix in the default preferences, not only into the
        // intent.
        assertEquals(1, ProfileUtils.getDefaultPrefs().getInt("geoc_ix", -1));
    }
}
