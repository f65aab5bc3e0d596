/*
 * Static helpers for Drive preferences: two schedule DriveWorker jobs, and two open
 * MiDriveLoginActivity from a preference fragment, which receives the result under a fixed request
 * code.
 */
package unnamed;

import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;

import com.obdera.oruxmaps.actividades.MiDriveLoginActivity;
import com.obdera.oruxmaps.workers.DriveWorker;

public abstract class DriveLoginHelper {
    public static void syncDrive() {
        DriveWorker.scheduleBackup();
    }

    public static void openLogout(final PreferenceFragmentCompat fragment) {
        try {
            Intent intent = new Intent(fragment.getContext(), MiDriveLoginActivity.class);
            intent.putExtra("logout", true);
            // Request code 55 identifies the logout result; any exception while creating or
            // starting the intent is swallowed, so the caller gets no signal.
            fragment.startActivityForResult(intent, 55);
        } catch (Exception ex) {
        }

    }

    public static void stopDrive() {
        DriveWorker.scheduleRestore();
    }

    public static void openAccountLogin(final PreferenceFragmentCompat fragment) {
        try {
            Intent intent = new Intent(fragment.getContext(), MiDriveLoginActivity.class);
            // Passes the saved drv_acc account, or null if none is stored; the result comes back
            // under request code 44.
            intent.putExtra("account", ProfileUtils.getDefaultPrefs().getString("drv_acc", null));
            fragment.startActivityForResult(intent, 44);
        } catch (Exception ex) {
        }
    }
}
