/*
 * Enables or disables an app component class through PackageManager, logging the outcome at debug
 * level and swallowing any failure.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.work.Logger;

public abstract class ComponentHelper {
   public static final String TAG = Logger.tagWithPrefix("PackageManagerHelper");

   public static void setComponentEnabled(Context context, Class<?> klazz, boolean enabled) {
      try {
         PackageManager pm = context.getPackageManager();
         ComponentName componentName = new ComponentName(context, klazz.getName());
         // 1 and 2 are PackageManager's enabled and disabled component states; the flag 1 passed
         // below is DONT_KILL_APP.
         int newState = enabled ? 1 : 2;
         pm.setComponentEnabledSetting(componentName, newState, 1);
         Logger.get().debug(TAG, String.format("%s %s", klazz.getName(), enabled ? "enabled" : "disabled"));
      } catch (Exception e) {
         Logger.get().debug(TAG, String.format("%s could not be %s", klazz.getName(), enabled ? "enabled" : "disabled"), e);
      }

   }
}
