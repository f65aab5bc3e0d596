/*
 * Receives Android gesture callbacks and forwards down, confirmed single tap, double tap and long
 * press to the RenderEngine's attachLayer, with a GestureType and the event from
 * touchMapper.copyEvent. Scroll, fling and tap-up are not handled and return false. The moved flag
 * stops a long press from being forwarded after the finger moved during a double-tap sequence.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureDispatcher implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    public final RenderEngine gestureHandler;
    public final MotionEventWrapper touchMapper = new MotionEventWrapper();
    /**
     * This flag is reset on each down and set by onDoubleTapEvent; it is read only by onLongPress.
     */
    public boolean moved;

    public GestureDispatcher(RenderEngine gestureHandler) {
        this.gestureHandler = gestureHandler;
    }

    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    public void onShowPress(MotionEvent event) {
    }

    public boolean onDown(MotionEvent event) {
        this.moved = false;
        // What the handler returns is what this listener reports for the down event.
        return this.gestureHandler.attachLayer(GestureType.DOWN, this.touchMapper.copyEvent(event));
    }

    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    public void onLongPress(MotionEvent event) {
        if (!this.moved) {
            this.gestureHandler.attachLayer(GestureType.LONG_PRESS, this.touchMapper.copyEvent(event));
        }

    }

    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }

    public boolean onDoubleTap(MotionEvent event) {
        return this.gestureHandler.attachLayer(GestureType.DOUBLE_TAP, this.touchMapper.copyEvent(event));
    }

    public boolean onDoubleTapEvent(MotionEvent event) {
        // The flag is true only while the latest double-tap event is a move, so a following down
        // or up clears it again.
        this.moved = event.getActionMasked() == MotionEvent.ACTION_MOVE;
        return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent event) {
        return this.gestureHandler.attachLayer(GestureType.SINGLE_TAP, this.touchMapper.copyEvent(event));
    }
}
