package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * An icon laid on the image of a zoomable image view at a point given as a fraction of the image
 * size; its id is the object it stands for (a calibration point).
 */
public class ImageMarker {
    public final Context context;
    public float x, y;
    public Bitmap icon;
    public float anchorX, anchorY;
    public Object point;

    public ImageMarker(Context context) {
        this.context = context;
    }

    /** Position as fractions (0..1) of the image width and height. */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** The icon and the point of it (fractions of its size) that sits on the position. */
    public void setIcon(Bitmap icon, float anchorX, float anchorY) {
        this.icon = icon;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public void setPoint(Object point) {
        this.point = point;
    }

    public Object getId() {
        return point;
    }

    /** imageBounds is where the whole image lies on the view now. */
    public void draw(Canvas canvas, RectF imageBounds) {
        if (icon == null) return;
        float px = imageBounds.left + x * imageBounds.width() - anchorX * icon.getWidth();
        float py = imageBounds.top + y * imageBounds.height() - anchorY * icon.getHeight();
        canvas.drawBitmap(icon, px, py, null);
    }
}
