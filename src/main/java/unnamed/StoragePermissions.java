package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.obdera.oruxmaps.actividades.ActivitySDMigratorInvert11;

/**
 * All-files access (Android 11 on): the system screen that grants it is opened with request 676,
 * and once it is granted the app's data is moved back to shared storage by the reverse migrator.
 */
public final class StoragePermissions {
    public static final int REQUEST_ALL_FILES = 676;

    /**
     * Answer of request 676: with the access granted the choice is stored (commit, so it is written
     * before the migrator reads it) and the reverse migrator starts. Without it nothing happens.
     */
    public static void handleAllFilesAccess(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            ProfileUtils.getDefaultEditor().putBoolean("use_mng_f_au", true).commit();
            activity.startActivity(new Intent(activity, ActivitySDMigratorInvert11.class));
        }
    }

    /**
     * Opens the system screen for the app's all-files access; the answer goes to the fragment when
     * one is given, else to launcher. When no such screen exists onCancel runs.
     */
    public static void requestAllFilesAccess(Activity activity, Activity launcher, Fragment fragment, Runnable onCancel) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (onCancel != null) onCancel.run();
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            if (fragment != null) fragment.startActivityForResult(intent, REQUEST_ALL_FILES);
            else launcher.startActivityForResult(intent, REQUEST_ALL_FILES);
        } catch (Exception e) {
            if (onCancel != null) onCancel.run();
        }
    }

    public static void requestManageStorage(Activity activity, Activity launcher, Fragment fragment, Runnable onCancel) {
        requestAllFilesAccess(activity, launcher != null ? launcher : activity, fragment, onCancel);
    }
}
