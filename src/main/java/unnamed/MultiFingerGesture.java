package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A gesture of two or more fingers that lasts while they move. Each move measures, for every pair
 * of fingers, the vector between them at the previous and the current event, and the focal point
 * (the fingers' centre); subclasses start the gesture, and it ends when fewer than two fingers
 * remain, with the fling velocity of the last moves. The listener is the tag.
 */
public abstract class MultiFingerGesture extends PointerTrackingHandler {
    public final List<Integer> pointerIds = new ArrayList<>();
    public final HashMap<PointerPair, PointerDistance> pointerDistances = new HashMap<>();
    public final PointF focalPoint = new PointF();
    public Object listener;
    public boolean inProgress;
    public VelocityTracker velocityTracker;
    public float velocityX;
    public float velocityY;

    public MultiFingerGesture(Context context, GestureManager registry) {
        super(context, registry);
    }

    @Override
    public void setTag(Object object) {
        super.setTag(object);
        listener = object;
    }

    @Override
    public boolean processMotion(MotionEvent event) {
        int action = event.getActionMasked();
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
        boolean handled = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerIds.add(event.getPointerId(event.getActionIndex()));
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerIds.size() >= 2) {
                    handled = onRotationUpdate();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (action == MotionEvent.ACTION_CANCEL) {
                    pointerIds.clear();
                } else {
                    pointerIds.remove(Integer.valueOf(event.getPointerId(event.getActionIndex())));
                }
                if (pointerIds.size() < 2) {
                    if (inProgress) {
                        onRotationEnd();
                    }
                    onReset();
                }
                break;
        }
        return handled;
    }

    public PointF getFocalPoint() {
        return focalPoint;
    }

    @Override
    public boolean isInProgress() {
        return inProgress;
    }

    public boolean isRotationReady(int eventType) {
        return canHandlePointer(eventType) && pointerIds.size() >= 2;
    }

    /**
     * Measures the pairs of fingers and the focal point from the previous and the current event.
     */
    public boolean onRotationUpdate() {
        MotionEvent current = getLastEvent();
        MotionEvent previous = getPreviousEvent();
        pointerDistances.clear();
        if (current == null) {
            return false;
        }
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < pointerIds.size(); i++) {
            int ci = current.findPointerIndex(pointerIds.get(i));
            if (ci < 0) continue;
            sumX += current.getX(ci);
            sumY += current.getY(ci);
            count++;
            for (int j = i + 1; j < pointerIds.size() && previous != null; j++) {
                int cj = current.findPointerIndex(pointerIds.get(j));
                int pi = previous.findPointerIndex(pointerIds.get(i));
                int pj = previous.findPointerIndex(pointerIds.get(j));
                if (cj < 0 || pi < 0 || pj < 0) continue;
                pointerDistances.put(new PointerPair(pointerIds.get(i), pointerIds.get(j)),
                        new PointerDistance(previous.getX(pj) - previous.getX(pi), previous.getY(pj) - previous.getY(pi),
                                current.getX(cj) - current.getX(ci), current.getY(cj) - current.getY(ci)));
            }
        }
        if (count > 0) {
            focalPoint.set(sumX / count, sumY / count);
        }
        return true;
    }

    public void startGesture() {
        inProgress = true;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /** Ends the gesture; velocityX and velocityY get the fling speed in pixels per second. */
    public void onRotationEnd() {
        inProgress = false;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            velocityX = velocityTracker.getXVelocity();
            velocityY = velocityTracker.getYVelocity();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public void onReset() {
        pointerDistances.clear();
    }
}
