/*
 * Checks the custom waypoint type manager. The first test opens it from the waypoint list's menu
 * action 10 and creates a type through the new-type dialog. It then leaves with home and looks for
 * the new id in customwpts.txt under baseDir and in the type registry. The second test opens the
 * manager directly, creates a type, opens its options by clicking its row, then deletes it and
 * confirms.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.WptsTestUtil.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AlertBuilder;
import unnamed.Waypoint;
import unnamed.WaypointIcon;

@RunWith(RobolectricTestRunner.class)
public class ActivityWptTiposManagerTest {
    @Before
    public void start() throws Exception {
        WptsTestUtil.appStarted();
    }

    @Test
    public void aNewTypeIsSavedToTheCustomTypesFileOnLeaving() throws Exception {
        ActivityWaypoints list = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        idleUntil(() -> list.allowFolders);
        list.onMenuAction(10);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityWptTiposManager.class.getName(), opened.getComponent().getClassName());

        ActivityWptTiposManager m = Robolectric.buildActivity(ActivityWptTiposManager.class, opened).setup().get();
        // nextId before creation is the id the new type gets; after creation it must be one
        // higher.
        int id = m.nextId;
        ActivityMap2Test.pressMenuItem(m, R.id.menu_new_tipo);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.Tv_tipo)).setText("Fuente");
        ((EditText) d.findViewById(R.id.Tv_msg)).setText("Agua");
        d.findViewById(R.id.confirm_button).performClick();
        assertEquals(1, m.getDataCount());
        assertEquals(id + 1, m.nextId);

        m.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idleUntil(m::isFinishing);
        // The file name is joined to baseDir by plain string concatenation.
        File file = new File(m.aplicacion.settings.baseDir + "customwpts.txt");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file text is the failure message, so a mismatch shows what was written.
        assertTrue(text, text.contains(id + "|2|Fuente|Agua|"));
        boolean known = false;
        // |= makes known true if any registered type has the new id as its iconIndex.
        for (Object o : Waypoint.getTypeRegistry().getTypes()) known |= ((WaypointIcon) o).iconIndex == id;
        assertTrue(known);
    }

    @Test
    public void aTypeIsDeletedThroughTheLastEntryOfItsOptions() throws Exception {
        // visible() lets the recycler lay out rows that can then be clicked.
        ActivityWptTiposManager m = Robolectric.buildActivity(ActivityWptTiposManager.class).setup().visible().get();
        m.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_tipo));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.Tv_tipo)).setText("Cueva");
        d.findViewById(R.id.confirm_button).performClick();
        // Waits until the new type's row is laid out before clicking it.
        idleUntil(() -> m.recyclerView.getChildCount() == 1);
        m.recyclerView.getChildAt(0).performClick();
        ActivityRouteCreationTest.choose(2); // delete
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        // The count is read right after the confirmation click, with no idling.
        assertEquals(0, m.getDataCount());
    }
}
