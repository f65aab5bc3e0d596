/*
 * Implements the ViewUtilsBase operations by passing each call, with its arguments unchanged, to
 * the View method of the same name.
 */
package unnamed;

import android.graphics.Matrix;
import android.view.View;

public class ViewUtilsCompat extends ViewUtilsBase {
    @Override
    public float getTransitionAlpha(View v) {
        return v.getTransitionAlpha();
    }

    @Override
    public void setAnimationMatrix(View v, Matrix matrix) {
        v.setAnimationMatrix(matrix);
    }

    @Override
    public void setLeftTopRightBottom(View v, int left, int top, int right, int bottom) {
        // Sets all four bounds in one call instead of through separate setters.
        v.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    public void setTransitionAlpha(View v, float alpha) {
        v.setTransitionAlpha(alpha);
    }

    @Override
    public void setTransitionVisibility(View v, int desiredVisibility) {
        v.setTransitionVisibility(desiredVisibility);
    }

    @Override
    public void transformMatrixToGlobal(View view, Matrix m) {
        // The matrix passed in is changed in place so that it maps view-local coordinates to
        // on-screen ones; nothing is returned.
        view.transformMatrixToGlobal(m);
    }

    @Override
    public void transformMatrixToLocal(View view, Matrix m) {
        // The reverse of the global transform, again written into m, mapping on-screen coordinates
        // to view-local ones.
        view.transformMatrixToLocal(m);
    }
}
