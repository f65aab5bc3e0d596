package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.obdera.oruxmapsIGN.R;

/**
 * All-files access on Android 11 and later, which the app needs to keep its folder on shared
 * storage.
 */
public abstract class StoragePermissions {
    /**
     * Request code of the system screen that grants all-files access.
     */
    public static final int REQUEST_ALL_FILES = 676;

    /**
     * Explains why, then opens the system screen for the app; its result comes back to the
     * fragment, or to the activity when there is none. onRefused runs when the user declines or
     * the screen cannot be opened.
     */
    public static void requestAllFilesAccess(Context context, Activity activity, Fragment fragment, Runnable onRefused) {
        new DialogWrapper.DialogBuilder(context)
                .setTheme(3)
                .setMessage(R.string.need_permission)
                .setPositiveButton(R.string.aceptar, (d, w) -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                    try {
                        if (fragment != null) fragment.startActivityForResult(intent, REQUEST_ALL_FILES);
                        else activity.startActivityForResult(intent, REQUEST_ALL_FILES);
                    } catch (ActivityNotFoundException e) {
                        if (onRefused != null) onRefused.run();
                    }
                })
                .setNegativeButton(R.string.cancel, (d, w) -> {
                    if (onRefused != null) onRefused.run();
                })
                .setCancelable(false)
                .create().show();
    }

    /**
     * Access was just granted: the app leaves the private folder it used meanwhile and starts
     * again with its folder on shared storage.
     */
    public static void handleAllFilesAccess(Activity activity) {
        ProfileUtils2.getDefaultPrefs().edit().putBoolean("_a11_mig", false).remove("ma_fo_ap").apply();
        AppRestarter.restart(activity);
    }
}
