package unnamed;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

/**
 * The platform's own ghost view (the hidden android.view.GhostView), reached by reflection: it
 * draws a view in its parent's overlay while the view itself is hidden. addGhost returns null when
 * the platform class can't be reached.
 */
public class GhostViewApi28 implements ChildViewController {
    public final View ghost;

    public GhostViewApi28(View ghost) {
        this.ghost = ghost;
    }

    public static ChildViewController addGhost(View view, ViewGroup parent, Matrix matrix) {
        try {
            Method add = Class.forName("android.view.GhostView")
                    .getDeclaredMethod("addGhost", View.class, ViewGroup.class, Matrix.class);
            add.setAccessible(true);
            View ghost = (View) add.invoke(null, view, parent, matrix);
            return ghost == null ? null : new GhostViewApi28(ghost);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public static void removeGhost(View view) {
        try {
            Method remove = Class.forName("android.view.GhostView").getDeclaredMethod("removeGhost", View.class);
            remove.setAccessible(true);
            remove.invoke(null, view);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // the platform class can't be reached: no ghost was added either
        }
    }

    @Override
    public void setVisibility(int visible) {
        ghost.setVisibility(visible);
    }

    /** The platform ghost ends the parent's view transition itself. */
    @Override
    public void attachChild(ViewGroup vg, View childView) {
    }
}
