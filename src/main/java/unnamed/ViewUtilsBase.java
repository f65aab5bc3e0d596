package unnamed;

import android.graphics.Matrix;
import android.view.View;

/**
 * The view operations a transition needs (transition alpha and visibility, animation matrix,
 * frame, matrix to and from window coordinates); a subclass does each for its platform level.
 */
public abstract class ViewUtilsBase {
    public abstract float getTransitionAlpha(View v);

    public abstract void setAnimationMatrix(View v, Matrix matrix);

    public abstract void setLeftTopRightBottom(View v, int left, int top, int right, int bottom);

    public abstract void setTransitionAlpha(View v, float alpha);

    public abstract void setTransitionVisibility(View v, int desiredVisibility);

    public abstract void transformMatrixToGlobal(View view, Matrix m);

    public abstract void transformMatrixToLocal(View view, Matrix m);
}
