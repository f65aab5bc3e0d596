/*
 * Drives the waypoint editor and checks what reaches the track database. The activity is started
 * with either a lat/lon (and optional alt) position or the poi_id of a stored waypoint. Menu item
 * 2 saves; the tests then wait with idleUntil until the screen finishes, and read the row back by
 * the returned wpt_id or the known id. Other tests check that an out-of-range latitude keeps the
 * screen open with a toast, and that a form result from onActivityResult is stored as a FORM
 * overlay. The last checks that the type picker's second tab shows the direction types with their
 * bitmaps.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.WptsTestUtil.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import unnamed.MediaOpener;
import unnamed.TrackDatabase;
import unnamed.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class ActivityWptCreationTest {
    @Before
    public void start() throws Exception {
        WptsTestUtil.appStarted();
    }


    @Test
    public void createsAWaypointAtTheGivenPosition() throws Exception {
        Intent i = new Intent().putExtra("lat", 42.5).putExtra("lon", 1.25).putExtra("alt", 1200f);
        ActivityWptCreation a = Robolectric.buildActivity(ActivityWptCreation.class, i).setup().get();
        a.nameText.setText("Cabaña");
        a.descrText.setText("libre");
        // After item 2, the test waits with idleUntil for isFinishing instead of checking right
        // away.
        a.onOptionsItemSelected(new RoboMenuItem(2));
        idleUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // wpt_id carries the saved row's id; -1 is the default if the extra is absent.
        long id = shadowOf(a).getResultIntent().getLongExtra("wpt_id", -1);
        Waypoint row = TrackDatabase.getInstance().getPoi(id, false);
        assertNotNull(row);
        assertEquals("Cabaña", row.getName());
        assertEquals("libre", row.getDescription());
        // Coordinates are compared with a tolerance of 1e-6 degrees.
        assertEquals(42.5, row.latitude, 1e-6);
        assertEquals(1.25, row.longitude, 1e-6);
        assertEquals(1200f, row.altitude, 0.01f);
    }

    @Test
    public void editsAStoredWaypoint() throws Exception {
        Waypoint w = new Waypoint(null, 0, 0, -3.7, 40.4, 600f, new Date(), 1, "Old", "");
        TrackDatabase.getInstance().saveWaypoint(w);
        ActivityWptCreation a = Robolectric.buildActivity(ActivityWptCreation.class, new Intent().putExtra("poi_id", w.id)).setup().get();
        // The name field is checked only once the activity's waypoint field is set.
        idleUntil(() -> a.waypoint != null);
        assertEquals("Old", a.nameText.getText().toString());
        a.nameText.setText("New");
        // The latitude is typed with a comma as the decimal separator, and "40,45" must be stored
        // as 40.45.
        a.latText.setText("40,45");
        a.onOptionsItemSelected(new RoboMenuItem(2));
        idleUntil(a::isFinishing);
        Waypoint row = TrackDatabase.getInstance().getPoi(w.id, false);
        assertEquals("New", row.getName());
        assertEquals(40.45, row.latitude, 1e-6);
    }

    @Test
    public void refusesAPositionOutOfRange() throws Exception {
        ActivityWptCreation a = Robolectric.buildActivity(ActivityWptCreation.class, new Intent().putExtra("lat", 1.0).putExtra("lon", 1.0)).setup().get();
        // 95 is outside the latitude range of -90 to 90.
        a.latText.setText("95");
        a.onOptionsItemSelected(new RoboMenuItem(2));
        assertFalse(a.isFinishing());
        // The toast's view is searched for the wc_bad_coords text, so the check does not depend on
        // how the toast lays out its text.
        assertTrue(WptsTestUtil.texts(ShadowToast.getLatestToast().getView()).contains(a.getString(com.obdera.oruxmapsIGN.R.string.wc_bad_coords)));
    }

    @Test
    public void keepsAFilledFormWithTheWaypoint() throws Exception {
        Intent i = new Intent().putExtra("lat", 42.5).putExtra("lon", 1.25);
        ActivityWptCreation a = Robolectric.buildActivity(ActivityWptCreation.class, i).setup().get();
        android.os.Bundle fields = new android.os.Bundle();
        fields.putString("Especie", "Roble");
        a.onActivityResult(989, Activity.RESULT_OK, new Intent().putExtra("data", "Inventario\nEspecie \u21a3 Roble\n").putExtra("bundle", fields));
        a.onOptionsItemSelected(new RoboMenuItem(2));
        idleUntil(a::isFinishing);
        // Here the second argument is true, where the test goes on to read the row's overlays.
        Waypoint row = TrackDatabase.getInstance().getPoi(shadowOf(a).getResultIntent().getLongExtra("wpt_id", -1), true);
        // The form is the first overlay, and its path holds the form text exactly as it was passed
        // in.
        MediaOpener form = row.getOverlays().get(0);
        assertEquals(MediaOpener.MediaType.FORM, form.mediaType);
        assertEquals("Inventario\nEspecie \u21a3 Roble\n", form.getPath());
    }

    /** The type list's second tab holds the direction types, each shown with its own arrow. */
    @Test
    public void theTypeListShowsTheDirectionTypesWithTheirArrows() throws Exception {
        // visible() attaches the window so views report isShown(), which rowOf requires.
        ActivityWptCreation a = Robolectric.buildActivity(ActivityWptCreation.class,
                new Intent().putExtra("lat", 42.5).putExtra("lon", 1.25)).setup().visible().get();
        a.findViewById(com.obdera.oruxmapsIGN.R.id.Sp_TipoWpt).performClick();
        // Waits until the dialog fragment tagged "wpts" is in the fragment manager.
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("wpts") != null);
        android.app.Dialog types = ((androidx.fragment.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag("wpts")).getDialog();
        ((com.google.android.material.tabs.TabLayout) types.findViewById(com.obdera.oruxmapsIGN.R.id.tab_layout)).getTabAt(1).select();
        // A one-element array holds the found row, which is assigned inside the loop condition.
        android.view.View[] row = new android.view.View[1];
        // Rows for the new tab are looked up again after each 100 ms of main-looper time, up to
        // 100 rounds.
        for (int i = 0; i < 100 && (row[0] = rowOf(types.getWindow().getDecorView(), "Continue")) == null; i++)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // If no row is found, the failure message lists every text shown in the dialog.
        assertNotNull(WptsTestUtil.texts(types.getWindow().getDecorView()).toString(), row[0]);
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) row[0].findViewById(com.obdera.oruxmapsIGN.R.id.iv)).getDrawable()).getBitmap();
        // sameAs compares pixel data with the bitmap decoded from direction_continue, not just the
        // object identity.
        assertTrue(shown.sameAs(android.graphics.BitmapFactory.decodeResource(a.getResources(), com.obdera.oruxmapsIGN.R.drawable.direction_continue)));
    }

    /** The shown row of the type list whose name is that text. */
    static android.view.View rowOf(android.view.View v, String name) {
        // A shown TextView whose text equals name exactly counts as a match, and its parent is
        // returned as the row.
        if (v instanceof android.widget.TextView && v.isShown() && name.equals(((android.widget.TextView) v).getText().toString()))
            return (android.view.View) v.getParent();
        // The search is depth-first; the loop runs only for ViewGroups, and the first match in
        // child order wins.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.view.View found = rowOf(((android.view.ViewGroup) v).getChildAt(i), name);
            if (found != null) return found;
        }
        // Null when neither v nor any descendant matches.
        return null;
    }
}
