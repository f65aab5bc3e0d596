/*
 * Registers GPS and network test providers with the system LocationManager and pushes synthetic
 * fixes into the GPS one. It also offers helpers that check the mock-location app op and open
 * developer settings. The constructor clears earlier test providers, then adds and enables both.
 * If any step throws, locationManager becomes null, which turns removeTestProviders and
 * setMockLocation into no-ops. Only the GPS provider is ever given locations.
 */
package unnamed;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class MockLocationProvider {
    public LocationManager locationManager;

    public MockLocationProvider() {
        locationManager =  (LocationManager) Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);

        try {
            // Providers left registered from earlier are cleared first so they can be added again.
            // The flags ask for no network, satellite, cell or monetary cost, but do declare
            // altitude, speed and bearing support.
            removeTestProviders();
            locationManager.addTestProvider(LocationManager.GPS_PROVIDER,
                    false, false, false, false, true,
                    true, true, Criteria.POWER_LOW,
                    Criteria.ACCURACY_FINE);
            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);



            locationManager.addTestProvider(LocationManager.NETWORK_PROVIDER, false, false,
                    false, false, true,
                    true, true, Criteria.POWER_LOW,
                    Criteria.ACCURACY_FINE);
            locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        } catch (Exception e) {
            // Any failure, such as a SecurityException when this app is not the selected mock
            // location app, disables the whole instance.
            locationManager = null;
        }

    }

    public static void showDeveloperPrompt(final Activity context) {
        // The confirm dialog's callback opens developer settings, where the mock location app is
        // chosen.
        ConfirmDialog.show(context.getString(R.string.dev_sett, context.getString(R.string.app_name)), "_gdst", context, () -> openDevSettings(context));
    }


    /**
     * True only when the mock_location app op is MODE_ALLOWED for this process's uid; any
     * exception leaves the result false.
     */
    public static boolean isMockLocationEnabled(Context context) {
        boolean isMock = false;
        try {
            AppOpsManager opsManager = (AppOpsManager) Aplicacion.instance.getSystemService(Context.APP_OPS_SERVICE);
            isMock = (opsManager.checkOp("android:mock_location", android.os.Process.myUid(), "com.obdera.oruxmapsIGN") == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
        }
        return isMock;
    }

    public static void openDevSettings(Activity context) {
        try {
            // On devices without a developer settings screen, the ActivityNotFoundException is
            // swallowed and nothing opens.
            context.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (Exception e) {
        }
    }

    public void removeTestProviders() {
        if (locationManager == null) return;
        // Each provider is disabled and removed in its own try, so a GPS failure, for example when
        // it was never added, still lets the network provider be removed.
        try {
            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false);
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {

        }
        try {
            locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
            locationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {

        }
    }

    public void setMockLocation(double lat, double lon, double alt, long time,
                                float speed, float bearing, float accuracy) {
        if (locationManager == null) return;
        final Location newLocation = new Location(LocationManager.GPS_PROVIDER);
        newLocation.setLatitude(lat);
        newLocation.setLongitude(lon);
        newLocation.setAltitude(alt);

        long ctime = time;
        // A time of zero or below means now, so 0 becomes System.currentTimeMillis().
        if (ctime <= 0) ctime = System.currentTimeMillis();

        newLocation.setTime(ctime);

        newLocation.setSpeed(speed);
        newLocation.setBearing(bearing);
        newLocation.setAccuracy(accuracy);


        // These accuracy setters exist only from API 26; older releases send the fix with just the
        // main accuracy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            newLocation.setBearingAccuracyDegrees(0.1f);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            newLocation.setVerticalAccuracyMeters(1f);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            newLocation.setSpeedAccuracyMetersPerSecond(0.1f);
        }

        // Elapsed realtime must be set because the platform rejects incomplete test locations.
        newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, newLocation);
    }
}
