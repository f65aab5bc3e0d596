package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

/**
 * Runtime permission requests of the screens, and the way back to the map screen.
 * <p>
 * A request returns true when the permission is already held. Otherwise it asks the system,
 * first explaining why with the rationale text unless direct is set and the system does not
 * advise an explanation; the answer arrives in the activity's onRequestPermissionsResult.
 */
public final class ActivityNav {

    private ActivityNav() {
    }

    private static boolean isGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean requestPermissions(Activity activity, boolean direct, String[] permissions, int rationaleRes, int requestCode) {
        if (activity == null) {
            return false;
        }
        boolean granted = true;
        boolean explain = !direct;
        for (String p : permissions) {
            if (!isGranted(activity, p)) {
                granted = false;
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
            }
        }
        if (granted) {
            return true;
        }
        if (explain && rationaleRes != 0) {
            new DialogFactory.Builder(activity)
                    .setMessageRes(rationaleRes)
                    .setConfirmButtonRes(R.string.ok, (d, w) -> ActivityCompat.requestPermissions(activity, permissions, requestCode))
                    .setCancelButtonRes(R.string.cancel, null)
                    .create().show();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
        return false;
    }

    public static boolean requestPermission(Activity activity, boolean direct, String permission, int rationaleRes, int requestCode) {
        return requestPermissions(activity, direct, new String[]{permission}, rationaleRes, requestCode);
    }

    public static boolean checkPermission(Activity activity, boolean direct, String permission, int rationaleRes, int requestCode) {
        return requestPermission(activity, direct, permission, rationaleRes, requestCode);
    }

    public static boolean requestPermissionIfNeeded(Activity activity, boolean direct, String permission, int rationaleRes, int requestCode) {
        return requestPermission(activity, direct, permission, rationaleRes, requestCode);
    }

    /**
     * Handles a refused request. giveUp (set by callers once their result handler nests too
     * deep) stops here. With ask set, the permissions are asked for again at once. Otherwise a
     * dialog tells that they are needed, with extra added to the text: while the system still
     * lets the app ask, its button asks again; after a "don't ask again" it opens the app's
     * system settings.
     */
    public static void requestMultiplePermissions(Activity activity, String[] permissions, int requestCode, boolean ask, String extra, boolean giveUp) {
        if (activity == null || activity.isFinishing() || giveUp) {
            return;
        }
        if (ask) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return;
        }
        boolean canAsk = false;
        for (String p : permissions) {
            canAsk |= ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
        }
        String message = activity.getString(R.string.permission_err) + (extra != null ? "\n\n" + extra : "");
        DialogFactory.Builder builder = new DialogFactory.Builder(activity).setCustomMessage(message);
        if (canAsk) {
            builder.setConfirmButtonRes(R.string.ok, (d, w) -> ActivityCompat.requestPermissions(activity, permissions, requestCode));
        } else {
            builder.setConfirmButtonRes(R.string.settings, (d, w) -> openAppSettings(activity));
        }
        builder.setCancelButtonRes(R.string.cancel, null).create().show();
    }

    public static void requestSinglePermission(Activity activity, String permission, int requestCode, boolean ask, String extra, boolean giveUp) {
        requestMultiplePermissions(activity, new String[]{permission}, requestCode, ask, extra, giveUp);
    }

    public static void requestPermission(Activity activity, String permission, int requestCode, boolean ask, String extra, boolean giveUp) {
        requestSinglePermission(activity, permission, requestCode, ask, extra, giveUp);
    }

    public static void onPermissionDenied(Activity activity, String permission, int requestCode, boolean ask, String extra, boolean giveUp) {
        requestSinglePermission(activity, permission, requestCode, ask, extra, giveUp);
    }

    /**
     * Explains with message why the permission is needed; accepting asks for it.
     */
    public static void showPermissionRationale(Activity activity, String message, String permission, int requestCode) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new DialogFactory.Builder(activity)
                .setCustomMessage(message)
                .setConfirmButtonRes(R.string.ok, (d, w) -> ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode))
                .setCancelButtonRes(R.string.cancel, null)
                .create().show();
    }

    /**
     * From Android 11 on the app needs all-files access; before, the storage write permission.
     */
    public static boolean hasStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Aplicacion.instance.showToastResourceOnMain(R.string.permission_err, 1, 4);
        }
    }

    /**
     * Closes the activity's progress dialog and starts the map screen afresh: CLEAR_TOP closes
     * the screens above it, and an open map screen is recreated, so it loads what was just
     * prepared.
     */
    public static void launch(MiSherlockFragmentActivity activity) {
        activity.dismissProgressDialog();
        if (activity.isFinishing()) {
            return;
        }
        activity.startActivity(new Intent(activity, ActivityMap2.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
