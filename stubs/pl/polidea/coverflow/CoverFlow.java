// coverflow (pl.polidea): small working replacement; a gallery whose side items turn away and shrink.
package pl.polidea.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery in which each child is turned about its vertical axis by how far it is from the
 * middle (up to maxRotation degrees) and pushed back by up to maxZoom.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {
    public final Camera camera = new Camera();
    public int maxRotation = 60;
    public int maxZoom = -120;

    public CoverFlow(Context context) {
        this(context, null);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.galleryStyle);
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
        int childCenter = child.getLeft() + child.getWidth() / 2;
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        int width = Math.max(1, child.getWidth());
        float offset = Math.max(-1f, Math.min(1f, (float) (center - childCenter) / width));
        camera.save();
        Matrix matrix = t.getMatrix();
        camera.translate(0f, 0f, Math.abs(offset) * -maxZoom);
        camera.rotateY(offset * maxRotation);
        camera.getMatrix(matrix);
        matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
        matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
        camera.restore();
        return true;
    }
}
