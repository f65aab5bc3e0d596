/*
 * Binds one row of WaypointInfoBinder's adapter for a ground overlay that has an empty name, a 4×4
 * bitmap and one image attachment. It checks the row's title, its extension area and its arrow.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The rows of the waypoint list that the map shows for the items under a tap. */
@RunWith(RobolectricTestRunner.class)
public class WaypointInfoBinderTest {

    @Test
    public void anUnnamedOverlayRowShowsItsFallbackTitleAndNoExtensions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GroundOverlay overlay = new GroundOverlay(null, 0, 0, 40.4, -3.7, 0f, null, 1, "", "", false);
        // The empty name is what makes the row fall back to the generic ground-overlay title.
        overlay.setName("");
        overlay.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        overlay.addOverlay(new MediaOpener(MediaOpener.MediaType.IMAGEN, "/sdcard/photo.jpg", 0));
        Location here = new Location("test");
        here.setLatitude(40);
        here.setLongitude(-3);
        WaypointInfoBinder.WaypointAdapter adapter = new WaypointInfoBinder.WaypointAdapter(activity,
                Collections.singletonList(overlay), here, v -> { }, true, true, false, false, false);
        // A null parent and view type 0 are enough here, because the holder is bound directly
        // rather than through a RecyclerView.
        WaypointInfoBinder.WaypointViewHolder holder = adapter.onCreateViewHolder(null, 0);
        adapter.bindItem(holder, 0);
        // The title falls back to the ground_overlay string resource when the item's name is
        // empty.
        assertEquals(activity.getString(R.string.ground_overlay), holder.nameView.getText().toString());
        // The extension area stays GONE even though an image was attached to the overlay.
        assertEquals(View.GONE, holder.extensionsLayout.getVisibility());
        // INVISIBLE rather than GONE, so the arrow keeps its space in the row layout.
        assertEquals(View.INVISIBLE, holder.arrowView.getVisibility());
    }
}
