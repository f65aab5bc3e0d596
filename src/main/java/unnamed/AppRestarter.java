package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts the app after a change that needs a fresh start (a storage move): the launcher screen
 * is scheduled to open shortly, then this process ends.
 */
public final class AppRestarter {

    private AppRestarter() {
    }

    public static void restart(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pending = PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarms != null) alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pending);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
