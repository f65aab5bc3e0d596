package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

/**
 * Distance circles around a point of the map (the GPS position, the map centre or a target):
 * five rings, the outer one standing for a round distance in the user's unit and the half ring
 * labelled too, like the circles of the GPS cursor view.
 */
public class PathRenderer {
    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Map zoom factor; strokes and labels are divided by it to keep their screen size. */
    public float zoom = 1f;

    public PathRenderer() {
        circlePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setZoom(float zoom) {
        this.zoom = zoom <= 0 ? 1f : zoom;
    }

    /**
     * Fills circle with the distance the outer ring stands for (index 0, in the distance unit)
     * and its radius in map pixels (index 1), for a point at lat/lon of the given map level: the
     * round distance (1, 2 or 5 times a power of ten) whose radius is closest to a third of the
     * smaller screen side.
     */
    public void setOrigin(MapGeometry geometry, double lat, double lon, float[] circle) {
        AppSettings settings = Aplicacion.instance.settings;
        int[] p = geometry.latLonToPixel(lat, lon, new int[2]);
        double[] q = geometry.pixelToLatLon(p[0] + 100, p[1], new double[2]);
        double unitsPerPixel = GeoMath.haversineDistance(lat, lon, q[0], q[1]) / 100.0 * (settings.distanceFactor > 0 ? settings.distanceFactor : 1);
        if (!(unitsPerPixel > 0)) return;
        int side = Math.min(settings.width, settings.height);
        double wanted = (side > 0 ? side / 3.0 : 200) * unitsPerPixel;
        double pow = Math.pow(10, Math.floor(Math.log10(wanted)));
        double distance = pow;
        for (double m : new double[]{2, 5, 10}) if (Math.abs(m * pow - wanted) < Math.abs(distance - wanted)) distance = m * pow;
        circle[0] = (float) distance;
        circle[1] = (float) (distance / unitsPerPixel);
    }

    /**
     * Draws the rings of circle (see setOrigin) around canvas point x, y in the colour given;
     * labelled rings show their distance upright whatever the map rotation.
     */
    public void draw(float x, float y, float[] circle, Canvas canvas, float heading, float mapRotation, int color, float scale, boolean labelled) {
        if (circle[1] <= 0) return;
        AppSettings settings = Aplicacion.instance.settings;
        float s = scale > 0 ? scale : zoom;
        circlePaint.setColor(color);
        circlePaint.setStrokeWidth((settings.circsWidth > 0 ? settings.circsWidth : 2 * settings.density) / s);
        textPaint.setColor(color);
        textPaint.setTextSize(12 * settings.density / s);
        canvas.save();
        canvas.translate(x, y);
        for (float k : new float[]{1f, .5f, .4f, .3f, .2f, .1f}) canvas.drawCircle(0, 0, circle[1] * k, circlePaint);
        if (labelled) {
            canvas.rotate(-mapRotation);
            for (float k : new float[]{1f, .5f}) {
                float d = circle[0] * k;
                canvas.drawText(String.format(Locale.US, d >= 1 ? "%.0f %s" : "%.2f %s", d, settings.distanceUnit), 0, circle[1] * k + textPaint.getTextSize(), textPaint);
            }
        }
        canvas.restore();
    }
}
