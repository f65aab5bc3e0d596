package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obdera.oruxmaps.actividades.ActivityProfiles;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The daily local backup of the settings profiles, put back from the profiles screen after the profile was lost. */
@RunWith(RobolectricTestRunner.class)
public class BackupRunnerTest {

    @Test
    public void aLostProfileComesBackFromTheDailyBackup() throws Exception {
        Uploads.started();
        ProfileUtils.getProfilePrefs("coast_walk").edit().putString("units_dist", "NM").commit();
        BackupRunner.run(); // what the daily BackupsWorker runs

        // the profile is lost: its file and its name in the list
        File profile = new File(ProfileUtils.getPrefsDir(), "coast_walk.xml");
        assertTrue(profile.delete());
        ProfileManager.getProfileNames().removeIf("coast_walk"::equals);
        ProfileManager.saveProfileList();

        ActivityProfiles screen = Robolectric.buildActivity(ActivityProfiles.class).setup().visible().get();
        assertFalse(screen.profileNames.contains("coast_walk"));
        shadowOf(screen).clickMenuItem(R.id.menu_refresh_prof);
        Uploads.await(() -> Uploads.toasted(screen.getString(R.string.pref_restored_ok)));

        assertTrue(ProfileManager.getProfileNames().contains("coast_walk"));
        String restored = new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8);
        assertTrue(restored, restored.contains("name=\"units_dist\">NM<"));
    }
}
