/*
 * Base for gesture handlers. dispatchEvent keeps private copies of the current and previous
 * MotionEvent, records the time since the gesture's down event, and hands the event to the
 * subclass's processMotion. canHandlePointer checks the shared GestureManager's pointer groups and
 * handlers, so this handler yields while a PointerTrackingHandler on a grouped pointer is
 * mid-gesture. A handler accepts pointers only once setTag has given it a non-null tag and while
 * it is enabled.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.List;
import java.util.Set;

public abstract class TouchHandler {
    public final GestureManager registry;
    public final Context context;
    public final WindowManager windowManager;
    public Object tag;
    public long eventDelta;

    public boolean enabled = true;
    public MotionEvent lastEvent;

    public MotionEvent previousEvent;

    public TouchHandler(Context context, GestureManager registry) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.registry = registry;
    }

    public final boolean dispatchEvent(MotionEvent event) {
        // A null event returns false and leaves the stored events as they were.
        if (event == null) {
            return false;
        }
        // The older copy is recycled before being replaced, so only two pooled copies are held at
        // a time. The current copy is then duplicated into previousEvent, and its own copy is
        // recycled.
        if (previousEvent != null) {
            previousEvent.recycle();
            previousEvent = null;
        }
        if (lastEvent != null) {
            previousEvent = MotionEvent.obtain(lastEvent);
            lastEvent.recycle();
            lastEvent = null;
        }
        lastEvent = MotionEvent.obtain(event);
        // An event at 1500 ms in a gesture that went down at 1200 ms gives a delta of 300.
        eventDelta = lastEvent.getEventTime() - lastEvent.getDownTime();
        // processMotion receives the caller's event, not the stored copy.
        return processMotion(event);
    }

    // False while another pointer-tracking handler sharing a pointer group with this pointer is in progress.
    public boolean canHandlePointer(int pointerId) {
        // Without a tag, or while disabled, no pointer is accepted.
        if (tag == null || !enabled) {
            return false;
        }
        // Every id that shares a group with pointerId is checked against every handler in the
        // registry. This handler itself is not skipped, so it is refused if it is a tracking
        // handler already in progress on such a pointer.
        for (Set pointerIds : (List<Set>) registry.getPointerGroups()) {
            if (!pointerIds.contains(pointerId)) continue;
            for (Integer id : (Set<Integer>) pointerIds) {
                for (TouchHandler handler : (List<TouchHandler>) registry.getHandlers()) {
                    if (!(handler instanceof PointerTrackingHandler)) continue;
                    PointerTrackingHandler pointerHandler = (PointerTrackingHandler) handler;
                    if (!pointerHandler.getPointerIds().contains(id)) continue;
                    if (pointerHandler.isInProgress()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    abstract public boolean processMotion(MotionEvent event);

    public MotionEvent getLastEvent() {
        return lastEvent;
    }

    public long getEventDelta() {
        return eventDelta;
    }

    public MotionEvent getPreviousEvent() {
        return previousEvent;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Same path as dispatchEvent, so subclasses can override this entry point.
     */
    public boolean handleEvent(MotionEvent event) {
        return dispatchEvent(event);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTag(Object object) {
        tag = object;
    }
}
