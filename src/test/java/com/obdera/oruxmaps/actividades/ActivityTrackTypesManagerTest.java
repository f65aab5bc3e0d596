package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import com.obdera.oruxmapsIGN.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import unnamed.TrackTypes;

/** The manager of the user's own track types: a type added here is saved and offered with the built-in ones. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackTypesManagerTest {

    @Test
    public void addsACustomTrackType() throws Exception {
        ActivityTracksTest.started();
        ActivityController<ActivityTrackTypesManager> c = Robolectric.buildActivity(ActivityTrackTypesManager.class).setup();
        ActivityTrackTypesManager a = c.get();
        // the list screen's toolbar is its action bar, with the screen's title and its menu (add)
        assertEquals(a.getString(R.string.wpt_trk_types_mng), a.getSupportActionBar().getTitle().toString());
        assertNotNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(1));
        a.onOptionsItemSelected(new RoboMenuItem(1));
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_value)).setText("Kayak");
        d.findViewById(R.id.confirm_button).performClick();
        assertEquals(1, a.getDataCount());
        c.pause();
        int id = TrackTypes.getIdByName("Kayak");
        assertTrue(String.valueOf(id), id >= 100000); // custom ids start above the built-in ones
        boolean listed = false;
        for (TrackTypes.Entry e : (List<TrackTypes.Entry>) TrackTypes.getTypes()) listed |= e.name.equals("Kayak");
        assertTrue(listed);
    }
}
