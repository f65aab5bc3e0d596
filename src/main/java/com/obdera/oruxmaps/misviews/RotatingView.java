/*
 * An image view that draws its image rotated by minus direction degrees about its centre.
 * onSizeChanged refreshes that centre. setDireccion only stores the angle and requests no redraw.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class RotatingView extends androidx.appcompat.widget.AppCompatImageView {

    public float direction, px, py;

    public RotatingView(Context context, AttributeSet atributos, int idtema) {
        super(context, atributos, idtema);
        init(context);
    }
    public RotatingView(Context context, AttributeSet atributos) {
        super(context, atributos);
        init(context);
    }
    public RotatingView(Context context) {
        super(context);
        init(context);
    }

    public final void init(Context context) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        // save and restore keep the rotation from leaking to whatever is drawn after this view.
        canvas.save();
        canvas.rotate(-direction, px, py);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        px = w * 0.5f;
        py = h * 0.5f;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setDireccion(float angulo) {
        direction = angulo;
    }
}
