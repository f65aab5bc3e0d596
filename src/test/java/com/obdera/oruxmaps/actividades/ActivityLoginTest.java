/*
 * Builds ActivityLogin with create() only, waits for a toast, then expects the screen to be
 * finishing with the only_donate2 notice.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The own-server account screen belongs to the paid editions. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

    @Test
    public void thisFreeEditionClosesItWithTheDonateNotice() {
        Uploads.started();
        ActivityLogin screen = Robolectric.buildActivity(ActivityLogin.class).create().get();
        // The test polls until a toast exists, since the notice can arrive after create() returns.
        Uploads.await(() -> !Uploads.toasts().isEmpty());

        assertTrue(screen.isFinishing());
        assertTrue(Uploads.toasted(screen.getString(R.string.only_donate2)));
    }
}
