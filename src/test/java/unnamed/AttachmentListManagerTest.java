/*
 * Waits for the app to start, opens the waypoint creation screen at 42.5, 1.25 and attaches a
 * photo and a text note. The camera is played by the test: it checks the capture intent, writes
 * bytes to the path the screen asked for and delivers the result. The waypoint is then saved and
 * read back from the track database, and its two attachments must come back in the order they were
 * added, with their paths.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityWptCreation;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The attachments of the waypoint editor: a camera photo and a typed note are saved with the waypoint. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentListManagerTest {

    @Test
    public void aCameraPhotoAndATextNoteAreSavedWithTheWaypoint() throws Exception {
        // Up to 1000 × 30 ms; idling the main looper lets the startup work posted there finish.
        for (int i = 0; i < 1000 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ActivityWptCreation a = Robolectric.buildActivity(ActivityWptCreation.class, new Intent().putExtra("lat", 42.5).putExtra("lon", 1.25)).setup().get();
        a.nameText.setText("Roble");
        a.findViewById(R.id.Bt_cam).performClick();
        // Robolectric starts no camera, so only the intent's action is checked here.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).getNextStartedActivity().getAction());
        // the camera writes its photo where it was asked to
        File photo = new File(a.mediaAttacher.pendingPhotoRequest.filePath);
        // The folder of the requested path may not exist yet.
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The data intent is null: the screen finds the photo through its pending request, not
        // through the result.
        a.onActivityResult(22, Activity.RESULT_OK, null);

        a.findViewById(R.id.Bt_text).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_val)).setText("Tronco hueco");
        d.findViewById(R.id.confirm_button).performClick();
        // One item for the photo and one for the note.
        assertEquals(2, a.mediaAttacher.getItems().size());

        // The screen is then expected to finish, with its result intent carrying the saved
        // waypoint's id.
        a.onOptionsItemSelected(new RoboMenuItem(2));
        for (int i = 0; i < 300 && !a.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // -1 is the fallback if the result has no "wpt_id".
        Waypoint row = TrackDatabase.getInstance().getPoi(shadowOf(a).getResultIntent().getLongExtra("wpt_id", -1), true);
        List<MediaOpener> saved = row.getOverlays();
        assertEquals(2, saved.size());
        assertEquals(MediaOpener.MediaType.IMAGEN, saved.get(0).mediaType);
        assertEquals(photo.getAbsolutePath(), saved.get(0).getPath());
        assertEquals(MediaOpener.MediaType.TEXTO, saved.get(1).mediaType);
        // The note's text appears in its stored path, so it is searched there.
        assertTrue(saved.get(1).getPath(), saved.get(1).getPath().contains("Tronco hueco"));
    }
}
