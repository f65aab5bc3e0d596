package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obdera.oruxmaps.Aplicacion;

/**
 * This class provides utility methods for network connections.
 * It checks for network connectivity and provides information about the network state.
 */
public abstract class NetworkUtils {
    public abstract static class MeteredHelper {
        /**
         * Reports on whichever network is active at the moment of the call.
         */
        public static boolean isMetered(ConnectivityManager cm){
            return cm.isActiveNetworkMetered();
        }
    }

    public static boolean isMetered(ConnectivityManager cm){
        return MeteredHelper.isMetered(cm);
    }

    /**
     * Checks if the device is connected to a WiFi network.
     *
     * @return boolean True if connected to a WiFi network, false otherwise.
     */
    public static boolean isWifiConnected() {
        // Uses the application instance rather than a caller's context.
        WifiManager wifiManager = (WifiManager) Aplicacion.instance.getSystemService( Context.WIFI_SERVICE);

        // Disabled WiFi or missing connection info yields false.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // Only a fully completed supplicant association counts. Associating or
                // authenticating states report false.
                return wifiInfo.getSupplicantState() == SupplicantState.COMPLETED;
            }
        }
        return false;
    }

    /**
     * Checks the online state through {@link ConnectivityHelper}.
     *
     * @param context The context.
     * @return boolean The result of {@link ConnectivityHelper}.
     */
    public static boolean isOnline(Context context) {
        // Depends entirely on ConnectivityHelper. This class adds no checks of its own.
        return ConnectivityHelper.isOnline(context);
    }

    /**
     * Checks if there is an active network connection.
     *
     * @return boolean True if there is an active network connection, false otherwise.
     */
    public static boolean hasActiveNetwork() {
        // A missing system service is reported as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) Aplicacion.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network.
        return networkInfo != null && networkInfo.isConnected();
    }
}
