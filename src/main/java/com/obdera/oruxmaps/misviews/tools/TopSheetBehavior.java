package com.obdera.oruxmaps.misviews.tools;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * A sheet hanging from the top of the screen, the mirror of BottomSheetBehavior: expanded it shows
 * the whole view, collapsed only its bottom peek height. States use BottomSheetBehavior's values
 * (3 expanded, 4 collapsed). The view is moved by its translation, so it works in any parent.
 */
public class TopSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;

    public View sheet;
    public int state = STATE_EXPANDED;
    public int peekHeight;

    /** The behavior of the view's CoordinatorLayout parameters, or one kept in the view's tag. */
    @SuppressWarnings("unchecked")
    public static <V extends View> TopSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        TopSheetBehavior<V> behavior = null;
        if (params instanceof CoordinatorLayout.LayoutParams
                && ((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof TopSheetBehavior) {
            behavior = (TopSheetBehavior<V>) ((CoordinatorLayout.LayoutParams) params).getBehavior();
        } else if (view.getTag() instanceof TopSheetBehavior) {
            behavior = (TopSheetBehavior<V>) view.getTag();
        }
        if (behavior == null) {
            behavior = new TopSheetBehavior<>();
            if (params instanceof CoordinatorLayout.LayoutParams) {
                ((CoordinatorLayout.LayoutParams) params).setBehavior(behavior);
            } else {
                view.setTag(behavior);
            }
        }
        behavior.sheet = view;
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> behavior.apply());
        return behavior;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        apply();
    }

    public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
        apply();
    }

    public final void apply() {
        if (sheet == null) return;
        int hidden = state == STATE_COLLAPSED ? Math.max(0, sheet.getHeight() - peekHeight) : 0;
        sheet.setTranslationY(-hidden);
    }
}
