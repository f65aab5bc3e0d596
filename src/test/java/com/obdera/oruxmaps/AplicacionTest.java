/*
 * Checks what starting the Application leaves behind under Robolectric. The static instance must
 * be set and the maps, tracks, overlays and DEM folders must exist. After the pending init
 * finishes, the custom waypoint types file, two notification channels and one enqueued unique
 * "backups" work must all be present.
 */
package com.obdera.oruxmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AplicacionTest {

    @Test
    public void startMakesTheFoldersTheChannelsAndSchedulesTheBackups() throws Exception {
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        assertEquals(app, Aplicacion.instance);
        // Each folder path is passed as the assertion message, so a failure names the missing
        // folder.
        for (String dir : new String[]{app.settings.mapsDir, app.settings.tracksDir, app.settings.overlaysDir, app.settings.demDir}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        // once started, the custom waypoint types file it ships is where the waypoint types are read
        app.awaitPendingInit();
        assertTrue(new File(app.settings.dataDir, "customwpts.txt").isFile());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("channel_02"));
        assertNotNull(nm.getNotificationChannel("gen_chan"));
        // Exactly one entry in ENQUEUED state must exist under this unique name.
        List<WorkInfo> backups = WorkManager.getInstance(app).getWorkInfosForUniqueWork("backups").get();
        assertEquals(1, backups.size());
        assertEquals(WorkInfo.State.ENQUEUED, backups.get(0).getState());
    }
}
