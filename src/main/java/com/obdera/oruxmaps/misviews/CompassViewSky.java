/*
 * Plots satellites on a sky chart turned by the bearing, with rings, compass ticks and eight
 * direction labels around it. onMeasure fixes a square size, sets the three ring rectangles and
 * shrinks radius to the plotting radius; onDraw reads those values, the bearing and the satellite
 * list stored by setSkyObjects. Each satellite is placed by projecting its elevation to a distance
 * from centre and its azimuth to an angle, then coloured by its constellation. setBearing accepts
 * a value only when its source flag matches gpsOriented.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

import unnamed.Satellite;

@SuppressWarnings("unused")
public class CompassViewSky extends View {
    /**
     * Label lookup uses values()[i/45] for i = 0 … 315, so the constants must stay in clockwise
     * order from north.
     */
    public enum Direction {N, NE, E, SE, S, SW, W, NW;
        public static Direction[] getAll() {
            return new Direction[]{N, NE, E, SE, S, SW, W, NW};
        }   
    }

    public final float density;
    public final float thickStroke;
    /**
     * Derived from density in each constructor before initPaints runs, which reads density and
     * thickStroke.
     */
    public final float margin;
    public final float objectRadius;
    public final float objectHaloRadius;
    public final float labelOffset;
    public final Rect textBounds = new Rect();
    public final RectF outerRect = new RectF();
    public final RectF ringRect = new RectF();
    public final RectF innerRect = new RectF();

    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint dialPaint;
    public Paint fillPaint;
    public final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint tickPaint;
    public Paint textPaintLeft;
    public Paint textPaintCenter;

    public final Point center = new Point();

    public float bearing;

    public float radius;
    public float textHeight;
    public final PointF labelPoint = new PointF();
    public boolean gpsOriented;
    
    public CompassViewSky(final Context context) {
        super(context);
        density=Aplicacion.instance.settings.density;
        objectRadius=5*density;
        objectHaloRadius=8*density;
        labelOffset=18*density;
        thickStroke=1.5f*density;
        margin=2*density;
        this.initPaints();
    }

    public CompassViewSky(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        density=Aplicacion.instance.settings.density;
        objectRadius=5*density;
        objectHaloRadius=8*density;
        labelOffset=18*density;
        thickStroke=1.5f*density;
        margin=2*density;
        this.initPaints();
    }

    public CompassViewSky(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density=Aplicacion.instance.settings.density;
        objectRadius=5*density;
        objectHaloRadius=8*density;
        labelOffset=18*density;
        thickStroke=1.5f*density;
        margin=2*density;
        this.initPaints();
    }

    public final void initPaints() {
        if (android.os.Build.VERSION.SDK_INT<28)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setFocusable(true);

        backgroundPaint.setColor(0xC038302B);
        backgroundPaint.setStyle(Style.FILL);

        ringPaint.setColor(0xff564c46);
        ringPaint.setStyle(Style.FILL);

        innerPaint.setColor(0xff000000);
        innerPaint.setStyle(Style.FILL);

        textPaintLeft = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaintLeft.setColor(Color.WHITE);
        textPaintLeft.setFakeBoldText(true);
        textPaintLeft.setTextAlign(Paint.Align.LEFT);
        textPaintLeft.setTextSize(12 * this.density);

        textPaintCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaintCenter.setColor(Color.WHITE);
        textPaintCenter.setFakeBoldText(true);
        textPaintCenter.setTextAlign(Paint.Align.CENTER);
        textPaintCenter.setTextSize(10 * this.density);

        // "yY" includes ascender and descender, so textHeight is the full line height used to
        // place the direction labels.
        textPaintLeft.getTextBounds("yY",0,2,textBounds);
        textHeight=textBounds.height();

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStrokeWidth(thickStroke);
        tickPaint.setStyle(Paint.Style.STROKE);

        dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dialPaint.setColor(0xff564c46);
        dialPaint.setStrokeWidth(density);
        dialPaint.setStyle(Style.STROKE);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStrokeWidth(density);
        fillPaint.setStyle(Style.FILL);
    }

    /**
     * Only UNSPECIFIED falls back to 200 px; other modes use the spec size.
     */
    public final int measureSize(final int measureSpec) {
        final int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            size = 200;
        }
        return size;
    }

    public float getBearing() {
        return bearing;
    }

    public boolean getGpsOriented()  { return gpsOriented; }

    /**
     * setSkyObjects copies the given list's elements into this list, so later changes to the
     * caller's list do not show here; the Satellite objects themselves are shared.
     */
    public final List<Satellite> skyObjects = new ArrayList<>();
    public boolean[] labelVisible;
    /**
     * skyObjects is refilled with the given satellites. labVis is kept by reference and indexed by
     * sat.constellation.index, so it must be set, with an entry for every system present, before any
     * satellite is drawn.
     */
    public void setSkyObjects(List<Satellite> satellites, boolean[] labVis) {
        skyObjects.clear();
        skyObjects.addAll(satellites);
        labelVisible = labVis;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Draw all the visual elements of the compass
        canvas.drawOval(outerRect, ringPaint);
        canvas.drawOval(ringRect, innerPaint);

        // With distance radius·cos(elevation), the circle at half the radius marks 60° elevation.
        final float r = radius / 2;

        // Draw the outer ticks
        canvas.save();
        // Circles and cross are symmetric, so the rotation mainly places the 24 ticks, one every
        // 15°, on outerRect.
        canvas.rotate(180 - this.bearing, center.x, center.y);
        canvas.drawCircle(center.x, center.y, r, dialPaint);
        canvas.drawCircle(center.x, center.y, radius, dialPaint);
        canvas.drawLine(center.x, center.y - radius, center.x, center.y + radius, dialPaint);
        canvas.drawLine(center.x - radius, center.y, center.x + radius, center.y, dialPaint);
        for (int i = -180; i< 180; i+=15) {
            // Tick
            canvas.drawLine(center.x, outerRect.top, center.x, outerRect.top + 5, tickPaint);
            canvas.rotate(15, center.x, center.y);
        }
        canvas.restore();

        // Add the labels
        canvas.save();
        canvas.rotate(-this.bearing, center.x, center.y);
        for (int i = 0; i< 360; i+=45) {
            final String text = Direction.values()[i/45].toString();
            final float width = textPaintLeft.measureText(text);
            // Labels sit inside the 18·density band between ringRect and innerRect, a margin below
            // its top edge.
            labelPoint.set(center.x - width / 2, ringRect.top + textHeight + margin);
            if (i%45==0)
                canvas.drawText(text, labelPoint.x, labelPoint.y, textPaintLeft);
            canvas.rotate(45, center.x, center.y);
        }
        canvas.restore();
        // sky
        canvas.translate(center.x,center.y);
        canvas.rotate(-this.bearing,0,0);
        Satellite lastSat = null;
        for (Satellite sat : skyObjects) {
            // consecutive entries with the same id are drawn only once
            final Satellite previousSat = lastSat;
            lastSat = sat;
            // Hidden constellations are skipped, but lastSat has already been set, so the
            // duplicate test always compares with the directly preceding entry even when that one
            // was skipped.
            if (!labelVisible[sat.constellation.index] || (previousSat != null && previousSat.id == sat.id))
                continue;
            // The constant is π/180. Elevation 0 lands on the plot rim and 90 at the centre;
            // elevation 60 gives rr = radius/2.
            float rr = (float) Math.cos(((double) sat.getElevation())*0.017453292519943295)*radius;
            // x = rr·sin(azimuth) and y = −rr·cos(azimuth): azimuth 0 points up, 90 gives x = rr,
            // y = 0 to the right.
            float x = (float) (rr* Math.cos((90.0-sat.getAzimuth())*0.017453292519943295));
            float y = (float) (-rr* Math.sin((90.0-sat.getAzimuth())*0.017453292519943295));
            fillPaint.setColor(sat.constellation.color);
            canvas.drawCircle(x,y,objectRadius,fillPaint);
            // A white outline marks a satellite with a positive SNR; a wider ring marks one used
            // in the fix.
            if (sat.getSnr()>0) canvas.drawCircle(x,y,objectRadius,tickPaint);
            if (sat.isUsedInFix()) canvas.drawCircle(x,y,objectHaloRadius,tickPaint);
            // Rotating by +bearing around the dot cancels the canvas rotation so the PRN text
            // stays upright; rotating back restores the frame for the next satellite.
            canvas.rotate(bearing,x,y);
            canvas.drawText(String.valueOf(sat.getPrn()),x,y+labelOffset,textPaintCenter);
            canvas.rotate(-bearing,x,y);

        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int size = Math.min(measureSize(widthMeasureSpec), measureSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
        if (size <= 0) return;

        // Set all the coordinates of the compass components
        center.set(size / 2, size / 2);
        // radius shrinks step by step: outer, −3·density for ringRect, −18·density for innerRect,
        // then −objectRadius so a dot on the horizon stays inside innerRect. For size 300 and
        // density 2: 146, 140, 104, plot radius 94.
        radius=(Math.min(center.x,center.y)-margin);
        outerRect.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        radius=radius-3*density;
        ringRect.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        radius=radius-18*density;
        innerRect.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        radius=radius-objectRadius;
    }

    /**
     * A call whose gps flag differs from gpsOriented leaves bearing unchanged; no redraw is
     * requested here.
     */
    public void setBearing(final float bearing, boolean gps) {
        if (gps==gpsOriented)
            this.bearing = bearing;
    }

    public void setGpsOriented(final boolean gpsOriented) {
        this.gpsOriented = gpsOriented;
    }
}
