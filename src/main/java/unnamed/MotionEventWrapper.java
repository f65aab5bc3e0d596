/*
 * Adapts an Android MotionEvent to the TouchEvent type, forwarding each query to the wrapped
 * event.
 */
package unnamed;

import android.view.MotionEvent;

public class MotionEventWrapper extends TouchEvent {

    /**
     * Stays null until copyEvent is called, so the getters need copyEvent first.
     */
    public MotionEvent event;

    @Override
    public int getAction() {
        return event.getAction();
    }

    @Override
    public int getPointerCount() {
        return event.getPointerCount();
    }

    @Override
    public long getEventTime() {
        return event.getEventTime();
    }


    @Override
    public float getX() {
        return event.getX();
    }

    @Override
    public float getX(int index) {
        return event.getX(index);
    }

    @Override
    public float getY() {
        return event.getY();
    }

    @Override
    public float getY(int index) {
        return event.getY(index);
    }

    @Override
    public void recycle() {
        event.recycle();
    }

    public TouchEvent copyEvent(MotionEvent event){
        // MotionEvent.obtain makes a separate copy, so this wrapper owns it and recycle releases
        // only that copy.
        this.event = MotionEvent.obtain(event);
        return this;
    }

    @Override
    public TouchEvent copy() {
        // Gives an independent wrapper holding its own copy of the event.
        return new MotionEventWrapper().copyEvent(event);
    }
}
