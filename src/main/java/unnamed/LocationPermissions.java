/*
 * Checks location permission through the Mapbox PermissionsManager, and rejects a null context
 * with IllegalArgumentException instead of passing it on.
 */
package unnamed;

import android.content.Context;

import com.mapbox.common.location.compat.permissions.PermissionsManager;

public abstract class LocationPermissions {
    public static boolean hasLocationPermission(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        return PermissionsManager.areLocationPermissionsGranted(context);
    }
}
