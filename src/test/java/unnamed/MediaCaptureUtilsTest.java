/*
 * Drives the map screen's photo and voice-note actions under Robolectric. openMap waits for the
 * app to start, drops an MBTiles map into the maps folder and reports it to the file watcher. It
 * opens the map screen once a map is known, and returns it only when a provider is set. Each test
 * starts a capture, writes a few bytes where the camera, gallery or recorder would leave the file,
 * feeds the result back through onActivityResult, and reads the newest waypoint of the current
 * track.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;
import android.provider.MediaStore;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.VoiceRecorderActivity;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map's photo and voice-note buttons: what the camera or recorder returns becomes a waypoint of the current track. */
@RunWith(RobolectricTestRunner.class)
public class MediaCaptureUtilsTest {

    /**
     * Each round advances the main looper's clock 100 ms and sleeps 30 ms of real time, so
     * background threads also progress. After 300 rounds it gives up silently, leaving the later
     * assertions to fail.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    static ActivityMap2 openMap() throws Exception {
        Aplicacion app = Aplicacion.instance;
        idleUntil(app::isStarted);
        File map = new File(app.settings.mapsDir, "green.mbtiles");
        MbtilesLoaderTest.writeMbtiles(map);
        // Tells the watcher the file was closed after writing, as the system would, so the map is
        // picked up without waiting for a real file event.
        app.dataFileWatcher.onEvent(FileObserver.CLOSE_WRITE, map.getName());
        idleUntil(() -> !app.logger.getMaps().isEmpty());
        ActivityMap2 screen = Robolectric.buildActivity(ActivityMap2.class).setup().get();
        idleUntil(() -> screen.mapController.getProvider() != null);
        return screen;
    }

    static Waypoint lastWaypoint() {
        List<Waypoint> wpts = TrackLogger.getInstance().getCurrentTrack().getWaypoints();
        // Throws if the current track has no waypoints yet.
        return wpts.get(wpts.size() - 1);
    }

    @Test
    public void thePhotoTakenFromTheMapBecomesAPhotoWaypoint() throws Exception {
        ActivityMap2 screen = openMap();
        screen.onAction(R.id.nav_new_photo, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(screen).getNextStartedActivity().getAction());
        // The camera writes to a path the screen chose before starting it, so the test writes the
        // photo there itself.
        File photo = new File(screen.photoUri.filePath);
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The result data is null, so the photo has to come from that chosen path rather than from
        // the result intent.
        screen.onActivityResult(6, Activity.RESULT_OK, null);

        Waypoint w = lastWaypoint();
        assertEquals(3, w.type);
        assertEquals(MediaOpener.MediaType.IMAGEN, w.getOverlays().get(0).mediaType);
        assertEquals(photo.getAbsolutePath(), w.getOverlays().get(0).getPath());
    }

    /** No camera app to take the photo: the map offers the gallery, and the picture picked there becomes the photo waypoint. */
    @Test
    public void thePhotoPickedFromTheGalleryWithoutACameraBecomesAPhotoWaypoint() throws Exception {
        ActivityMap2 screen = openMap();
        // With activity checking on, starting an intent that no activity answers throws. That
        // failure is what sends the screen to the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no app answers the camera's intent
        screen.onAction(R.id.nav_new_photo, null);
        File picked = new File(Aplicacion.instance.getFilesDir(), "picked.jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        // Here the picked picture arrives as the result intent's data URI.
        screen.onActivityResult(6, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Waypoint w = lastWaypoint();
        assertEquals(3, w.type);
        assertEquals(picked.getAbsolutePath(), w.getOverlays().get(0).getPath());
    }

    @Test
    public void theVoiceNoteRecordedFromTheMapBecomesAnAudioWaypoint() throws Exception {
        ActivityMap2 screen = openMap();
        screen.onAction(R.id.nav_new_audio, null);
        Intent recorder = shadowOf(screen).getNextStartedActivity();
        assertEquals(VoiceRecorderActivity.class.getName(), recorder.getComponent().getClassName());
        // The recorder is given a folder through the path extra, and the note is placed inside
        // that folder.
        File note = new File(recorder.getStringExtra("path"), "note.mp3");
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), new byte[]{1, 2, 3});
        screen.onActivityResult(99, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));

        Waypoint w = lastWaypoint();
        assertEquals(1, w.type);
        assertEquals(MediaOpener.MediaType.AUDIO, w.getOverlays().get(0).mediaType);
        assertEquals(note.getAbsolutePath(), w.getOverlays().get(0).getPath());
    }
}
