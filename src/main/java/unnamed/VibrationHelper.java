/*
 * Plays short vibration patterns through the system Vibrator service. Any exception while getting
 * or using the vibrator clears the shared enabled flag, after which every method returns at once
 * for the rest of the process. Only vibrateAlarm also checks the app's vibrate setting.
 */
package unnamed;

import android.content.Context;
import android.os.Vibrator;

import com.obdera.oruxmaps.Aplicacion;

public abstract class VibrationHelper {
    /**
     * Nothing in this class sets the flag back to true once a failure has cleared it.
     */
    public static boolean enabled = true;

    public static void vibrateAlarm() {
        if (!enabled) {
            return;
        }
        if (Aplicacion.instance.settings.appVibrate) {
            try {
                Vibrator vibrator;
                vibrator = (Vibrator) Aplicacion.instance.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // The pattern alternates wait and vibrate durations in milliseconds: a 100 ms
                    // wait, 100 ms of vibration, another 100 ms wait and 100 ms of vibration. A
                    // repeat index of -1 plays it once.
                    long[] pattern = new long[4];
                    pattern[0] = (long) (100);
                    pattern[1] = (long) (100);
                    pattern[2] = (long) (100);
                    pattern[3] = (long) (100);
                    vibrator.vibrate(pattern, -1);
                }
            } catch(Exception ignored) {
                enabled = false;
            }
        }
    }

    public static void vibrateTick() {
        if (!enabled) {
            return;
        }
        try {
            Vibrator vibrator;
            vibrator = (Vibrator) Aplicacion.instance.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // This starts at once and vibrates for 30 ms, a single time.
                long[] pattern = new long[2];
                pattern[0] = (long) (0);
                pattern[1] = (long) (30);
                vibrator.vibrate(pattern, -1);
            }
        } catch (Exception ignored) {
            enabled = false;
        }
    }

    public static void vibrateWarning() {
        if (!enabled) {
            return;
        }
        try {
            Vibrator vibrator;
            vibrator = (Vibrator) Aplicacion.instance.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // This uses the same two-pulse pattern as vibrateAlarm, but it plays whether or
                // not the app vibrate setting is on.
                long[] pattern = new long[4];
                pattern[0] = (long) (100);
                pattern[1] = (long) (100);
                pattern[2] = (long) (100);
                pattern[3] = (long) (100);
                vibrator.vibrate(pattern, -1);
            }
        } catch (Exception ignored) {
            enabled = false;
        }
    }
}
