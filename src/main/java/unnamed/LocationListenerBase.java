package unnamed;

import android.location.LocationListener;
import android.os.Bundle;

/**
 * LocationListener for subclasses that only handle onLocationChanged; the provider callbacks do
 * nothing.
 */
public abstract class LocationListenerBase implements LocationListener {

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
