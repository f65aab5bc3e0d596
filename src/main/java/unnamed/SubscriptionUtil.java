/*
 * Decides gold subscription status from the purchases the dispatcher holds. It also supplies a
 * key, taken from settings or from an encoded constant. The current time comes from the tracker's
 * best last location when one exists, otherwise from the system clock.
 */
package unnamed;

import android.location.Location;

import com.android.billingclient.api.Purchase;
import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

public abstract class SubscriptionUtil {

    public static boolean hasGoldSubscription() {
        long currentTime = getCurrentTime();
        List<Purchase> purchases = Aplicacion.instance.getDispatcher().items;
        for (Purchase p : purchases) {
            // Purchases in state 0 are skipped. Any other purchase listing gold_yearly or
            // gold_monthly returns true.
            if (p.getPurchaseState() == 0)
                continue;

            final long end = p.getPurchaseTime();
            java.time.Duration.between(java.time.Instant.ofEpochMilli(currentTime), java.time.Instant.ofEpochMilli(end));
            final List<String> ids = p.getProducts();
            for (final String productId : ids) {
                switch (productId) {
                    case "gold_yearly":
                    case "gold_monthly":
                        return true;


                }
            }
        }
        return false;
    }

    public static String getFallbackKey() {
        return StringDecoder.decode("GwFIFhIuVyMBBgBaCgJ7ED0DESUgMEZ/WCIOFi4zX1dYX14yAiMeClEiDjIyP0MmVw4fJVo7TXR6IgYUZil1EBcFGEUeNhcLPmx3cFxaUA8SOgoVDB1TJTc", "kjfskdfjkii89HJuuUhGYy565ggYGy565jjhUuhhbgy");
    }

    public static String getStoredKey() {
        // A null or empty setting falls back to the encoded constant.
        if (Aplicacion.instance.settings.storedKey != null && !Aplicacion.instance.settings.storedKey.isEmpty())
            return Aplicacion.instance.settings.storedKey;
        return StringDecoder.decode("GwFIFhIuVyMBBgBaCgJ7ED0DESUgMEZ/WCIOFi4wTXgHL1gyOCBdMiYPEiUQKwomMA0dMgQ/VHQfAwwsAjEwAC1WBW8zDGkJEH8PGxATLg0cADkEVU0yBBVDIScQBg8uC18", "kjfskdfjkii89HJuuUhGYy565ggYGy565jjhUuhhbgy");
    }

    public static long getCurrentTime() {
        final Location bestLastLocation = GpsTracker.getInstance().getBestLastLocation(true);
        // A location time of 0 is treated as no location.
        if (bestLastLocation != null && bestLastLocation.getTime() != 0) {
            return bestLastLocation.getTime();
        }
        return System.currentTimeMillis();
    }
}
