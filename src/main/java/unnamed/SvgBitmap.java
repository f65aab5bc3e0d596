/*
 * Turns an SVG stream into an ARGB_8888 bitmap for AndroidBitmap. The target size is scaled from
 * the picture's area, then limited by GraphicUtils.imageSize using the caller's maximum size and
 * mode. Decoding runs under a lock, and every failure is reported as an IOException.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.CanvasAdapter;
import org.oscim.utils.GraphicUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an SVG stream into a bitmap sized by GraphicUtils.imageSize and hands it to AndroidBitmap.
 */
public class SvgBitmap extends AndroidBitmap {

    /**
     * Reference area passed as areaRatio. A picture whose area equals it gets a scale factor equal
     * to the canvas scale.
     */
    public static float baseArea = 400f;

    public SvgBitmap(InputStream inputStream, int maxWidth, int maxHeight, int mode) throws IOException {
        super(decodeSvg(inputStream, maxWidth, maxHeight, mode));
    }

    public static Bitmap decodeSvg(InputStream stream, int maxWidth, int maxHeight, int mode) throws IOException {
        // Locks on the object SVG.getVersion() returns, so decodes that get the same object run
        // one at a time.
        synchronized (SVG.getVersion()) {
            // The canvas scale is passed as desiredArea and baseArea as areaRatio.
            return renderSvg(stream, CanvasAdapter.getScale(), baseArea, maxWidth, maxHeight, mode);
        }
    }

    public static Bitmap renderSvg(InputStream stream, float desiredArea, float areaRatio, int maxWidth, int maxHeight, int mode) throws IOException {
        try {

            SVG svg = SVG.getFromInputStream(stream);
            Picture canvas = svg.renderToPicture();

            // The area is expressed in units of areaRatio, and the factor shrinks with its square
            // root. A 100×100 picture with ratio 400 gives 25, square root 5, so with scale 2 the
            // factor is 0.4.
            double pictureArea = canvas.getHeight() * canvas.getWidth() / areaRatio;
            double factor = (float) (desiredArea / Math.sqrt(pictureArea));
            float[] out = GraphicUtils.imageSize(canvas.getWidth(), canvas.getHeight(), (float) factor, maxWidth, maxHeight, mode);

            // Rounding up keeps fractional sizes from cutting off the edge of the drawn picture.
            Bitmap targetBitmap = Bitmap.createBitmap((int) Math.ceil(out[0]),
                    (int) Math.ceil(out[1]), Bitmap.Config.ARGB_8888);

            Canvas bitmapCanvas = new Canvas(targetBitmap);
            bitmapCanvas.drawPicture(canvas, new RectF(0, 0, out[0], out[1]));

            return targetBitmap;
        } catch (Exception ex) {
            // Every exception, IOException included, is wrapped, so callers handle only
            // IOException.
            throw new IOException(ex);
        }
    }

}
