/*
 * Sets the last backup time and a "3" day setting in the profile prefs, sends the alarm broadcast,
 * then counts pending jobs that belong to DriveJobIntent. A last backup four days ago must queue
 * exactly one job, with id 1009; two days ago must queue none.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import unnamed.ProfileUtils;

/** The backup alarm queues a Drive backup job once the configured days have passed since the last one. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * commit() writes the prefs synchronously, so the receiver reads the new values when the
     * broadcast arrives.
     */
    private static List<JobInfo> alarm(long lastBackup) {
        Aplicacion app = Aplicacion.instance;
        ProfileUtils.getProfilePrefs(app.settings.profileName).edit()
                .putLong("ldr_bku", lastBackup).putString("dr_bk_d", "3").commit();
        app.sendBroadcast(new Intent(AlarmReceiver.ALARM_ACTION).setClass(app, AlarmReceiver.class));
        // Idling the main looper delivers the broadcast to AlarmReceiver.
        shadowOf(Looper.getMainLooper()).idle();
        // the app's own start-up work has jobs too: only the Drive job service's count
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().stream()
                .filter(j -> j.getService().getClassName().equals(DriveJobIntent.class.getName())).collect(Collectors.toList());
    }

    @Test
    public void queuesABackupWhenTheDaysHavePassed() {
        // 4 × 86_400_000 ms is 345_600_000 ms, four days back, which is more than the 3 days
        // stored under dr_bk_d.
        List<JobInfo> jobs = alarm(System.currentTimeMillis() - 4 * 86_400_000L);
        assertEquals(1, jobs.size());
        assertEquals(1009, jobs.get(0).getId());
    }

    @Test
    public void aRecentBackupQueuesNothing() {
        // Two days back is less than the 3 days set, so no Drive job may be pending.
        assertTrue(alarm(System.currentTimeMillis() - 2 * 86_400_000L).isEmpty());
    }
}
