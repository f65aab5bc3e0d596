/*
 * A linear layout that paints a translucent rounded background with a white outline behind its
 * children.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutTransparent extends LinearLayout {
	public final Paint paint = new Paint();
	public final Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final RectF rect = new RectF();
	
	public LinearLayoutTransparent(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	
	public LinearLayoutTransparent(Context context) {
		super(context);
		initPaints();
	}

	public final void initPaints() {
		// An alpha of 120 out of 255 leaves the fill about half transparent.
		paint.setARGB(120, 49, 97, 115);
		paint2.setARGB(255,255,255,255);
		paint2.setStyle(Paint.Style.STROKE);
		paint2.setStrokeWidth(2f);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// The rectangle is rebuilt from the measured size on every draw. Both shapes are drawn
		// before super.dispatchDraw, so the children appear on top of them.
		rect.set(0,0,getMeasuredWidth(),getMeasuredHeight());
		canvas.drawRoundRect(rect,5f,5f,paint);
		canvas.drawRoundRect(rect,5f,5f,paint2);
		super.dispatchDraw(canvas);
	}
}
