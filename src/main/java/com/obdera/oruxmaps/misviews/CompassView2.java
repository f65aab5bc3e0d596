/*
 * Draws a square compass-style instrument. A fixed dial and rings sit behind a degree scale and
 * eight cardinal labels, which all turn with bearing. A disc rotated by roll shows pitch as a
 * filled blue segment, with a pitch ladder on top. onMeasure derives every concentric rectangle,
 * gradient and pointer path from the view size; onDraw only reads them, so nothing has a real size
 * until a positive measure has run. The setters only store angles and do not request a redraw.
 * largeScreen, decided in onMeasure, switches the bezel, the degree numbers and the pitch ladder
 * on or off.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;

import java.text.DecimalFormat;

public class CompassView2 extends View {

    public enum CompassPoint{N,NE,E,SE,S,SW,W,NW}

    /**
     * Heading in degrees; the outer scale and cardinal labels are rotated by its negative so the
     * current heading sits at the top.
     */
    public float bearing;
    public float pitch;
    public float roll;
    /**
     * Extra rotation applied to the fixed top pointer and the inner tick ring.
     */
    public float rollOffset;

    public final float density;
    public final float shadowRadius;
    public final float tickLength;
    /**
     * Dial radius in pixels, set in onMeasure; the pitch ladder widths derive from it.
     */
    public float radius;
    public final Rect textBounds = new Rect();
    /**
     * Heights measured from "yY", so they span both ascender and descender; used to place labels
     * below a ring's top edge and to clip the pitch ladder.
     */
    public float textHeightSmall;
    public float textHeightLarge;

    public final RectF dialRect = new RectF();
    public final RectF ringRect = new RectF();
    public final RectF innerRingRect = new RectF();
    public final RectF outerRingRect = new RectF();
    public final RectF bezelRect = new RectF();
    public final RectF bezelInnerRect = new RectF();
    public final RectF compassRect = new RectF();

    public Paint shadowPaint;
    public Paint tickPaint;
    public Paint darkTickPaint;
    public Paint dialFillPaint;
    public Paint needlePaint;
    public Paint labelPaint;
    public Paint cardinalLabelPaint;

    public final Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint innerRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outerRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bezelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bezelRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Point center = new Point();

    public final Path pointerPath = new Path();
    public final Path compassPointerPath = new Path();
    public final Path pitchPath = new Path();

    public final PointF ptLabel = new PointF();
    public final PointF ptCardinal = new PointF();

    public boolean largeScreen;

    {
        // Dimensions scale with screen density, e.g. density 2 gives a 4 px shadow and 6 px ticks.
        density = Aplicacion.instance.settings.density;
        shadowRadius = 2 * density;
        tickLength = 3 * density;
    }


    /**
     * Selects which bearing source setBearing accepts.
     */
    public boolean gpsOriented;


    /**
     * At most one decimal, e.g. 12.34 shows as "12.3" and 12.0 as "12".
     */
    public final DecimalFormat formatDegree = new DecimalFormat("#.#");


    public CompassView2(Context context) {
        super(context);
        inicia();
    }

    public CompassView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        inicia();
    }

    public CompassView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inicia();
    }


    public final void inicia() {
        // shadowPaint uses setShadowLayer on paths, which hardware-accelerated canvases draw only
        // from API 28, so older versions render this view in software.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        setFocusable(true);

        initPaints();
    }

    private void initPaints() {

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0xFF000000);
        shadowPaint.setAlpha(200);
        shadowPaint.setStrokeWidth(shadowRadius);
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, 0xFFFFFFFF);


        dialPaint.setColor(0xC038302B);
        dialPaint.setStyle(Paint.Style.FILL);

        ringPaint.setColor(0xFF564C46);
        ringPaint.setStyle(Paint.Style.FILL);

        outerRingPaint.setColor(0xFFE5352D);
        outerRingPaint.setStyle(Paint.Style.FILL);

        bezelPaint.setColor(0xFFECEDED);
        bezelPaint.setStyle(Paint.Style.FILL);

        bezelRingPaint.setColor(0xFF564C46);
        bezelRingPaint.setStyle(Paint.Style.FILL);


        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(0xFF000000);
        labelPaint.setFakeBoldText(true);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTextSize(9 * density);

        cardinalLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cardinalLabelPaint.setColor(0xFFFFFFFF);
        cardinalLabelPaint.setFakeBoldText(true);
        cardinalLabelPaint.setTextAlign(Paint.Align.LEFT);
        cardinalLabelPaint.setTextSize(12 * density);

        labelPaint.getTextBounds("yY", 0, 2, textBounds);
        textHeightSmall = textBounds.height();

        cardinalLabelPaint.getTextBounds("yY", 0, 2, textBounds);
        textHeightLarge = textBounds.height();


        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(0xFFFFFFFF);
        tickPaint.setStrokeWidth(1 * density);
        tickPaint.setStyle(Paint.Style.STROKE);

        // The copy keeps the stroke width and style of tickPaint; only the colour differs.
        darkTickPaint = new Paint(tickPaint);
        darkTickPaint.setColor(0xFF000000);

        dialFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dialFillPaint.setColor(0xFFF6F6F6);

        // Its gradient shader is attached in onMeasure, once compassRect is known.
        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }


    /**
     * A reading whose source flag differs from the current mode is dropped, e.g. in GPS mode a
     * call with false leaves bearing unchanged.
     */
    public void setBearing(float bearing, boolean gpsOriented) {
        if (gpsOriented == this.gpsOriented) {
            this.bearing = bearing;
        }
    }

    public void setGpsOriented(boolean gpsOriented) {
        this.gpsOriented = gpsOriented;
    }

    public float getBearing() {
        return bearing;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setRollDef(float roll) {
        this.rollOffset = roll;
    }

    public boolean getGpsOriented() {
        return gpsOriented;
    }


    /**
     * AT_MOST and EXACTLY both use the offered size; only an unconstrained parent gets a default
     * of 200 px.
     */
    public final int measureSize(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.UNSPECIFIED) {
            size = 200;
        }

        return size;
    }

    @Override
    public void onDraw(final Canvas canvas) {

        // Half the height of compassRect, i.e. the radius of the pitch disc.
        final float bezelWidth = compassRect.height()/2;

        // dial background
        canvas.drawOval(dialRect, dialPaint);

        // compass ring
        canvas.drawOval(ringRect, ringPaint);

        // compass inner edge
        canvas.drawOval(innerRingRect, innerRingPaint);

        // compass outer edge
        canvas.drawOval(outerRingRect, outerRingPaint);

        // bezel edge
        if (largeScreen) {
            canvas.drawOval(bezelRect, bezelPaint);
            // bezel interior
            canvas.drawOval(bezelInnerRect, bezelRingPaint);
        }


        // pitch arc (across rotated canvas)
        pitchPath.reset();
        // The arc angles run clockwise from three o'clock, and the fill closes the arc with a
        // straight chord. Pitch 0 fills the lower half; pitch 30 starts at -30 and sweeps 240,
        // raising the chord; pitch 90 fills the whole disc and -90 fills nothing.
        pitchPath.addArc(compassRect, -pitch, 180 + (pitch * 2));

        // Rotate the canvas at the roll angle and draw the pitch arc
        canvas.save();
        // Rotating about the centre by roll tilts the chord, so the segment behaves like a
        // horizon.
        canvas.rotate(roll, center.x, center.y);
        canvas.drawOval(compassRect, dialFillPaint);
        canvas.drawPath(pitchPath, needlePaint);
        canvas.restore();

        //  Pitch Scale

        if (largeScreen) {

            canvas.save();
            canvas.rotate(roll, center.x, center.y);
            final float tickWidth = radius / 3;
            final float partialTickWidth = radius / 4;

            final float tickWidthStart = center.x - tickWidth;
            final float tickWidthEnd = center.x + tickWidth;
            final float partialTickWidthStart = center.x - partialTickWidth;
            final float partialTickWidthEnd = center.x + partialTickWidth;

            // Convert pitch to the pixel position of the zero line
            double centerGradient = (bezelWidth * Math.cos(Math.toRadians(90 - pitch)));
            // Pixels per degree: the disc radius spread over 45 degrees, e.g. r 90 gives 2 px, so
            // the rung for i lies i·2 px below the zero line.
            final float numGradientsPerSide = (compassRect.height() / 2) / 45;
            float centerGradientPixel = (float) center.y - (float) centerGradient;

            for (int i = 90; i >= -90; i -= 10) {

                float currGradientPixel = centerGradientPixel + (i * numGradientsPerSide);
                // Rungs within one small text height of the disc's top or bottom are skipped, so
                // none draws at the rim.
                if (currGradientPixel < compassRect.top + textHeightSmall || currGradientPixel > compassRect.bottom - textHeightSmall) {
                    continue;
                }

                // Multiples of 20 get a full rung two thirds of the radius wide on each side; the
                // others get a half rung (radius/4 each side). For example, i=-10 gives -1 % 2 =
                // -1, so it is short.
                if (i / 10 % 2 == 0) {
                    // tick
                    canvas.drawLine(tickWidthStart, currGradientPixel, tickWidthEnd, currGradientPixel, darkTickPaint);
                } else {
                    // half tick
                    canvas.drawLine(partialTickWidthStart, currGradientPixel, partialTickWidthEnd, currGradientPixel,
                            darkTickPaint);
                }

                // Only the zero rung is labelled, showing the current pitch 4 px above the line.
                if (i == 0) {
                    String strLabel = formatDegree.format(pitch);

                    canvas.drawText(strLabel, center.x
                            - labelPaint.measureText(strLabel) / 2, currGradientPixel - 4, labelPaint);
                }
            }

            // Drawn inside the roll-rotated frame, so the small marker follows roll.
            canvas.drawPath(compassPointerPath, shadowPaint);
            canvas.restore();
        }


        // first rotate to top of screen
        canvas.save();
        // The fixed pointer and the inner ticks turn by -rollOffset rather than by bearing.
        canvas.rotate(-rollOffset, center.x, center.y);

        canvas.drawPath(pointerPath, shadowPaint);

        // then 180 degrees
        canvas.rotate(180, center.x, center.y);

        //compass inside
        String strLabel;
        // labelPaint is shared with the outer scale, so it is made white here and reset to black
        // afterwards.
        labelPaint.setColor(0xFFFFFFFF);
        // 24 steps of 15° complete a full circle. Numbers appear every 30°, negated so they run
        // opposite to the outer scale; each 3 px tick points outward from the disc edge.
        for (int i = -180; i < 180; i += 15) {

            if (largeScreen && i % 30 == 0) {
                strLabel = String.valueOf(i * -1);
                canvas.drawText(strLabel, center.x
                        - labelPaint.measureText(strLabel) / 2, bezelInnerRect.top
                        + textHeightSmall, labelPaint);
            }

            canvas.drawLine(center.x, compassRect.top, center.x, compassRect.top - 3, tickPaint);
            canvas.rotate(15, center.x, center.y);
        }
        labelPaint.setColor(0xFF000000);
        canvas.restore();

        // outside
        canvas.save();
        // Numbers every 30° (12 labels) and ticks every 15° are drawn at the top of the rotated
        // frame, stepping the canvas round the full circle.
        canvas.rotate(-bearing, center.x, center.y);
        float textWidth;
        String label;
        for (int i = 0; i < 360; i += 15) {

            if (largeScreen && i % 30 == 0) {
                label = String.valueOf(i);
                textWidth = labelPaint.measureText(label);
                ptLabel.set(center.x - textWidth / 2, bezelRect.top
                        + textHeightSmall);
                canvas.drawText(label, ptLabel.x, ptLabel.y, labelPaint);
            }
            if (largeScreen) {
                canvas.drawLine(center.x, outerRingRect.top, center.x, outerRingRect.top
                        + tickLength, darkTickPaint);
            }
            canvas.drawLine(center.x, ringRect.top, center.x, ringRect.top + tickLength, tickPaint);
            canvas.rotate(15, center.x, center.y);

        }
        canvas.restore();

        // ticks on the ring, offset by 180 degrees
        canvas.save();
        // This set of 5 px ticks is placed from a frame turned 180° from the one the scale loop
        // uses.
        canvas.rotate(180 - bearing, center.x, center.y);
        for (int i = -180; i < 180; i += 15) {
            canvas.drawLine(center.x, ringRect.top, center.x, ringRect.top
                    + 5, tickPaint);
            canvas.rotate(15, center.x, center.y);
        }
        canvas.restore();

        // cardinal points
        canvas.save();
        canvas.rotate(-bearing, center.x, center.y);
        for (int i = 0; i < 360; i += 45) {

            // i/45 runs 0 to 7 over the enum order, so N lands at 0°, E at 90° and NW at 315°.
            label = CompassPoint.values()[i / 45].toString();
            float textWidth2 = cardinalLabelPaint.measureText(label);
            // Placed one large text height plus shadowRadius below the inner ring's top.
            ptCardinal.set(center.x - textWidth2 / 2, innerRingRect.top
                    + textHeightLarge + shadowRadius);

            if (i % 45 == 0) {
                canvas.drawText(label, ptCardinal.x, ptCardinal.y, cardinalLabelPaint);
            }
            canvas.rotate(45, center.x, center.y);
        }
        canvas.restore();

        // Marks the pivot with a 4 px stroked circle.
        canvas.drawCircle(center.x, center.y, 4, tickPaint);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int measuredWidth = measureSize(widthMeasureSpec);
        int measuredHeight = measureSize(heightMeasureSpec);
        // The view is always square, sized by the smaller dimension.
        int d = Math.min(measuredWidth, measuredHeight);

        setMeasuredDimension(d, d);

        if (d > 0) {

            center.set(d / 2, d / 2);
            // Leaves a 4 dp margin. Each ring below is an inset of the previous one by a fixed dp
            // step.
            radius = Math.min(d / 2, d / 2) - 4 * density;
            // radius keeps the dial size; the inner rings shrink from it
            float currentRadius = radius;
            dialRect.set(center.x - currentRadius, center.y - currentRadius, center.x
                    + currentRadius, center.y + currentRadius);

            currentRadius -= 6 * density;
            ringRect.set(center.x - currentRadius, center.y - currentRadius, center.x
                    + currentRadius, center.y + currentRadius);

            currentRadius -= 3 * density;
            innerRingRect.set(center.x - currentRadius, center.y - currentRadius, center.x
                    + currentRadius, center.y + currentRadius);

            // Worked example with d 400 and density 2: dial 192, ring 180, inner 174, outer 138,
            // and bezel 132 px radius.
            currentRadius -= 18 * density;
            outerRingRect.set(center.x - currentRadius, center.y - currentRadius, center.x
                    + currentRadius, center.y + currentRadius);

            currentRadius -= 3 * density;
            bezelRect.set(center.x - currentRadius, center.y - currentRadius, center.x
                    + currentRadius, center.y + currentRadius);

            // bezel wider than 10 mm
            largeScreen = (bezelRect.right - bezelRect.left) * 25.4 / Aplicacion.instance.getResources().getDisplayMetrics().densityDpi > 10.0;
            if (largeScreen) {
                currentRadius -= 12 * density;
            }

            bezelInnerRect.set(center.x - currentRadius, center.y - currentRadius, center.x
                    + currentRadius, center.y + currentRadius);

            if (largeScreen) {
                currentRadius -= 12 * density;
            }

            compassRect.set(center.x - currentRadius, center.y - currentRadius, center.x
                    + currentRadius, center.y + currentRadius);

            // Shader coordinates are absolute, so both gradients are rebuilt on every measure to
            // follow the new rectangles.
            LinearGradient linearGradient = new LinearGradient(
                    center.x,
                    innerRingRect.top,
                    center.x,
                    innerRingRect.bottom,
                    0xFFE5352D,   // start color
                    0xFF98151B,   // end color
                    Shader.TileMode.CLAMP);

            innerRingPaint.setShader(linearGradient);

            LinearGradient linearGradient2 = new LinearGradient(
                    center.x,
                    compassRect.top,
                    center.x,
                    compassRect.bottom,
                    0xFF38B5E4,   // start color
                    0xFF298AB0,   // end color
                    Shader.TileMode.CLAMP);

            needlePaint.setShader(linearGradient2);

            // set path for the little triangle on the dial
            float left = (6 * density);
            pointerPath.reset();
            pointerPath.moveTo(center.x - left, dialRect.top);
            pointerPath.lineTo(center.x + left, dialRect.top);
            pointerPath.lineTo(center.x, dialRect.top + 12 * density);
            pointerPath.lineTo(center.x - left, dialRect.top);

            // set path for the little triangle on the compass
            compassPointerPath.reset();
            // A small triangle with its apex on the disc's top edge and its base one tickLength
            // below.
            compassPointerPath.moveTo(center.x, compassRect.top);
            compassPointerPath.lineTo(center.x + tickLength, compassRect.top + tickLength);
            compassPointerPath.lineTo(center.x - tickLength, compassRect.top + tickLength);
            compassPointerPath.lineTo(center.x, compassRect.top);

        }
    }


}
