/*
 * Carries out the child side of nested scrolling for one view. It finds an ancestor willing to
 * cooperate, remembers it, and forwards scroll and fling events to it through ViewParentCompat.
 * One parent is remembered for each of two input types, 0 for touch and 1 for non-touch, and any
 * other type never has a parent. Calls go start, then dispatch, then stop: dispatch returns false
 * while nested scrolling is disabled or before startNestedScroll has stored a parent. Offsets
 * reported back are how far the view moved in its window while the parent handled the event.
 */
package unnamed;
import androidx.core.view.ViewParentCompat;
import androidx.core.view.ViewCompat;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {

    public final View view;

    /**
     * One ancestor per type, set by startNestedScrollForType and cleared by
     * stopNestedScrollForType. A non-null value means a nested scroll of that type is active.
     */
    public ViewParent nestedScrollParentNonTouch;
    public ViewParent nestedScrollParentTouch;

    public boolean nestedScrollingEnabled;

    /**
     * Scratch array used when a caller passes no consumed array. It is created on first use, and
     * its contents are overwritten on each dispatch.
     */
    public int[] tempNestedOffsets;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    /**
     * Flings go only to the touch-type parent. With no such parent, or with nested scrolling
     * disabled, the result is false.
     */
    public boolean dispatchNestedFling(float velocityX, float velocityY,
                                       boolean consumed) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(0);
            if (parent != null) {
               return ViewParentCompat.onNestedFling(parent, view, velocityX,
                        velocityY, consumed);
            }
        }
        return false;
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(0);
            if (parent != null) {
                return ViewParentCompat.onNestedPreFling(parent, view, velocityX, velocityY);
            }
        }
        return false;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
                                           int[] offsetInWindow) {
        return dispatchNestedPreScrollForType(dx, dy, consumed, offsetInWindow, 0);
    }

    public boolean dispatchNestedPreScrollForType(int dx, int dy, int[] consumed,
                                                  int[] offsetInWindow, int type) {
        if (isNestedScrollingEnabled()) {
            final ViewParent parent = getParentForType(type);
            if (parent == null) {
                return false;
            }

            // The parent is called only for a non-zero delta. Otherwise the offset is reset to
            // zero and the result is false.
            if (dx != 0 || dy != 0) {
                int startX = 0;
                int startY = 0;
                // The same array first receives the starting window location and then the delta. A
                // view at (0,100) before and (0,80) after yields (0,-20).
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }

                if (consumed == null) {
                    consumed = getTempNestedOffsets();
                }
                // Zeroed even when the caller supplied the array, so the result reflects only what
                // this parent consumed.
                consumed[0] = 0;
                consumed[1] = 0;
                ViewParentCompat.onNestedPreScroll(parent, view, dx, dy, consumed,
                        type);

                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                // True when the parent consumed any part of either axis.
                return consumed[0] != 0 || consumed[1] != 0;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /**
     * The caller's consumed array goes to the parent as it is, without the zeroing the scratch
     * array gets, and the boolean result is dropped.
     */
    public void dispatchNestedScrollConsumed(final int dxConsumed,
                                             final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed,
                                             final int[] offsetInWindow, final int type,
                                             final int[] consumed) {
        dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow, type, consumed);
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
                                        int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow, 0, null);
    }

    public boolean dispatchNestedScrollForType(int dxConsumed, int dyConsumed,
                                               int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type) {
        return dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow, type, null);
    }

    public final boolean dispatchNestedScrollInternal(int dxConsumed, int dyConsumed,
                                                      int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow,
                                                      int type, int[] consumed) {
        if (isNestedScrollingEnabled()) {
            final ViewParent parent = getParentForType(type);
            if (parent == null) {
                return false;
            }

            // Once the parent has been called, the result is true whether or not it consumed
            // anything. Offsets are measured as in the pre-scroll path.
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }

                // Only the substituted scratch array is reset. An array supplied by the caller
                // keeps its values.
                if (consumed == null) {
                    consumed = getTempNestedOffsets();
                    consumed[0] = 0;
                    consumed[1] = 0;
                }

                ViewParentCompat.onNestedScroll(parent, view, dxConsumed, dyConsumed,
                        dxUnconsumed, dyUnconsumed, type, consumed);

                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                return true;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /**
     * Type 0 maps to the touch parent and type 1 to the non-touch parent. Every other type gets
     * null, so dispatching with it returns false.
     */
    public final ViewParent getParentForType(final int type) {
        switch (type) {
            case 0:
                return nestedScrollParentTouch;
            case 1:
                return nestedScrollParentNonTouch;
            default:
                return null;
        }
    }

    public final int[] getTempNestedOffsets() {
        if (tempNestedOffsets == null) {
            tempNestedOffsets = new int[2];
        }

        return tempNestedOffsets;
    }

    public boolean hasNestedScrollingParent() {
        return hasNestedScrollingParentForType(0);
    }

    public boolean hasNestedScrollingParentForType(int type) {
        return getParentForType(type) != null;
    }

    /**
     * @return whether this view has nested scrolling enabled
     */
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        // Any active nested scroll is stopped through ViewCompat whenever the flag is currently
        // on, even if enabled stays true.
        if (nestedScrollingEnabled) {
            ViewCompat.stopNestedScroll(view);
        }
        nestedScrollingEnabled = enabled;
    }

    /**
     * Types other than 0 and 1 are ignored.
     */
    public final void setNestedScrollingParentForType(final int type,
                                                      ViewParent p) {
        switch(type) {
            case 0:
                nestedScrollParentTouch = p;
                break;
            case 1:
                nestedScrollParentNonTouch = p;
                break;
        }
    }

    public boolean startNestedScroll(int axes) {
        return startNestedScrollForType(axes, 0);
    }

    public boolean startNestedScrollForType(int axes, int type) {
        if (hasNestedScrollingParentForType(type)) {
            // Already in progress
            return true;
        }
        if (isNestedScrollingEnabled()) {
            // Walks up from the direct parent. The variable child tracks the ancestor's own child
            // on the path, while view stays the target that started the scroll. Parents that are
            // not Views leave child unchanged. The first acceptor is stored and notified. If none
            // accepts, nothing is stored and the result is false.
            ViewParent p = view.getParent();
            View child = view;
            while (p != null) {
                if (ViewParentCompat.onStartNestedScroll(p, child, view, axes, type)) {
                    setNestedScrollingParentForType(type, p);
                    ViewParentCompat.onNestedScrollAccepted(p, child, view, axes, type);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
                p = p.getParent();
            }
        }
        return false;
    }

    public void stopNestedScroll() {
        stopNestedScrollForType(0);
    }

    public void stopNestedScrollForType(int type) {
        // Does nothing without a stored parent. It does not check the enabled flag, so an active
        // scroll can still be ended after disabling.
        ViewParent parent = getParentForType(type);
        if (parent != null) {
            ViewParentCompat.onStopNestedScroll(parent, view, type);
            setNestedScrollingParentForType(type, null);
        }
    }


}
