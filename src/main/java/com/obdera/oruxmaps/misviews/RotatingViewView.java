/*
 * Draws a heading indicator rotated by minus direccion about the view centre, pushed down by
 * altoBajarCursor. Mode 0 draws a filled and outlined triangle from the centre; any other mode
 * draws a line from the centre to the top edge. Nothing is drawn when hideViewAngle is set. The
 * setters only store values and request no redraw.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;

import unnamed.ProfileUtils;

public class RotatingViewView extends View {
	public float direccion;

	public Path path;

    public Paint fillPaint, strokePaint, centerPaint;
	public float px, py;
	public int altoBajarCursor;
	public int modo = 0; // 0 = filled sector, otherwise a line

	public RotatingViewView(Context context, AttributeSet atributos, int idtema) {
		super(context, atributos, idtema);
		init();
	}

	public RotatingViewView(Context context, AttributeSet atributos) {
		super(context, atributos);
		init();
	}

	public RotatingViewView(Context context) {
		super(context);
		init();
	}

	public final void init() {
		path = new Path();
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setStrokeWidth(Aplicacion.instance.settings.density * 4);
        centerPaint.setColor(Color.WHITE);
        // The fill colour comes from the profile preference "view_angle", defaulting to yellow at
        // alpha 90.
        int color = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getInt("view_angle", Color.argb(90, 255, 255, 0));
		fillPaint.setColor(color);
		strokePaint.setStyle(Paint.Style.STROKE);
		setStrokeStyle();
	}

	public void setMode(int iModo){
		modo = iModo;
		setStrokeStyle();
	}
	public final void setStrokeStyle() {
		if (modo==0){
			strokePaint.setARGB(200, 153, 204, 0);
			strokePaint.setStrokeWidth(Aplicacion.instance.settings.density * 2);
		} else {
			strokePaint.setARGB(255, 255, 140, 0);
            strokePaint.setStrokeWidth(Aplicacion.instance.settings.density * 2);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (Aplicacion.instance.settings.hideViewAngle)return;
		
		canvas.save();
		if (modo == 0) {
			// In mode 0 the canvas is translated before rotating, so the triangle built around
			// (px, py) moves with its pivot.
			canvas.translate(0, altoBajarCursor);
			canvas.rotate(-direccion, px, py);
			canvas.drawPath(path, fillPaint);
			canvas.drawPath(path, strokePaint);
		} else {
			// In line mode there is no translation; the pivot and the start point are lowered
			// instead, while the line still ends at y 0.
			canvas.rotate(-direccion, px, py + altoBajarCursor);
			// The white line is 4 density units wide and the stroke above it 2, so a white border
			// shows on both sides.
			canvas.drawLine(px, py + altoBajarCursor, px, 0, centerPaint);
			canvas.drawLine(px, py + altoBajarCursor, px, 0, strokePaint);
		}
		canvas.restore();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero size keeps the previous path.
		if (w > 0 && h > 0) {
            float dens = getResources().getDisplayMetrics().density;
			px = w * 0.5f;
			py = h * 0.5f;
			path = new Path();
			path.moveTo(px, py);
			// The triangle's apex is at the centre, and its base is 48 density units wide and 72
			// above. At density 2 the base runs from px-48 to px+48 at py-144.
			path.lineTo(px - 24 * dens, py - 72 * dens);
			path.lineTo(px + 24 * dens, py - 72 * dens);
			path.lineTo(px, py);
		}
	}

	public void setDireccion(float angulo) {
		direccion = angulo;
	}

	public void setCursorDownTo(int height) {
		altoBajarCursor = height;
	}
	
}
