/*
 * Deletes an offline map through its options on the map selector, which is opened with offline
 * maps only. The test writes an mbtiles file into the maps folder and refreshes so that its row
 * appears. It picks the row's first option and confirms with the dialog's positive button. It then
 * idles until the file is gone and the progress dialog has closed, and checks that the file, the
 * offline list entry and the screen row are all gone.
 */
package unnamed;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMapSelector3;
import com.obdera.oruxmaps.actividades.ActivityMapSelector3Test;
import com.obdera.oruxmaps.actividades.MapsScreens;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapDbSettingsFragmentTest {

    @Test
    public void anOfflineMapDeletedFromItsOptionsLeavesTheFolderAndTheList() throws Exception {
        Aplicacion app = MapsScreens.started();
        File file = new File(app.settings.mapsDir, "gone.mbtiles");
        MbtilesLoaderTest.writeMbtiles(file);
        ActivityMapSelector3 screen = Robolectric.buildActivity(ActivityMapSelector3.class,
                new Intent(app, ActivityMapSelector3.class).putExtra("onlyOffline", true)).setup().visible().get();
        idle();
        // Refreshing makes the selector scan the maps folder again, so the file written after
        // startup gets a row.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh_map));
        assertNotNull(MapsScreens.mapRow(screen, "gone"));

        // Option 0 is the choice whose confirmation dialog starts the deletion here.
        MapsScreens.mapOption(screen, "gone", 0);
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        // the worker pool deletes the file, then takes the map off the list and closes the progress dialog
        for (int i = 0; i < 50 && (file.exists() || screen.progressDialog != null); i++) idle();
        // One more idle after the loop runs any work posted during its last pass, such as removing
        // the row from the screen.
        idle();

        assertFalse(file.exists());
        assertNull(app.logger.getOfflineMaps().findByPath(file.getAbsolutePath()));
        assertNull(ActivityMapSelector3Test.find(screen.getWindow().getDecorView(), "gone"));
    }
}
