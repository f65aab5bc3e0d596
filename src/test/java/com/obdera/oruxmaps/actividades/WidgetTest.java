/*
 * Checks the home-screen widget's buttons. Widget.createPendingIntent builds each button's
 * PendingIntent from a key, "1" to "6". Keys "1" to "5" carry the receiver's four recording
 * actions and its waypoint action, and "6" opens the map screen. Sending "1" and then "4" must
 * start and then stop recording, as the settings flag shows.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.GpsServiceTest.gps;
import static com.obdera.oruxmaps.actividades.GpsServiceTest.awaitWorkers;
import static com.obdera.oruxmaps.actividades.GpsServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget: its buttons send the broadcast API's actions, and it shows the recording state. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    static String action(PendingIntent button) {
        // Reads the intent kept in the PendingIntent's shadow, since PendingIntent offers no
        // public way to read it.
        return shadowOf(button).getSavedIntent().getAction();
    }

    /**
     * The widget's buttons are the broadcast API's actions (Robolectric's widget host takes no update by
     * ComponentName, so the buttons' intents are read where updateWidgetViews binds them).
     */
    @Test
    public void recordButtonStartsRecordingAndStopEndsIt() throws Exception {
        Aplicacion app = Aplicacion.instance;
        gps();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creates one widget instance, so the later update has a widget to bind its views to.
        widgets.createWidget(Widget.class, R.layout.widget);
        assertEquals(TaskIntentReceiver.ACTION_START_RECORD_NEWTRACK, action(Widget.createPendingIntent(app, "1")));
        assertEquals(TaskIntentReceiver.ACTION_START_RECORD_NEWSEGMENT, action(Widget.createPendingIntent(app, "2")));
        assertEquals(TaskIntentReceiver.ACTION_START_RECORD_CONTINUE, action(Widget.createPendingIntent(app, "3")));
        assertEquals(TaskIntentReceiver.ACTION_STOP_RECORD, action(Widget.createPendingIntent(app, "4")));
        assertEquals(TaskIntentReceiver.ACTION_NEW_WAYPOINT, action(Widget.createPendingIntent(app, "5")));
        assertEquals(ActivityMap2.class.getName(), shadowOf(Widget.createPendingIntent(app, "6")).getSavedIntent().getComponent().getClassName());

        // send delivers the broadcast. idle runs it on the main looper, and awaitWorkers lets
        // background work finish before the flag is read.
        Widget.createPendingIntent(app, "1").send();
        idle();
        awaitWorkers();
        assertTrue(app.settings.recording);
        // Redraws the widget while recording is on, before the stop button is sent.
        Widget.updateWidgetViews(app);
        Widget.createPendingIntent(app, "4").send();
        idle();
        awaitWorkers();
        assertTrue(!app.settings.recording);
    }
}
