/*
 * Covers the keep-alive job that keeps booking itself while a track records. keepAlive reads
 * pending job 1 from the JobScheduler, and runJob creates the job service and starts one run. The
 * GPS service is registered in Robolectric's bind-service table, so a run can reach it. Without
 * recording, a run books nothing. While recording, scheduleJob books a run for one to two minutes
 * ahead, and a run after a cancel books it again.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.GpsServiceTest.broadcast;
import static com.obdera.oruxmaps.actividades.GpsServiceTest.gps;
import static com.obdera.oruxmaps.actividades.GpsServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The keep-alive job: while a track records, each run wakes the GPS service, which books the next run. */
@RunWith(RobolectricTestRunner.class)
public class TestJobServiceTest {

    private static JobInfo keepAlive() {
        JobScheduler jobs = (JobScheduler) Aplicacion.instance.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 1 is the keep-alive job; null here means no run is booked.
        return jobs.getPendingJob(1);
    }

    private static void runJob() {
        TestJobService job = Robolectric.buildService(TestJobService.class).create().get();
        // Under the JobService contract, true means the job carries on after the call returns.
        // idle then runs what the job posted to the main looper.
        assertTrue(job.onStartJob(null));
        idle();
    }

    @Test
    public void eachRunBooksTheNextWhileRecording() {
        Aplicacion app = Aplicacion.instance;
        gps();
        // without tracking a run books nothing
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsService.class),
                Robolectric.buildService(GpsService.class).create().get().onBind(null));
        runJob();
        assertNull(keepAlive());

        broadcast(TaskIntentReceiver.ACTION_START_RECORD_NEWTRACK);
        Intent started = shadowOf(app).getNextStartedService();
        // The start intent sent by the recording broadcast is replayed into a real GpsService. Its
        // binder then replaces the idle one registered earlier.
        GpsService gpsService = Robolectric.buildService(GpsService.class, started).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsService.class), gpsService.onBind(started));

        TestJobService.scheduleJob(app);
        JobInfo booked = keepAlive();
        assertEquals(TestJobService.class.getName(), booked.getService().getClassName());
        // 60 000 ms is the earliest start, one minute, and 120 000 ms the latest, two minutes.
        assertEquals(60_000L, booked.getMinLatencyMillis());
        assertEquals(120_000L, booked.getMaxExecutionDelayMillis());

        TestJobService.cancelJob();
        assertNull(keepAlive());
        // Recording is still on after the cancel, so this single run must book the job again.
        runJob();
        assertEquals(TestJobService.class.getName(), keepAlive().getService().getClassName());
    }
}
