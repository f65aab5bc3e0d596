/*
 * Static pass-throughs: one returns the notification URI registered on a Cursor, and the other
 * asks ActivityManager whether the device is low-RAM.
 */
package unnamed;

import android.app.ActivityManager;
import android.database.Cursor;
import android.net.Uri;

public abstract class CursorAndMemoryUtils {
    public static Uri getNotificationUri(Cursor c) {
        return c.getNotificationUri();
    }

    public static boolean isLowRamDevice(ActivityManager activityManager) {
        return activityManager.isLowRamDevice();
    }
}
