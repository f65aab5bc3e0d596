/*
 * Static hook taking an activity and a flag; its body is empty.
 */
package unnamed;

import android.app.Activity;

public abstract class ActivityUtils {
    public static void configureWindow(Activity activity, boolean enabled) {
    }
}
