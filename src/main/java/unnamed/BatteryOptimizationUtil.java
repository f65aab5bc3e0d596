package unnamed;

import android.os.PowerManager;

/**
 * Utility class for checking app battery optimization status.
 */
public abstract class BatteryOptimizationUtil {

    /**
     * Checks if the given package is currently battery-optimized.
     *
     * @return true if the package is battery optimized, false otherwise
     */
    public static boolean isBatteryOptimized(PowerManager powerManager, String packageName) {
        // True when the package is not exempt from battery optimization.
        return !powerManager.isIgnoringBatteryOptimizations(packageName);
    }
}
