package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import com.obdera.oruxmapsIGN.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.Track;
import unnamed.TrackDbOps;

/** The track detail screen: shows a stored track and saves an edit of it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRouteCreationTest {

    @Test
    public void editsTheNameOfAStoredTrack() throws Exception {
        Track t = ActivityTracksTest.storeTrack("Summit");
        ActivityTracksTest.started();
        ActivityRouteCreation a = Robolectric.buildActivity(ActivityRouteCreation.class, new Intent().putExtra("track_id", t.dbId)).setup().get();
        EditText name = a.findViewById(R.id.Et_name);
        ActivityTracksTest.waitFor(() -> "Summit".equals(name.getText().toString()));
        name.setText("Summit loop");
        a.onClickOk(null);
        ActivityTracksTest.waitFor(a::isFinishing);
        assertEquals("Summit loop", TrackDbOps.loadTrack(t.dbId, false, false, false).getName());
    }
}
