/*
 * Lets the user resize the first child of this LinearLayout by dragging a middle child. A down
 * event that lands inside the handle's span along the layout's orientation sets dragging, so
 * onInterceptTouchEvent takes the gesture away from the children. onTouchEvent then gives the
 * first child a fixed size from the pointer on each move, and on up or cancel it clears the flag
 * and tells the listener. The dragging flag is the only state the two methods share.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Two panes (the first and last child) with a handle between them (any middle child): dragging
 * the handle moves the split, and the listener hears when a drag ends.
 */
public class SplitView extends LinearLayout {

    public interface OnResizeFinalizeListener {
        void onResizeFinalize();
    }

    public OnResizeFinalizeListener listener;
    public boolean dragging;

    public SplitView(Context context) {
        super(context);
    }

    public SplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnResizeFinalizeListener(OnResizeFinalizeListener listener) {
        this.listener = listener;
    }

    public View handle() {
        // A handle exists only with at least three children; with two or fewer this is null, so a
        // drag never starts.
        return getChildCount() > 2 ? getChildAt(1) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View handle = handle();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && handle != null) {
            float pos = getOrientation() == VERTICAL ? ev.getY() : ev.getX();
            float start = getOrientation() == VERTICAL ? handle.getTop() : handle.getLeft();
            float end = getOrientation() == VERTICAL ? handle.getBottom() : handle.getRight();
            // Computed only on ACTION_DOWN; later events of the gesture keep this value. Example,
            // vertical with the handle from 300 to 320: a touch at y=310 gives true, at y=200
            // false.
            dragging = pos >= start && pos <= end;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) return super.onTouchEvent(ev);
        View first = getChildAt(0);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The pointer position inside this view becomes the first pane's size. It is
                // clamped between 0 and the view size minus the handle, so the handle stays
                // visible: with height 1000 and handle 20, y=1200 gives 980 and y=-5 gives 0.
                int size = (int) (getOrientation() == VERTICAL ? ev.getY() : ev.getX());
                LayoutParams lp = (LayoutParams) first.getLayoutParams();
                if (getOrientation() == VERTICAL) lp.height = Math.max(0, Math.min(size, getHeight() - handle().getHeight()));
                else lp.width = Math.max(0, Math.min(size, getWidth() - handle().getWidth()));
                // With weight 0 the LinearLayout keeps the explicit height or width instead of
                // sharing out extra space by weight.
                lp.weight = 0;
                first.setLayoutParams(lp);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Runs once per finished drag, on cancel as well as on release.
                if (listener != null) listener.onResizeFinalize();
                return true;
            default:
                return true;
        }
    }
}
