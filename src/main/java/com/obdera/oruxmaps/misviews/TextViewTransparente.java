/*
 * A text view that paints its own rounded, semi-transparent box and a white outline on each draw,
 * then lets normal TextView drawing put the text on top.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextViewTransparente draws its text over a translucent blue-grey rounded background
 * with a white border.
 */
public class TextViewTransparente extends AppCompatTextView {

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF boxRect = new RectF();

    public TextViewTransparente(Context context) {
        super(context);
        initPaints();
    }

    public TextViewTransparente(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        // transparent blue-grey fill
        fillPaint.setARGB(120, 49, 97, 115);
        // white border
        strokePaint.setARGB(255, 255, 255, 255);
        // A stroke is centred on the rectangle's edge, so half of this 2 px line lies outside the
        // box.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The box is rebuilt from the measured size on every draw, so it follows layout changes.
        // The fill goes first and the stroke second so the outline stays visible, and super.onDraw
        // runs last so the text sits above both.
        boxRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.drawRoundRect(boxRect, 5f, 5f, fillPaint);
        canvas.drawRoundRect(boxRect, 5f, 5f, strokePaint);
        super.onDraw(canvas);
    }
}
