package unnamed;

import android.net.ConnectivityManager;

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
}
