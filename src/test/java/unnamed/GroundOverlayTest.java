package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.misviews.MosaicView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A KMZ ground overlay loaded on the main map: the map moves to it and draws its image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroundOverlayTest {

    static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** A KMZ: doc.kml with one ground overlay over 10..30N 20..40E, its image a red square. */
    static void writeKmz(File file) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                    + "<GroundOverlay><name>red</name><Icon><href>files/red.png</href></Icon>"
                    + "<LatLonBox><north>30</north><south>10</south><east>40</east><west>20</west></LatLonBox>"
                    + "</GroundOverlay></Document></kml>").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("files/red.png"));
            zip.write(MbtilesLoaderTest.png(Color.RED));
        }
    }

    /** The map of the screen drawn into a picture, as one frame of the view's render thread draws it. */
    static Bitmap picture(ActivityMap2 screen) {
        MosaicView view = (MosaicView) screen.mapController.getView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        synchronized (view.lock) {
            view.zoomScale = view.imageZoom;
            view.viewport.set(view.viewPortZoom);
            view.drawMosaic(new Canvas(bitmap));
        }
        return bitmap;
    }

    @Test
    public void aKmzGroundOverlayLoadedAsOverlayMovesTheMapToItsImage() throws Exception {
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) idle(100);
        Aplicacion app = Aplicacion.instance;
        File map = new File(app.settings.mapsDir, "sierra.mbtiles");
        MbtilesLoaderTest.writeMbtiles(map);
        app.logger.reload(AppLogger.OFFLINE);
        File kmz = new File(app.getCacheDir(), "image.kmz");
        writeKmz(kmz);

        ActivityMap2 screen = Robolectric.buildActivity(ActivityMap2.class).setup().visible().get();
        for (int i = 0; i < 100 && screen.mapController.getProvider() == null; i++) idle(100);
        // (the overlay layer outlives a test: an earlier test's overlays may still be on it)
        int overlays = OverlayLayer.getInstance().getTracks().size();
        // the document picker of "load overlay" (request 4) hands back the chosen file
        screen.onActivityResult(4, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(kmz), "application/vnd.google-earth.kmz"));
        for (int i = 0; i < 100 && OverlayLayer.getInstance().getTracks().size() == overlays; i++) idle(100);
        idle(1000);

        Location centre = screen.mapController.getLocation();
        assertEquals(20.0, centre.getLatitude(), 0.5);
        assertEquals(30.0, centre.getLongitude(), 0.5);
        // the first frame asks for the tiles and the image it shows (read on a worker), a later one draws them
        Bitmap picture = picture(screen);
        for (int i = 0; i < 60 && picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2) != Color.RED; i++) {
            idle(250);
            picture = picture(screen);
        }
        assertEquals(Color.RED, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
    }
}
