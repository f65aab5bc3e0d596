package unnamed;

/**
 * A touch event handed to the render engine's layers; MotionEventWrapper backs it with an Android
 * MotionEvent. Actions use the Android codes (0 down, 1 up, 2 move, 3 cancel, 5/6 pointer down/up).
 */
public abstract class TouchEvent {

    public abstract int getAction();

    public abstract int getPointerCount();

    public abstract long getEventTime();

    public abstract float getX();

    public abstract float getX(int index);

    public abstract float getY();

    public abstract float getY(int index);

    public abstract void recycle();

    public abstract TouchEvent copy();
}
