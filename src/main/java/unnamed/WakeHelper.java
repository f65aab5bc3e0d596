/*
 * Holds one shared partial wake lock, created on the first acquire, so the CPU keeps running with
 * the screen off until release.
 */
package unnamed;

import android.content.Context;
import android.os.PowerManager;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Keeps the CPU running while a recording asks to stay awake.
 */
public abstract class WakeHelper {
    public static PowerManager.WakeLock wakeLock;

    public static synchronized void acquire() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) Aplicacion.instance.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "om:keepAwake");
            // Not reference counted, so repeated acquire calls need only one release.
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) wakeLock.acquire();
    }

    public static synchronized void release() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }
}
