package unnamed;

import android.app.Activity;

/**
 * Runs an action that needs the app's online service only when the device has a usable network;
 * otherwise runs the fallback (the screens show "service not available"). Both run on the UI
 * thread of the activity; nothing runs once the activity is gone or finishing.
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    public static void runIfServiceAvailable(Activity activity, Runnable onAvailable, Runnable onUnavailable) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        boolean online = NetworkUtils.isOnline(activity);
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            Runnable action = online ? onAvailable : onUnavailable;
            if (action != null) {
                action.run();
            }
        });
    }

    public static void checkAvailability(Activity activity, Runnable onAvailable, Runnable onUnavailable) {
        runIfServiceAvailable(activity, onAvailable, onUnavailable);
    }

    public static void runIfPermitted(Activity activity, Runnable onAvailable, Runnable onUnavailable) {
        runIfServiceAvailable(activity, onAvailable, onUnavailable);
    }

    public static void runWithPermission(Activity activity, Runnable onAvailable, Runnable onUnavailable) {
        runIfServiceAvailable(activity, onAvailable, onUnavailable);
    }
}
