/*
 * A LinearLayout that paints a translucent blue-grey rounded panel with a white outline behind its
 * children.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutTransparente extends LinearLayout {

    public final Paint fillPaint = new Paint();
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public LinearLayoutTransparente(Context context) {
        super(context);
        initPaints();
    }

    public LinearLayoutTransparente(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public final void initPaints() {
        // An alpha of 120 out of 255 makes the fill a little under half opaque.
        fillPaint.setARGB(120, 49, 97, 115);
        strokePaint.setARGB(255, 255, 255, 255);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Bounds come from the measured size on every frame. The 2 px stroke is centred on the
        // edge, so half of it falls outside the view.
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        // The corner radius is a fixed 5 px, not scaled by density.
        canvas.drawRoundRect(bounds, 5, 5, fillPaint);
        canvas.drawRoundRect(bounds, 5, 5, strokePaint);
        // The background is painted before super.dispatchDraw so the children draw over it.
        super.dispatchDraw(canvas);
    }
}
