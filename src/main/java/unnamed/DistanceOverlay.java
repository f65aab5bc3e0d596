/*
 * Map overlay that measures between two tapped points. addPoint stores the first point as the
 * start and each later one as the end. Each new end starts showDistance on the worker pool, which
 * formats distance, time and altitude figures and posts them as an alert event. Each point also
 * gets a companion PixelPoint built from the geo point the track projection returns, and draw
 * links each marker to its companion with a line before drawing the marker bitmap. initResources
 * must run before draw or setZoomLevel, since it creates the paint and bitmaps they use.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.List;

public class DistanceOverlay extends BaseMapOverlay {

    public final Track projection;
    public Paint paint;
    /**
     * Half the start bitmap's size, used to centre both the start and the end bitmap on their
     * points.
     */
    public float halfWidth;
    public float halfHeight;
    public Bitmap startBitmap;
    public Bitmap endBitmap;

    public DistanceOverlay(Track projection) {
        super();
        this.projection = projection;
    }

    @Override
    public void draw(Canvas canvas, int stage, int x, int y, int tap_x, int tap_y, float zoomFactor, float adj_zoom) {
        if(!enabled || stage != 1) return;
        canvas.save();
        float imgscale = 1.0f / adj_zoom;
        // Scaling by 1/adj_zoom and multiplying each offset by adj_zoom keeps bitmaps at their
        // pixel size while positions still land right: with adj_zoom 2, a point 100 px right of x
        // gives offset 200, which the 0.5 scale draws 100 px right.
        canvas.scale(imgscale, imgscale);

        if(endPoint!=null) {
            float newx = (endPoint.pixelX - x) * adj_zoom;
            float newy = (endPoint.pixelY - y) * adj_zoom;
            if (endSize!=null) canvas.drawLine(newx,newy,(endSize.pixelX - x) * adj_zoom,(endSize.pixelY - y) * adj_zoom, paint);
            canvas.translate(newx, newy);
            // Rotates the bitmap by zoomFactor degrees about its own centre; the reverse rotate
            // and translate return the canvas to the scaled origin before the start marker is
            // drawn.
            canvas.rotate(zoomFactor);
            canvas.drawBitmap(endBitmap, -halfWidth, -halfHeight, null);
            canvas.rotate(-zoomFactor);
            canvas.translate(-newx, -newy);
        }
        if(startPoint!=null) {
            float newx = (startPoint.pixelX - x) * adj_zoom;
            float newy = (startPoint.pixelY - y) * adj_zoom;
            if (startSize!=null) canvas.drawLine(newx,newy,(startSize.pixelX - x) * adj_zoom,(startSize.pixelY - y) * adj_zoom, paint);
            canvas.translate(newx, newy);
            canvas.rotate(zoomFactor);
            canvas.drawBitmap(startBitmap, -halfWidth, -halfHeight, null);
            canvas.rotate(-zoomFactor);
            canvas.translate(-newx, -newy);
        }
        // Undoes the scale applied after save, leaving the canvas as the caller passed it.
        canvas.restore();
    }

    /**
     * Companion points built in addPoint from the projected geo point; draw runs a line from each
     * marker to its companion.
     */
    public PixelPoint startSize, endSize;

    @Override
    public void updateMarkerPositions(MapSource mf, int sampleResolution) {
        super.updateMarkerPositions(mf, sampleResolution);
        if(mf == null) return;
        // A single two-element array is passed to both projectInto calls.
        int pnt[] = new int[2]; // reusable array
        MapGeometry projectedTiles = mf.tiles[sampleResolution].getProjection();
        if(startSize!=null)
            startSize.projectInto(projectedTiles, pnt);
        if(endSize!=null)
            endSize.projectInto(projectedTiles, pnt);
    }

    @Override
    public void onDataChanged(List items, MapOverlay.ViewParams viewParams) {
    }

    @Override
    public void onStop() {
    }

    /**
     * Sets the start point, or else the end point and measures between both.
     *
     */
    @Override
    public void addPoint(PixelPoint enviado) {
        GeoPoint geoPoint = DistanceCalc.toGeoPoint(projection, enviado.latitude, enviado.longitude);
        // A point with no geo point from the projection is ignored and changes no state.
        if(geoPoint == null) return;
        if(startPoint==null) {
            startPoint = enviado;
            startSize = new PixelPoint(0, 0, geoPoint.longitude, geoPoint.latitude, 0);
        } else {
            endPoint = enviado;
            endSize = new PixelPoint(0, 0, geoPoint.longitude, geoPoint.latitude, 0);
            // Copied to locals so the task measures these two points even if endPoint is replaced
            // before it runs.
            PixelPoint p1 = startPoint;
            PixelPoint p2 = endPoint;
            Runnable runnable = () -> showDistance(p1,p2);
            // Measuring and formatting run on the worker pool rather than on the caller's thread.
            Aplicacion.instance.getWorkerPool().submit(runnable);
        }

        // Re-projects both companion points with the current map source and resolution so draw
        // uses fresh pixel values.
        updateMarkerPositions(mapSource, resolution);

    }

    @Override
    public void initResources() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Aplicacion.instance.settings.lineColor);
        paint.setStyle(Paint.Style.STROKE);
        startBitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(),
                R.drawable.bolav_48);
        endBitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(),
                R.drawable.bola_48);
        halfWidth = (float) startBitmap.getWidth() / 2;
        halfHeight = (float) startBitmap.getHeight() / 2;
    }

    @Override
    public void reset() {
        super.reset();
        startSize = null;
        endSize = null;
    }

    public final void showDistance(PixelPoint p1, PixelPoint p2){

        // Indices read below are distance at 0, time at 3, up and down at 6 and 7, and the two
        // altitudes at 1 and 2 whose difference is shown.
        double pts[] = DistanceCalc.measureSegment(projection,p1.latitude,p1.longitude,p2.latitude,p2.longitude,false,true);

        String strdist = Aplicacion.instance.getString(R.string.dist) + ": " + String.format(Aplicacion.fallbackLocale, "%,.2f", pts[0] * Aplicacion.instance.settings.distanceFactor) + " " + Aplicacion.instance.settings.distanceUnit;

        // The time line appears only for a positive duration; zero is left out.
        if(pts[3] > 0) {
            strdist += "\n" + Aplicacion.instance.getString(R.string.time) + ": " + FormatUtils.formatDurationWithDays((long) pts[3]);
        }

        if(pts[6] != 0 || pts[7] != 0){
            strdist += "\n" +
                    Aplicacion.instance.getString(R.string.pref_dash_updownalt) + ": " + (int) Math.abs(pts[6] * Aplicacion.instance.settings.altitudeFactor) + " / " + (int) Math.abs(pts[7] * Aplicacion.instance.settings.altitudeFactor) + " " + Aplicacion.instance.settings.altitudeUnit;
        }

        // An altitude of -9999 or below counts as unknown, so if either end has one, the
        // difference line is omitted.
        if(pts[1] > -9999 && pts[2] > -9999) {
            strdist += "\n" + Aplicacion.instance.getString(R.string.pref_alt_diff) + ": " + (int) Math.abs((pts[2]-pts[1]) * Aplicacion.instance.settings.altitudeFactor) + " " + Aplicacion.instance.settings.altitudeUnit;
        }

        // The text is delivered as an alert event on the event bus, not drawn on the map.
        Aplicacion.instance.eventBus.post(new AlertEvent(strdist));
    }

    @Override
    public int compareTo(Object h) {
        return compareByPriority((MapOverlay) h);
    }

    public int compareByPriority(MapOverlay h) {
        // Returns 1300 minus the other overlay's priority: against priority 1000 it gives 300, and
        // equal priorities give 0; non-overlay arguments fail the cast in compareTo.
        return 1300 - h.getPriority();
    }

    @Override
    public int getPriority() {
        return 1300;
    }

    @Override
    public void setZoomLevel(float zoom, boolean forceUpdate) {
        this.zoom = zoom;
        // Stroke width shrinks as zoom grows: density 2 at zoom 2 gives width 4.
        paint.setStrokeWidth(4 * Aplicacion.instance.settings.density / zoom);
    }
}
