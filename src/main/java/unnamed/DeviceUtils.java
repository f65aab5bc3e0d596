/*
 * Reads which hardware features the package manager reports for this device and packs them into
 * one int, with one bit per feature.
 */
package unnamed;

import android.content.pm.PackageManager;

import com.obdera.oruxmaps.Aplicacion;

/**
 * The device's hardware as bit flags (AppSettings.deviceFlags).
 */
public final class DeviceUtils {
    /**
     * Each flag is its own power of two, so flags combine with | and are tested with &. For
     * example, GPS plus barometer gives 5.
     */
    public static final int GPS = 1, COMPASS = 2, BAROMETER = 4, BLUETOOTH_LE = 8, TELEPHONY = 16;

    private DeviceUtils() {
    }

    public static int getDeviceFlags() {
        PackageManager pm = Aplicacion.instance.getPackageManager();
        int flags = 0;
        if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) flags |= GPS;
        if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) flags |= COMPASS;
        if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER)) flags |= BAROMETER;
        if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) flags |= BLUETOOTH_LE;
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) flags |= TELEPHONY;
        return flags;
    }
}
