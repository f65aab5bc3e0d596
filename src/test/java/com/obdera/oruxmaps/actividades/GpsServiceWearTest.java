/*
 * Checks the watch GPS service's lifecycle under Robolectric. Creating it puts it in the
 * foreground; binding it with a "minTime" extra of 5000 takes a wake lock; destroying it releases
 * that lock and leaves the foreground.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceWearTest {

    /** The GPS service the watch binds: in the foreground while it lives, holding the CPU awake while bound. */
    @Test
    public void runsInTheForegroundAndHoldsAWakeLockWhileBound() {
        GpsServiceWear service = Robolectric.buildService(GpsServiceWear.class).create().get();
        assertEquals(444, shadowOf(service).getLastForegroundNotificationId());
        // Binding is what takes the wake lock, so the latest lock the power manager shadow
        // recorded is read only after this call.
        service.onBind(new Intent().putExtra("minTime", 5000L));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        service.onDestroy();
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
