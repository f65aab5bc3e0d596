/*
 * An image button that, after its normal drawing, draws a vertical line through its centre with
 * strokepaint. setColorW and setStrokeW change that paint and invalidate, so each change is
 * redrawn at once.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class MyImageButtonView extends androidx.appcompat.widget.AppCompatImageButton {

    public final Paint strokepaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyImageButtonView(Context context) {
        super(context);
    }
    public MyImageButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MyImageButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // The line runs from 20% to 80% of the height; on a 100-pixel button that is y 20 to y 80.
        canvas.drawLine(w * 0.5f, h * 0.2f, w *0.5f, h - h * 0.2f, strokepaint);
    }
    public int getColorW(){
        return strokepaint.getColor();
    }
    public void setStrokeW(float width){
        strokepaint.setStrokeWidth(width);
        invalidate();
    }
    public void setColorW(int argb){
        strokepaint.setColor(argb);
        invalidate();
    }

}
