/*
 * Draws a round instrument: a heading ring turned by the bearing, an attitude dial tilted by roll
 * whose blue horizon fill grows or shrinks with pitch, a degree scale turned by rollDef, and
 * labels when the view is big enough. onMeasure fixes a square size and computes every concentric
 * rectangle, gradient shader and path, and decides showLabels. onDraw only reads that geometry and
 * the stored angles, so a measure pass must come before the first draw. The setters only store
 * values and request no redraw; setBearing drops values whose source flag differs from
 * gpsOriented.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;

@SuppressWarnings("unused")
public class CompassView extends View {
    /**
     * onDraw picks labels with values()[i/45] for i = 0, 45 … 315, so the constants must stay in
     * this clockwise order starting at north; getAll builds a new array in the same order.
     */
    public enum Direction {N, NE, E, SE, S, SW, W, NW;
        public static Direction[] getAll() {
            return new Direction[]{N, NE, E, SE, S, SW, W, NW};
        }   
    };

    /**
     * Copied from the application settings at construction; thickStroke and tickLength are derived
     * from it, and so are all ring widths and text sizes.
     */
    public final float density;
    public final float thickStroke;
    public final float tickLength;
    /**
     * Scratch bounds reused by every text measurement in initPaints.
     */
    public final Rect textBounds = new Rect();
    /**
     * The rectangles from outerRect down to dialRect are concentric squares around center, filled
     * by onMeasure from the largest to the smallest.
     */
    public final RectF outerRect = new RectF();
    public final RectF ringRect = new RectF();
    public final RectF labelRect = new RectF();
    public final RectF tickRect = new RectF();
    public final RectF innerRect = new RectF();
    public final RectF smallRect = new RectF();
    public final RectF dialRect = new RectF();

    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint innerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint dialPaint;
    public Paint tickPaint;
    public Paint tickShadowPaint;
    public Paint horizonPaint;
    public Paint shadowPaint;
    public Paint textPaint;
    public Paint textPaintWhite;

    public final Point center = new Point();
    public final Path needlePath = new Path();
    public final Path markerPath = new Path();
    public final Path arcPath = new Path();

    /**
     * Angles in degrees passed to Canvas.rotate; pitch holds the negated value given to setPitch,
     * and rollDef turns only the marker and the degree scale.
     */
    public float bearing;
    public float roll;
    public float rollDef;
    public float pitch;

    public float radius;
    public float textHeight;
    public float textHeightBig;
    public final PointF textPoint = new PointF();
    public final PointF labelPoint = new PointF();
    /**
     * Set by onMeasure from the physical width of innerRect; when false, the inner fills, pitch
     * ladder, needle and numbers are skipped.
     */
    public boolean showLabels;
    public boolean gpsOriented;

    /**
     * density must be set before initPaints, which reads it and thickStroke for stroke widths and
     * text sizes; all three constructors repeat the same steps.
     */
    public CompassView(final Context context) {
        super(context);
        this.density=Aplicacion.instance.settings.density;
        this.thickStroke=2*density;
        this.tickLength=3*density;
        this.initPaints();
    }

    public CompassView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.density=Aplicacion.instance.settings.density;
        this.thickStroke=2*density;
        this.tickLength=3*density;
        this.initPaints();
    }

    public CompassView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.density=Aplicacion.instance.settings.density;
        this.thickStroke=2*density;
        this.tickLength=3*density;
        this.initPaints();
    }

    public final void initPaints() {
        // shadowPaint uses setShadowLayer on filled paths, which hardware rendering supports only
        // from API 28, so older versions draw this view in a software layer.
        if (android.os.Build.VERSION.SDK_INT<28)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setFocusable(true);


        shadowPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.BLACK);

        shadowPaint.setAlpha(200);
        shadowPaint.setStrokeWidth(thickStroke);
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setShadowLayer(thickStroke,thickStroke,thickStroke,Color.WHITE);

        backgroundPaint.setColor(0xC038302B);
        backgroundPaint.setStyle(Style.FILL);

        ringPaint.setColor(0xff564c46);
        ringPaint.setStyle(Style.FILL);

        innerPaint.setColor(0xffe5352d);
        innerPaint.setStyle(Style.FILL);

        innerFillPaint.setColor(0xffeceded);
        innerFillPaint.setStyle(Style.FILL);

        smallPaint.setColor(0xff564c46);
        smallPaint.setStyle(Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(9 * this.density);

        textPaintWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaintWhite.setColor(Color.WHITE);
        textPaintWhite.setFakeBoldText(true);
        textPaintWhite.setTextAlign(Paint.Align.LEFT);
        textPaintWhite.setTextSize(12 * this.density);

        // Measuring "yY" covers both ascender and descender; the height is then the vertical
        // offset for labels and the clearance for ladder lines near the dial edge.
        textPaint.getTextBounds("yY",0,2,textBounds);
        textHeight=textBounds.height();
        textPaintWhite.getTextBounds("yY",0,2,textBounds);
        textHeightBig=textBounds.height();

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStrokeWidth(density);
        tickPaint.setStyle(Paint.Style.STROKE);

        // Copy constructor keeps the stroke width and style of tickPaint and only switches the
        // colour to black.
        tickShadowPaint = new Paint(tickPaint);
        tickShadowPaint.setColor(Color.BLACK);

        dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dialPaint.setColor(0xfff6f6f6);

        // Its gradient shader is attached in onMeasure because it depends on dialRect.
        horizonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


    }

    /**
     * AT_MOST and EXACTLY both yield the size in the spec; only UNSPECIFIED falls back to 200 px.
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

    public float getPitch() {
        return pitch;
    }
    public float getRoll() {
        return roll;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        float dialHeight=dialRect.height()/2;

        // Draw all the visual elements of the compass
        canvas.drawOval(outerRect, backgroundPaint);
        // Each oval is drawn over the previous, smaller one inside it, so only a ring of each
        // colour shows; labelPaint carries the gradient set in onMeasure.
        canvas.drawOval(ringRect, ringPaint);
        canvas.drawOval(labelRect, labelPaint);
        canvas.drawOval(tickRect, innerPaint);
        if (showLabels) {
            canvas.drawOval(innerRect, innerFillPaint);
            canvas.drawOval(smallRect, smallPaint);
        }

        // draw dial
        arcPath.reset();
        // Android arc angles start at three o'clock and run clockwise, so with pitch 0 the arc
        // spans 0° to 180°, the lower half; with pitch 10 it runs from −10° through 200° and the
        // filled area rises above centre. At pitch 90 the sweep is 360° and the dial is all
        // horizon colour, at −90 it is 0°.
        arcPath.addArc(dialRect, -pitch, 180+(2*pitch));
        canvas.save();
        // Rotating about the centre tilts the straight edge of the horizon fill by the roll angle.
        canvas.rotate(roll, center.x, center.y);
        canvas.drawOval(dialRect, dialPaint);
        canvas.drawPath(arcPath, horizonPaint);
        canvas.restore();

        // draw pitch ladder
        if (showLabels) {
            canvas.save();
            canvas.rotate(roll, center.x, center.y);
            float longh = radius/3;
            float shorth = radius/4;
            float x0=center.x-longh;
            float x1=center.x+longh;
            float x0s=center.x-shorth;
            float x1s=center.x+shorth;

            // off equals dialHeight·sin(pitch), the height of the arc's end points above centre,
            // so ytop is the y of the drawn horizon edge.
            float off=(float) (dialHeight*Math.cos(Math.toRadians(90-pitch)));
            float ytop=center.y-off;

            float every =10;
            // 45° of pitch maps to one dial radius; with an 84 px dial radius, pxfactor is about
            // 1.87 px and the 20° line lies about 37 px below the horizon.
            float pxfactor = (dialRect.height()/2) / 45;

            for (int j = 90; j>=-90; j-=every) {
                float y = ytop + j*pxfactor;
                // Lines closer than one text height to the dial edge are skipped.
                if (y<dialRect.top+textHeight || y>dialRect.bottom-textHeight)
                    continue;
                // Integer division picks the tens digit: 0, ±20, ±40 … give long lines, ±10, ±30 …
                // short ones (−30/10 % 2 is −1).
                if ((j/10 % 2) == 0) {
                    canvas.drawLine(x0, y, x1, y, tickShadowPaint);
                } else {
                    canvas.drawLine(x0s, y, x1s, y, tickShadowPaint);
                }
                // Only the horizon line is labelled; negating pitch again prints the value given
                // to setPitch, so setPitch(5) shows "5.0º".
                if (j==0) {
                    String str=String.format(Aplicacion.fallbackLocale,"%.1fº",-pitch);
                    float width = textPaint.measureText(str);
                    canvas.drawText(str, center.x - width / 2, y -4, textPaint);
                }

            }
            canvas.drawPath(needlePath, shadowPaint);
            canvas.restore();
        }

        canvas.save();
        // The marker and the degree scale share the rollDef rotation; the extra 180° below makes
        // the loop start at the bottom.
        canvas.rotate(-rollDef,center.x, center.y);
        canvas.drawPath(markerPath, shadowPaint);
        // Iteration k sits at 180 + 15k degrees with i = −180 + 15k, so i = 0 lands at the top
        // beside the marker, i = −90 on the left labelled "90" and i = 90 on the right labelled
        // "-90".
        canvas.rotate(180,center.x, center.y);

        // Draw the outer ticks
        textPaint.setColor(Color.WHITE);
        for (int i = -180; i< 180; i+=15) {
            // Text
            if (showLabels && (i%30==0)) {
                final String text = String.valueOf(-i);
                final float width = textPaint.measureText(text);
                textPoint.set(center.x - width / 2 , smallRect.top + textHeight);
                canvas.drawText(text, textPoint.x, textPoint.y, textPaint);
            }

            // Tick
            canvas.drawLine(center.x, dialRect.top, center.x, dialRect.top-3, tickPaint);
            canvas.rotate(15, center.x, center.y);
        }
        textPaint.setColor(Color.BLACK);
        canvas.restore();

        // Draw the outer ticks
        canvas.save();
        // With bearing 0 the "0" label is at the top; a bearing of 90 turns the ring 90°
        // counter‑clockwise.
        canvas.rotate(-this.bearing, center.x, center.y);
        for (int i = 0; i< 360; i+=15) {
            // Text
            if (showLabels && (i%30==0)) {
                final String text = String.valueOf(i);
                final float width = textPaint.measureText(text);
                textPoint.set(center.x - width / 2, innerRect.top + textHeight);
                canvas.drawText(text, textPoint.x, textPoint.y, textPaint);
            }

            // Tick
            if (showLabels) {
                // Shadow ticks mark tickRect only when labels are shown; the white ticks on
                // ringRect are always drawn.
                canvas.drawLine(center.x, tickRect.top, center.x, tickRect.top + tickLength, this.tickShadowPaint);
            }
            canvas.drawLine(center.x, ringRect.top, center.x, ringRect.top + tickLength, this.tickPaint);

            canvas.rotate(15, center.x, center.y);
        }
        canvas.restore();

        // Draw the inner ticks
        canvas.save();
        canvas.rotate(180 - this.bearing, center.x, center.y);
        for (int i = -180; i < 180; i += 15) {

            // Tick
            canvas.drawLine(center.x, ringRect.top, center.x, ringRect.top + 5, this.tickPaint);
            canvas.rotate(15, center.x, center.y);
        }
        canvas.restore();

        // Add the extra labels
        canvas.save();
        canvas.rotate(-this.bearing, center.x, center.y);
        for (int i = 0; i< 360; i+=45) {
            // i/45 runs 0 to 7, giving one direction every 45°, placed inside the red gradient
            // band between labelRect and tickRect.
            final String text = Direction.values()[i/45].toString();
            final float width = textPaintWhite.measureText(text);
            labelPoint.set(center.x - width / 2, labelRect.top + textHeightBig + thickStroke);
            if (i%45==0)
                canvas.drawText(text, labelPoint.x, labelPoint.y, textPaintWhite);
            canvas.rotate(45, center.x, center.y);
        }
        canvas.restore();

        // Central pivot
        canvas.drawCircle(center.x, center.y, 4, tickPaint);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The view is always square, sized by the smaller spec; with size 0 or less the geometry
        // below is not recomputed.
        final int size = Math.min(measureSize(widthMeasureSpec), measureSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
        if (size <= 0) return;

        // Set all the coordinates of the compass components
        center.set(size / 2, size / 2);

        // Each ring is a fixed density step inside the previous one. For size 400 and density 2:
        // radius 192, ringRect 180, labelRect 174, tickRect 138, innerRect 132, smallRect 108 and
        // dialRect 84 when labels are shown, otherwise smallRect and dialRect stay at 132.
        radius=(Math.min(center.x,center.y)-4*density);
        outerRect.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        // the outer radius is kept for the pitch ladder; inner rings shrink from it
        float innerRadius=radius-6*density;
        ringRect.set(center.x - innerRadius, center.y - innerRadius, center.x + innerRadius, center.y + innerRadius);
        innerRadius=innerRadius-3*density;
        labelRect.set(center.x - innerRadius, center.y - innerRadius, center.x + innerRadius, center.y + innerRadius);
        innerRadius=innerRadius-18*density;
        tickRect.set(center.x - innerRadius, center.y - innerRadius, center.x + innerRadius, center.y + innerRadius);
        innerRadius=innerRadius-3*density;
        innerRect.set(center.x - innerRadius, center.y - innerRadius, center.x + innerRadius, center.y + innerRadius);
        // Pixels times 25.4 over densityDpi gives millimetres; labels appear only when innerRect
        // is wider than 10 mm, such as 264 px at 320 dpi, about 21 mm.
        showLabels=(((double)(innerRect.right-innerRect.left)*25.4/Aplicacion.instance.getResources().getDisplayMetrics().densityDpi) > 10);
        if (showLabels) {
            innerRadius = innerRadius - 12 * density;
        }
        smallRect.set(center.x - innerRadius, center.y - innerRadius, center.x + innerRadius, center.y + innerRadius);
        if (showLabels) {
            innerRadius = innerRadius - 12 * density;
        }
        dialRect.set(center.x - innerRadius, center.y - innerRadius, center.x + innerRadius, center.y + innerRadius);

        // Both gradients run top to bottom across their own rectangle, so they are rebuilt
        // whenever the geometry changes.
        LinearGradient gradient=new LinearGradient(center.x,labelRect.top,center.x,labelRect.bottom,0xffe5352d,0xff98151b, Shader.TileMode.CLAMP);
        labelPaint.setShader(gradient);

        LinearGradient gradient2=new LinearGradient(center.x,dialRect.top,center.x,dialRect.bottom,0xff38b5e4,0xff298ab0, Shader.TileMode.CLAMP);
        horizonPaint.setShader(gradient2);

        // A downward-pointing triangle 12·density wide and 12·density tall hanging from the top of
        // outerRect.
        final float tw = 3 * this.density;
        markerPath.reset();
        markerPath.moveTo(center.x - 2 * tw, outerRect.top);
        markerPath.lineTo(center.x + 2 * tw, outerRect.top);
        markerPath.lineTo(center.x, outerRect.top + 4 * tw);
        markerPath.lineTo(center.x - 2 * tw, outerRect.top);

        // Set the path for the needle
        needlePath.reset();
        // Small triangle with its tip on the top of the dial; it is drawn with the roll rotation
        // only when labels are shown.
        needlePath.moveTo(center.x, dialRect.top);
        needlePath.lineTo(center.x + tickLength, dialRect.top + tickLength);
        needlePath.lineTo(center.x - tickLength, dialRect.top + tickLength);
        needlePath.lineTo(center.x, dialRect.top);
    }

    /**
     * A call whose gps flag differs from gpsOriented leaves bearing unchanged, so only the
     * selected source turns the heading ring.
     */
    public void setBearing(final float bearing, boolean gps) {
        if (gps==gpsOriented)
            this.bearing = bearing;
    }

    public void setGpsOriented(boolean gpsOriented) {
        this.gpsOriented=gpsOriented;
    }

    /**
     * Stored negated so the arc and ladder formulas in onDraw can use it directly.
     */
    public void setPitch(final float pitch) {
        this.pitch = -pitch;
    }
    public void setRoll(final float roll) {
        this.roll = roll;
    }

    public void setRollDef(final float roll) {
        this.rollDef = roll;
    }

}
