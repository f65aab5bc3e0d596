package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;

import java.util.WeakHashMap;

/**
 * A ghost of a view: a view in the parent's overlay that draws the original through a matrix while
 * the original is hidden. A view has at most one ghost; each addGhost counts a reference and each
 * removeGhost drops one, the last one taking the ghost away and showing the original again.
 */
public class GhostViewApi extends View implements ChildViewController {
    public static final WeakHashMap<View, GhostViewApi> GHOSTS = new WeakHashMap<>();

    public final View view;
    public final Matrix matrix = new Matrix();
    public ViewGroup parent;
    public int references;
    /** The view group and child whose view transition ends when the ghost goes (attachChild). */
    public ViewGroup startParent;
    public View startView;

    public GhostViewApi(View view) {
        super(view.getContext());
        this.view = view;
        setWillNotDraw(false);
    }

    public static ChildViewController addGhost(View view, ViewGroup parent, Matrix matrix) {
        GhostViewApi ghost = GHOSTS.get(view);
        if (ghost == null) {
            ghost = new GhostViewApi(view);
            ghost.parent = parent;
            parent.getOverlay().add(ghost);
            ghost.layout(0, 0, parent.getWidth(), parent.getHeight());
            GHOSTS.put(view, ghost);
        }
        if (matrix != null) {
            ghost.matrix.set(matrix);
        }
        ghost.references++;
        ghost.setVisibility(VISIBLE);
        return ghost;
    }

    public static void removeGhost(View view) {
        GhostViewApi ghost = GHOSTS.get(view);
        if (ghost == null || --ghost.references > 0) {
            return;
        }
        GHOSTS.remove(view);
        ghost.parent.getOverlay().remove(ghost);
        view.setVisibility(VISIBLE);
        if (ghost.startParent != null) {
            ghost.startParent.endViewTransition(ghost.startView);
        }
    }

    /** The original is hidden while its ghost shows, and shown when the ghost is hidden. */
    @Override
    public void setVisibility(int visible) {
        super.setVisibility(visible);
        view.setVisibility(visible == VISIBLE ? INVISIBLE : VISIBLE);
    }

    @Override
    public void attachChild(ViewGroup vg, View childView) {
        startParent = vg;
        startView = childView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        view.draw(canvas);
        canvas.restore();
    }
}
