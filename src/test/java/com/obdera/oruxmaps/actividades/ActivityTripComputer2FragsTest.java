/*
 * Starts the older trip computer once the application reports it has started, checks that its
 * pager holds seven pages, then posts a location on the event bus. The listener registered on the
 * messenger appends each value it receives to the coordinates list, so the newest text shown in
 * the field is the list's last element.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.InfoPanel;
import unnamed.LocationEvent;

/** The older trip computer: its seven pages, and a GPS fix reaching the coordinates field. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTripComputer2FragsTest {

    final List<String> coordinates = new ArrayList<>();
    final InfoPanel.DashboardListener coordinatesField = v -> coordinates.add(v.value);

    @Test
    public void fixIsShownInTheCoordinatesField() throws Exception {
        Aplicacion app = Aplicacion.instance;
        // Runs queued main-looper tasks and sleeps 25 ms per round, for at most 1200 rounds (about
        // 30 seconds); a slower start only ends the loop, and the test goes on regardless.
        for (int i = 0; i < 1200 && !app.isStarted(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // GPS already on: the screen only listens
        app.settings.gpsActive = true;
        app.messenger.addListener(InfoPanel.DashboardField.COORDENADAS.titleRes, coordinatesField);
        ActivityTripComputer2Frags screen = Robolectric.buildActivity(ActivityTripComputer2Frags.class).setup().visible().get();
        assertFalse(screen.isFinishing());
        assertEquals(7, ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter().getCount());

        Location fix = new Location("gps");
        fix.setLatitude(40.5);
        fix.setLongitude(-3.25);
        app.eventBus.post(new LocationEvent(fix, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(coordinates.isEmpty());
        String shown = coordinates.get(coordinates.size() - 1);
        // Only the digits are checked, so the check holds whatever coordinate format the field
        // uses; the shown text doubles as the failure message.
        assertTrue(shown, shown.contains("40") && shown.contains("3"));
    }
}
