/*
 * Hands a designed form to the list manager as though the builder had returned it, leaves the
 * screen with the home item, and then reads the forms back through FormManager. The check is that
 * exactly one waypoint type named after the form exists and that it carries both fields.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.WptsTestUtil.idleUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.obdera.oruxmaps.modelo.form.FormManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import unnamed.WaypointIcon;

@RunWith(RobolectricTestRunner.class)
public class ActivityFormListManagerTest {
    @Before
    public void start() throws Exception {
        WptsTestUtil.appStarted();
    }


    @Test
    public void savesADesignedFormForTheWaypointEditor() throws Exception {
        ActivityFormListManager m = Robolectric.buildActivity(ActivityFormListManager.class).setup().get();
        // The builder's result is passed to onActivityResult directly, so the builder screen never
        // has to be started from here.
        m.onActivityResult(999, Activity.RESULT_OK, ActivityFormBuilderTest.designForm());
        m.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Saving is tied to leaving the screen, so the reads below wait until the activity is
        // finishing.
        idleUntil(m::isFinishing);
        FormManager.reset();
        assertEquals(1, FormManager.getFormsAsWptType().size());
        WaypointIcon form = FormManager.getFormsAsWptType().get(0);
        assertEquals("Inventario", form.name);
        // The form's JSON is read back from getRemoteUrl(), and decoding it gives the two fields
        // designForm added.
        assertEquals(2, com.obdera.oruxmaps.modelo.form.FormPrinter.fromString(form.getRemoteUrl()).size());
    }
}
