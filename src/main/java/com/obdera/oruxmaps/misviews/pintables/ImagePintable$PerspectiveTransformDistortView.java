/*
 * Draws a bitmap warped in perspective so its four corners sit on four draggable handle points.
 * Every constructor calls init, which places the handles on a fixed rectangle and loads the
 * bitmap. onDraw maps the bitmap's corners onto the current handles on each pass. onTouch moves a
 * handle lying within 40 pixels of the touch and asks for a redraw. The four handle Points are the
 * state these two methods share.
 */
package com.obdera.oruxmaps.misviews.pintables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obdera.oruxmapsIGN.R;

public class ImagePintable$PerspectiveTransformDistortView extends View implements View.OnTouchListener {
    public int touchX ;
    public int touchY ;
    public Point topLeft;
    public Point topRight ;
    public Point bottomLeft ;
    public Point bottomRight ;
    public int left,top,right,bottom;
    public Bitmap image;
    public Matrix transform;
    public Paint strokePaint;
    public Paint fillPaint;
    public boolean dirty = true;

    /**
     * True when (mx,my) is strictly inside a circle of radius max around (dx,dy), found by
     * comparing squared distances. With max 40, offsets of 20,20 give 800 < 1600, a hit, while
     * offsets of 30,30 give 1800, a miss.
     */
    public final boolean isNear(float mx,float my,float dx,float dy,float  max){
        return (Math.pow(mx - dx, 2) + Math.pow(my-dy, 2) < Math.pow(max, 2) ) ;
    }
    public final void init() {
        this.setOnTouchListener(this);

        strokePaint = new Paint();
        strokePaint.setColor(Color.RED);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.BEVEL);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStrokeWidth(3f);

        fillPaint = new Paint();
        fillPaint.setColor(Color.BLUE);
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeJoin(Paint.Join.BEVEL);
        fillPaint.setStrokeCap(Paint.Cap.BUTT);

        // The initial handles form a 350 by 480 pixel rectangle in view coordinates whatever the
        // bitmap's size, so the first draw stretches the bitmap to fit it.
        left = 90;
        top = 40;
        right = 440;
        bottom = 520;

        topLeft = new Point(left, top);
        topRight = new Point(right, top);
        bottomLeft = new Point(left, bottom);
        bottomRight = new Point(right, bottom);

        image = BitmapFactory.decodeResource(getResources(), R.drawable.w04d);
        transform = new Matrix();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        {
            int imgWidth = image.getWidth();
            int imgHeight = image.getHeight();
            float[] src = new float[8];
            // Bitmap corners as x,y pairs in the order top-left (0,0), bottom-left (0,h),
            // bottom-right (w,h), top-right (w,0).
            src[0] = src[1] = src[2] = 0;
            src[3] = src[5] = imgHeight;
            src[4] = src[6] = imgWidth;
            src[7] = 0;

            float[] dst = new float[16];
            // Only indices 8 to 15 are read, because dstIndex is 8. The handles follow the same
            // corner order as src, so each bitmap corner lands on its own handle.
            dst[0] = dst[1] = dst[2] = dst[3] = dst[4] = dst[5] = dst[6] = dst[7] = 0;
            dst[8] = topLeft.x;
            dst[9] = topLeft.y;
            dst[10] = bottomLeft.x;
            dst[11] = bottomLeft.y;
            dst[12] = bottomRight.x;
            dst[13] = bottomRight.y;
            dst[14] = topRight.x;
            dst[15] = topRight.y;

            // map the four image corners onto the four handles
            transform.setPolyToPoly(src, 0, dst, 8, (src.length / 2));

            // With four point pairs the matrix is a full perspective mapping, so any handle layout
            // draws the bitmap as a general quadrilateral.
            canvas.drawBitmap(image, transform, null);

            dirty = false;
        }

        canvas.drawLine(topLeft.x, topLeft.y, bottomLeft.x, bottomLeft.y, strokePaint);
        canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, strokePaint);
        canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, strokePaint);
        canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y, strokePaint);

        // The dots are drawn last so they sit on top of the image. Their radius is 10 pixels,
        // while a touch within 40 pixels grabs one.
        canvas.drawCircle(topLeft.x, topLeft.y, 10, fillPaint);
        canvas.drawCircle(topRight.x, topRight.y, 10, fillPaint);
        canvas.drawCircle(bottomLeft.x, bottomLeft.y, 10, fillPaint);
        canvas.drawCircle(bottomRight.x, bottomRight.y, 10, fillPaint);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        touchX = (int) motionEvent.getX();
        touchY = (int) motionEvent.getY();

        // Only the first handle in this order that lies within 40 pixels moves. When handles
        // overlap, top-left wins, then top-right, then bottom-left, then bottom-right.
        if (isNear(touchX, touchY, topLeft.x, topLeft.y, 40))
        {
            dirty = true;
            topLeft.set(touchX, touchY);
        }
        else if (isNear(touchX, touchY, topRight.x, topRight.y, 40) )
        {
            dirty = true;
            topRight.set(touchX, touchY);
        }
        else if (isNear(touchX, touchY, bottomLeft.x, bottomLeft.y, 40) )
        {
            dirty = true;
            bottomLeft.set(touchX, touchY);
        }
        else if (isNear(touchX, touchY, bottomRight.x, bottomRight.y, 40) )
        {
            dirty = true;
            bottomRight.set(touchX, touchY);
        }
        invalidate();
        // Consuming every event, including a down away from the handles, keeps the following move
        // events arriving here for dragging.
        return true;
    }

    public ImagePintable$PerspectiveTransformDistortView(Context context) {
        super(context);
        init();
    }

    public ImagePintable$PerspectiveTransformDistortView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImagePintable$PerspectiveTransformDistortView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
}
