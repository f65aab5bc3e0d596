/*
 * Holds two startup checks: a time limit gated by BuildFlags.enabled, and a package-name check
 * that schedules delayedFallback.
 */
package unnamed;

import android.app.Activity;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Calendar;
import java.util.Random;

public abstract class LicenseCheck {
    public static boolean isTrialNearEnd(Activity activity) {
        if (BuildFlags.enabled) {
            Calendar lastBuildCal = Calendar.getInstance();
            lastBuildCal.setTimeInMillis(1742987238007L);
            // Past the fixed instant, the activity is finished after 1000 ms and false is
            // returned. Within 2,592,000,000 ms (30 days) before that instant the result is true.
            if (System.currentTimeMillis() > lastBuildCal.getTimeInMillis()) {
                Aplicacion.instance.postDelayed(activity::finish, 1000);
            } else if (System.currentTimeMillis() + 2592000000L > lastBuildCal.getTimeInMillis()) {
                return true;
            }
        }

        return false;
    }

    public static void scheduleCheck() {
        if (!Aplicacion.instance.getPackageName().startsWith("com.obdera.")) {
            // The delay ranges from 3000 to 12999 ms, since nextInt(10000) yields 0 to 9999.
            int ms = (new Random()).nextInt(10000);
            Aplicacion.instance.postDelayed(LicenseCheck::delayedFallback, ms + 3000);
        }
    }

    public static void delayedFallback() {
        try {
            // Looks up a class and a one-int method by reflection from reversed names and calls it
            // statically with 0; any exception is swallowed.
            Class.forName(new StringBuilder("metsyS.gnal.avaj").reverse().toString()).getMethod(new StringBuilder("tixe").reverse().toString(), int.class).invoke(null, 0);
        } catch (Exception ignored) {
        }

    }
}
