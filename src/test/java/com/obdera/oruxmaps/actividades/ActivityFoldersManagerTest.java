/*
 * Follows the track list's new-folder button into the folder manager. It adds a folder through the
 * dialog that menu item 1 opens, then checks the name twice: first in the screen's own list right
 * after confirming, then among WptFolders' stored names once the screen is paused.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import com.obdera.oruxmapsIGN.R;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import unnamed.WptFolders;

/** The folder manager the track list opens: a folder added there is kept. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFoldersManagerTest {

    @Test
    public void addsAFolder() throws Exception {
        ActivityTracks list = ActivityTracksTest.open();
        list.findViewById(R.id.new_folder).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityFoldersManager.class.getName(), next.getComponent().getClassName());

        ActivityController<ActivityFoldersManager> c = Robolectric.buildActivity(ActivityFoldersManager.class, next).setup();
        ActivityFoldersManager a = c.get();
        // The dialog is opened here and fetched next with getLatestDialog, so no other dialog may
        // open between the two calls.
        a.onOptionsItemSelected(new RoboMenuItem(1));
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_value)).setText("Alps 2024");
        d.findViewById(R.id.confirm_button).performClick();
        // Right after confirming, the new title is only in the screen's list, which is why the
        // stored names are checked after pause.
        assertTrue(a.folderTitles.contains("Alps 2024"));
        c.pause(); // the folders are written when the screen is left
        assertTrue(Arrays.asList(WptFolders.getFolderNames()).contains("Alps 2024"));
    }
}
