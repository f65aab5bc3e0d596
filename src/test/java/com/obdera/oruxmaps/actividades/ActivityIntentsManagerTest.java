/*
 * Checks the screen that keeps the list of apps the position can be shared with. The screen is
 * opened through the preferences intent and starts with two entries. One entry is added through
 * the options-menu dialog with a name and a URI template, and the first row is deleted through its
 * list dialog and a confirmation. Pausing the screen then has to leave both remaining entries in
 * the default preferences under "_set_intents".
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import unnamed.AlertBuilder;
import unnamed.ProfileUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
public class ActivityIntentsManagerTest {

    @Test
    public void anAppToShareThePositionWithIsAddedAndAnotherDeleted() throws Exception {
        MapsScreens.started();
        Intent intent = MapsScreens.fromPreference(ActivityPreferencesXML2.TO_MAPAS, "share_maps");
        // setup() runs the activity through create, start and resume, and visible() attaches its
        // window, so the RecyclerView lays out rows for getChildAt below.
        ActivityController<ActivityIntentsManager> controller = Robolectric.buildActivity(ActivityIntentsManager.class, intent).setup().visible();
        ActivityIntentsManager screen = controller.get();
        idle();
        assertEquals(2, screen.getDataCount()); // geo: and OpenStreetMap, the first time

        // Menu item id 1 opens the add dialog, which is then read back as the latest dialog.
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_name)).setText("Local viewer");
        ((EditText) edit.findViewById(R.id.et_uri)).setText("http://127.0.0.1/?p={lat},{lon}");
        edit.findViewById(R.id.confirm_button).performClick();
        idle();
        // The count goes from 2 to 3, and the new entry is laid out last, at row 2.
        assertEquals(3, screen.getDataCount());
        assertEquals("Local viewer", ((TextView) screen.recyclerView.getChildAt(2).findViewById(R.id.text)).getText().toString());

        // the first one is deleted
        screen.recyclerView.getChildAt(0).performClick();
        // In the dialog of the first row, list item 1 picks deletion, and the positive button of
        // the following AlertBuilder confirms it.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        idle();
        assertEquals(2, screen.getDataCount());

        // The set is read only after pause(), as the test expects the list to be written then.
        controller.pause();
        Set<String> saved = ProfileUtils.getDefaultPrefs().getStringSet("_set_intents", null);
        assertEquals(2, saved.size());
        // Stored fields are joined by '|', so the empty field between the name and the URI shows
        // as "||".
        assertTrue(saved.toString(), saved.contains("Local viewer||http://127.0.0.1/?p={lat},{lon}|android.intent.action.VIEW|2"));
    }
}
