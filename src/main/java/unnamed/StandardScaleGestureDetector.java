/*
 * Tracks every pointer of a touch sequence: a down event appends the pointer id to pointers and
 * stores its start point, a move updates the current point of each known pointer, an up drops it,
 * and a cancel clears both. The list and the map are kept in step, so pointers gives the landing
 * order and pointerPositions the coordinates. Events come in through processMotion, and the tag
 * given to setTag is kept as listener.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A touch handler that follows every finger on the view: which pointers are down (in the order
 * they landed) and, for each, where it went down and where it is now. The listener is the tag.
 */
public class StandardScaleGestureDetector extends TouchHandler {
    public final List<Integer> pointers = new ArrayList<>();
    public final HashMap<Integer, PointerTrack> pointerPositions = new HashMap<>();
    public Object listener;

    public StandardScaleGestureDetector(Context context, GestureManager registry) {
        super(context, registry);
    }

    @Override
    public void setTag(Object object) {
        super.setTag(object);
        listener = object;
    }

    @Override
    public boolean processMotion(MotionEvent event) {
        return onTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        int index = motionEvent.getActionIndex();
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int id = motionEvent.getPointerId(index);
                pointers.add(id);
                pointerPositions.put(id, new PointerTrack(motionEvent.getX(index), motionEvent.getY(index)));
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                    PointerTrack track = pointerPositions.get(motionEvent.getPointerId(i));
                    // This is null for a pointer whose down was never seen, for example after a
                    // cancel, and such pointers are skipped.
                    if (track != null) {
                        track.x = motionEvent.getX(i);
                        track.y = motionEvent.getY(i);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                // The id is boxed on purpose: List.remove(Object) removes it by value, while an
                // int would call remove(int) and delete by position.
                Integer id = motionEvent.getPointerId(index);
                pointers.remove(id);
                pointerPositions.remove(id);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                resetState();
                break;
        }
        // Returns false for every action.
        return false;
    }

    /** Milliseconds since the first finger went down. */
    public long getElapsed() {
        return getEventDelta();
    }

    public boolean isTapAllowed(int eventType) {
        return canHandlePointer(eventType);
    }

    public void resetState() {
        pointers.clear();
        pointerPositions.clear();
    }
}
