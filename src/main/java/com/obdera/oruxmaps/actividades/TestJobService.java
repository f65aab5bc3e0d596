/*
 * Schedules a one-shot system job that, when it runs, binds GpsService, calls triggerTimer on it
 * and unbinds straight away. scheduleJob and cancelJob share job id 1, so scheduling again
 * replaces a pending job and cancelling removes it. The job runs no sooner than 60 s and no later
 * than 120 s after it is scheduled.
 */
package com.obdera.oruxmaps.actividades;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.work.Configuration;

import com.obdera.oruxmaps.Aplicacion;

import java.util.concurrent.TimeUnit;

public  class TestJobService extends JobService {

	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			((GpsService.LocalBinder)service).getService().triggerTimer();
			// Unbinding inside the callback keeps the binding only as long as the single timer
			// call needs.
			unbindService(serviceConnection);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}

	};

	public TestJobService() {
		new Configuration.Builder().setJobSchedulerJobIdRange(0, 1000).build();
	}

	public static void cancelJob() {
		JobScheduler scheduler = (JobScheduler) Aplicacion.instance.getSystemService( Context.JOB_SCHEDULER_SERVICE );
		if ( scheduler != null ) {
			scheduler.cancel( 1 );
		}
	}

	public static void scheduleJob(Context context) {
        ComponentName serviceComponent = new ComponentName( context, TestJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(1, serviceComponent);
        builder.setMinimumLatency(TimeUnit.SECONDS.toMillis(60)); // wait at least
        // 2 × 60000 gives 120000 ms, the latest point by which the system must run the job.
        builder.setOverrideDeadline(2* TimeUnit.SECONDS.toMillis(60)); // maximum delay

		JobScheduler  scheduler = (JobScheduler) Aplicacion.instance.getSystemService( Context.JOB_SCHEDULER_SERVICE );
		if ( scheduler != null ) {
			scheduler.schedule(builder.build());
		}
	}



	@Override
	public boolean onStartJob(final JobParameters params) {
		bindGpsService();
		// Returning true tells the scheduler that work goes on after this method returns, because
		// the binding completes asynchronously.
		return true;
	}




	@Override
	public boolean onStopJob(JobParameters params) {
		// Returning false asks the scheduler not to reschedule a job that was stopped early.
		return false;
	}


	public final void bindGpsService() {
   		Intent intent = new Intent(this,GpsService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
