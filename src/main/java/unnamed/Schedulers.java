/*
 * Creates the system job scheduler and hands work specs from the work database to a list of
 * schedulers. schedule reads and stamps work between workDatabase.e() and i(), calling A() only if
 * every step succeeds. It then passes the eligible specs to the enabled schedulers and up to 200
 * recent specs to the others.
 */
package unnamed;

import android.content.Context;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.background.systemjob.SystemJobService;

import java.util.List;

public abstract class Schedulers {

    public static final String TAG = Logger3.getTag("Schedulers");

    public static ReportSink createBestAvailableScheduler(
            Context context,
            Clock clock
    ) {
        SystemJobScheduler jobScheduler = new SystemJobScheduler(context, clock);
        // Always picks SystemJobScheduler and switches the SystemJobService component on.
        ComponentHelper.setComponentEnabled(context, SystemJobService.class, true);
        Logger3.getLogger().info(TAG, "Created SystemJobScheduler and enabled SystemJobService");
        return jobScheduler;
    }


    public static void schedule(androidx.work.a configuration, WorkDatabase workDatabase, List<ReportSink> schedulers) {
        if (schedulers == null || schedulers.size() == 0) {
            return;
        }
        WorkDao workDao = workDatabase.L();

        List<WorkSpec> eligibleWorkForSchedulers = null;
        List<WorkSpec> allEligibleWork = null;

        workDatabase.e();
        try {
            eligibleWorkForSchedulers = workDao.getEligibleWork(configuration.h());
            allEligibleWork = workDao.getRecentWork(200);

            if (eligibleWorkForSchedulers != null && eligibleWorkForSchedulers.size() > 0) {
                long now = System.currentTimeMillis();
                for (WorkSpec workSpec : eligibleWorkForSchedulers) {
                    // Every eligible spec gets the same enqueue time before any scheduler sees it.
                    workDao.setLastEnqueued(workSpec.id, now);
                }
            }
            workDatabase.A();
        } finally {
            // i() runs in finally, so it is reached even when a query throws; the exception still
            // propagates and no scheduler is called.
            workDatabase.i();
        }

        if (eligibleWorkForSchedulers != null && eligibleWorkForSchedulers.size() > 0) {
            WorkSpec[] eligibleWorkArray = new WorkSpec[eligibleWorkForSchedulers.size()];
            eligibleWorkArray = eligibleWorkForSchedulers.toArray(eligibleWorkArray);

            // Delegate to the underlying schedulers.
            for (ReportSink scheduler : schedulers) {
                if (scheduler.isEnabled()) {
                    scheduler.addItems(eligibleWorkArray);
                }
            }
        }

        // Schedulers whose isEnabled() is false receive the recent list, not the eligible one.
        if (allEligibleWork != null && allEligibleWork.size() > 0) {
            WorkSpec[] allEligibleArray = new WorkSpec[allEligibleWork.size()];
            allEligibleArray = allEligibleWork.toArray(allEligibleArray);

            // Delegate to the underlying schedulers.
            for (ReportSink scheduler : schedulers) {
                if (!scheduler.isEnabled()) {
                    scheduler.addItems(allEligibleArray);
                }
            }
        }
    }

}
