/*
 * Robolectric test that opens the ANT+ device search where the ANT+ plugin service is missing, and
 * checks that the screen finishes itself with result code 1, the DEPENDENCY_NOT_INSTALLED request
 * result in its result intent, and no devices found.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.RequestResult;

/** The ANT+ sensor search without the ANT+ plugin service on the phone: the screen closes with the "not installed" result. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAntDeviceSearchTest {

    @Test
    public void withoutTheAntServiceTheSearchEndsNotInstalled() {
        ActivityAntDeviceSearch screen = Robolectric.buildActivity(ActivityAntDeviceSearch.class).setup().get();
        // Runs the work posted while the screen started, before its finish and result are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(screen).getResultCode());
        // The request result travels as its int code under the plugin's result extra key; 0 is
        // only the default when the key is absent.
        assertEquals(RequestResult.DEPENDENCY_NOT_INSTALLED.getResultCode(), shadowOf(screen).getResultIntent()
                .getIntExtra("com.dsi.ant.antplus.pluginsampler.multidevicesearch.result", 0));
        assertTrue(screen.foundDevices.isEmpty());
    }
}
