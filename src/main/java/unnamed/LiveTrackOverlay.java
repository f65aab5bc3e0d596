/*
 * Draws one bitmap at the last point the live tracking service reports, while drawing is switched
 * on. init must decode the bitmap before anything can appear. The overlay reports priority 60, and
 * compareTo sorts overlays by ascending priority.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

/** Marks on the map the last point the MapMyTracks live tracking had confirmed by the server. */
public class LiveTrackOverlay extends AbstractMapOverlay {
    public Bitmap bitmap;
    public boolean drawing;

    @Override
    public void init() {
        bitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.status_envio_track);
    }

    @Override
    public void draw(Canvas canvas, int viewX, int viewY, int centerX, int centerY, int zoom, float rotation, float scale) {
        PixelPoint p = LiveTrackingService.getInstance().getLastPoint();
        // Returns before canvas.save, so a hidden overlay, a missing point or an undecoded bitmap
        // leaves the canvas untouched.
        if (!drawing || p == null || bitmap == null) return;
        canvas.save();
        // Scaling by 1/scale undoes the map scale, so the bitmap keeps its own pixel size. The
        // offset is multiplied back by scale, so the bitmap still lands on the point.
        canvas.scale(1f / scale, 1f / scale);
        canvas.translate((p.pixelX - viewX) * scale, (p.pixelY - viewY) * scale);
        canvas.rotate(rotation);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, null);
        canvas.restore();
    }

    @Override
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    @Override
    public void setZoomLevel(float zoomLevel, boolean animated) {
    }

    @Override
    public int getPriority() {
        return 60;
    }

    @Override
    public int compareTo(Object other) {
        return getPriority() - ((MapOverlay) other).getPriority();
    }
}
