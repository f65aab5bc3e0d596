/*
 * The editor is opened on a track stored here with a latitude and longitude, and an online map
 * source on a loopback address is written and reloaded first. Each step waits through waitFor,
 * which idles the main looper between polls, because route loading and saving finish off the main
 * thread. The final checks load the result's new track from the database and compare it with the
 * waypoint that was added.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.nortanex.amazingspinner.AmazingSpinner;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.AlertBuilder;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackPoint2;
import unnamed.Waypoint;

/** The route editor on a saved route: add a waypoint, undo it, add it again, switch to drawing and save to the database. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRouteEditorTest {

    /**
     * Polls up to 2400 times, idling the main looper before each 25 ms sleep, about 60 s in all;
     * the closing assert checks once more, so a timeout fails the test.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void waypointAddedUndoneAddedAndSaved() throws Exception {
        waitFor(Aplicacion.instance::isStarted);   // screens opened before the start completes close at once
        Track t = new Track();
        t.setName("Editable");
        List<TrackPoint2> pts = new ArrayList<>();
        // Five points: the first value runs from -3.700 to -3.696 in steps of 0.001, the second
        // stays at 40.40, and the last runs from 1,000,000 to 1,040,000 in steps of 10,000; the
        // editor's lon of -3.698 below matches point i = 2.
        for (int i = 0; i < 5; i++) pts.add(new TrackPoint2(-3.70 + i * 0.001, 40.40, 650, 1_000_000L + i * 10_000L));
        t.setPoints(pts);
        t.accumulateSegments();
        long id = TrackDbOps.saveTrackAndGetId(t);
        // the app's default online map, its tiles from this machine
        try (FileWriter w = new FileWriter(new File(Aplicacion.instance.settings.mapsDir, "onlinemapsources.xml"))) {
            w.write("<onlinemapsources><onlinemapsource uid=\"9001\"><name>OpenStreetMap Mapnik</name>"
                    + "<url><![CDATA[http://127.0.0.1:9/{$z}/{$x}/{$y}.png]]></url><minzoom>2</minzoom><maxzoom>17</maxzoom>"
                    + "<projection>MERCATORESFERICA</projection><servers></servers><cacheable>0</cacheable>"
                    + "</onlinemapsource></onlinemapsources>");
        }
        // Reloaded so the new sources file is read before the editor opens.
        Aplicacion.instance.logger.onlineMaps.load();
        assertTrue(id > 0);

        Intent intent = new Intent(Aplicacion.instance, ActivityRouteEditor.class)
                .putExtra("track", id).putExtra("lat", 40.40).putExtra("lon", -3.698);
        ActivityController<ActivityRouteEditor> c = Robolectric.buildActivity(ActivityRouteEditor.class, intent).setup();
        ActivityRouteEditor editor = c.get();
        // The route is loaded asynchronously, so the buttons are only pressed once it is set.
        waitFor(() -> editor.route != null);

        editor.findViewById(R.id.Bt_wpt).performClick();
        // Adding and undoing change the waypoint list at once, with no wait needed.
        assertEquals(1, editor.route.getWaypoints().size());
        editor.findViewById(R.id.Bt_undo).performClick();
        assertEquals(0, editor.route.getWaypoints().size());
        editor.findViewById(R.id.Bt_wpt).performClick();
        Waypoint added = (Waypoint) editor.route.getWaypoints().get(0);
        // the editing modes: the third one draws
        AmazingSpinner modes = editor.findViewById(R.id.sp_selector);
        assertEquals(3, modes.getAdapter().getCount());
        // Position 2 is the third of the three modes.
        modes.getOnItemClickListener().onItemClick(null, null, 2, 2);
        assertEquals(ActivityRouteEditor.EditMode.DRAW, editor.mode);

        editor.onOptionsItemSelected(new RoboMenuItem(1));     // save
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        long saved_id = shadowOf(editor).getResultIntent().getLongExtra("tk_id", -1);
        assertTrue(saved_id > id);                              // the edited route, stored as a new track

        Track saved = TrackDbOps.loadTrack(saved_id, true, true, false);
        assertEquals(1, saved.getWaypoints().size());
        // The waypoint's latitude must survive the round trip to within 1e-6.
        assertEquals(added.latitude, ((Waypoint) saved.getWaypoints().get(0)).latitude, 1e-6);
        // All five points of the original track are kept in the saved copy.
        assertEquals(5, saved.size());
    }
}
