/*
 * Checks the periodic backup worker. A user profile is created and added to the saved profile
 * list, the periodic work is queued and its delay passed through SyncWork. The test then waits for
 * the last-backup time preference before looking for the profile's file in the backups folder.
 * Afterwards the unique work named backups must still be enqueued, exactly once.
 */
package com.obdera.oruxmaps.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import unnamed.ProfileManager;
import unnamed.ProfileUtils;

/** The daily local backup of the settings profiles, run by WorkManager. */
@RunWith(RobolectricTestRunner.class)
public class BackupsWorkerTest {

    @Test
    public void backsUpTheSettingsProfilesOnceADay() throws Exception {
        SyncWork.install();
        ProfileManager.createProfile(null, "hike"); // a profile the user made
        ProfileManager.getProfileNames().add("hike");
        ProfileManager.saveProfileList();
        BackupsWorker.enqueuePeriodic();
        SyncWork.passDelay(BackupsWorker.class);

        // The last-backup time in the default preferences marks that the run has finished; its
        // default of zero means no backup yet.
        Uploads.await(() -> ProfileUtils.getDefaultPrefs().getLong("lt_bkp", 0L) > 0);
        File backups = new File(Aplicacion.instance.getStorageDir() + File.separator
                + Aplicacion.instance.getString(R.string.comp_prefs));
        String[] saved = backups.list();
        // The backed-up profile is saved as om2_ followed by the profile name and .xml.
        assertTrue(saved != null && Arrays.asList(saved).contains("om2_hike.xml"));
        List<WorkInfo> work = WorkManager.getInstance(Aplicacion.instance).getWorkInfosForUniqueWork("backups").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState()); // next day's run
    }
}
