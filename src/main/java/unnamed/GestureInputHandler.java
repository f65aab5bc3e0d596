/*
 * Turns raw touch events into gestures and forwards each one to tag, gated per gesture.
 * processMotion passes every MotionEvent to an Android GestureDetector built in the constructor
 * around gestureListener. The detector calls back into that listener, which checks
 * canHandlePointer with a fixed code for that callback before casting tag to GestureListener and
 * delegating. SimpleGestureListener supplies do-nothing defaults for four callbacks.
 */
package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureInputHandler extends TouchHandler
{
    public final GestureDetector detector;

    public final GestureListener gestureListener;

    {
        // The listener is built in an instance initializer, which runs after super(...) returns
        // and before the constructor body. It is therefore non-null when the detector is created
        // around it.
        this.gestureListener = new GestureListener()
        {
            @Override
            public boolean onDoubleTap(final MotionEvent e)
            {
                // Each callback forwards to tag only when canHandlePointer accepts the callback's
                // own code. Otherwise it reports the event as not consumed. && short-circuits, so
                // tag is not touched when the gesture is disallowed. tag must implement
                // GestureListener, or the cast throws ClassCastException.
                return canHandlePointer(10) && ((GestureListener) GestureInputHandler.this.tag).onDoubleTap(e);
            }

            @Override
            public boolean onDoubleTapEvent(final MotionEvent e)
            {
                return canHandlePointer(11) && ((GestureListener) GestureInputHandler.this.tag).onDoubleTapEvent(e);
            }

            @Override
            public boolean onDown(final MotionEvent e)
            {
                return canHandlePointer(9) && ((GestureListener) GestureInputHandler.this.tag).onDown(e);
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
            {
                return canHandlePointer(7) && ((GestureListener) GestureInputHandler.this.tag).onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public void onLongPress(final MotionEvent e)
            {
                // onLongPress returns nothing, so a refused code 6 just drops the event.
                if (canHandlePointer(6))
                {
                    ((GestureListener) GestureInputHandler.this.tag).onLongPress(e);
                }
            }

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
            {
                return canHandlePointer(0) && ((GestureListener) GestureInputHandler.this.tag).onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onShowPress(final MotionEvent e)
            {
                // Like onLongPress, a refused code 8 silently drops the show-press event.
                if (canHandlePointer(8))
                {
                    ((GestureListener) GestureInputHandler.this.tag).onShowPress(e);
                }
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e)
            {
                return canHandlePointer(12) && ((GestureListener) GestureInputHandler.this.tag).onSingleTapConfirmed(e);
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent e)
            {
                return canHandlePointer(5) && ((GestureListener) GestureInputHandler.this.tag).onSingleTapUp(e);
            }
        };
    }

    public GestureInputHandler(
        final Context context,
        final GestureManager manager
    )
    {
        super(context, manager);

        // Because gestureListener also implements OnDoubleTapListener, this constructor registers
        // it for double-tap and confirmed single-tap callbacks as well.
        this.detector = new GestureDetector(context, this.gestureListener);
    }

    @Override
    public boolean processMotion(final MotionEvent event)
    {
        // The result is the detector's answer: true only when some callback consumed the event.
        return this.detector.onTouchEvent(event);
    }

    /**
     * One combined type, so a single object can receive both the basic gesture and the double-tap
     * callbacks.
     */
    public interface GestureListener extends GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
    {
    }

    /**
     * Subclasses must still implement onDown, onFling, onLongPress, onSingleTapUp and
     * onSingleTapConfirmed.
     */
    public static abstract class SimpleGestureListener implements GestureListener
    {
        @Override
        public void onShowPress(MotionEvent e)
        {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // false reports each of these gestures as not consumed.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            return false;
        }
    }
}
