/*
 * Turns raw touch events from a map view into pan, fling, pinch-zoom and rotation requests sent
 * through MapTouchCallbacks. onTouch first stops any running fling and feeds the event to a
 * GestureDetector, which handles taps, long presses and flings. It then runs a small state machine
 * over mode: one finger drags, and a second finger starts a pinch that becomes a zoom or a
 * rotation once a threshold is crossed. Lifting any finger ends the gesture. The host drives a
 * fling by calling scrollTask once per frame, and scrollTask turns the scroller's absolute
 * positions into incremental scrollBy calls.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MapViewContract;

import unnamed.FlingScroller;

public class MapTouchHandler {

    public interface MapTouchCallbacks {
        void scrollBy(float dx, float dy, boolean animate);
        boolean onDrag2(boolean multiTouch, float x, float y, float dx, float dy);
        void recenter();
        void zoomBy(float factor);
        boolean canPinch();
        boolean canRotate();
        boolean canFling();
        boolean isLocked();
        void rotateBy(float angle);
        void beginRotate();
        void endRotate();
        void beginGesture(float x, float y);
        void finishGesture();
        void startFling();
        void onScrollFinished();
        void setScrollTask(MapViewContract.ComputedScrollListener task);
        Context getContext2();
        boolean consumeDown(float x, float y);
        void onSingleTap(float x, float y);
        void onDoubleTapZoom(float x, float y);
        void onLongPress2(float x, float y);
        void onTwoPointers(float x1, float y1, float x2, float y2);
        void onScrollEnd();
        void endZoom(boolean zoomedOut);
    }

    /**
     * Gesture states: PINCH means two fingers are down and the gesture is still undecided. It
     * turns into ZOOM or ROTATE once the span or angle change passes its threshold, and stays
     * there until a finger lifts.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_PINCH = 2;
    private static final int MODE_ROTATE = 3;
    private static final int MODE_ZOOM = 4;

    public final MapTouchCallbacks callbacks;
    public final FlingScroller scroller;
    /**
     * Last absolute scroller position seen by scrollTask. It is reset to 0 when a fling starts,
     * because every fling starts at origin 0,0.
     */
    public int prevScrollX, prevScrollY;
    public int mode = MODE_NONE;
    /**
     * Last touch point of a drag, or the midpoint of the two pointers in the two-finger modes;
     * each move delta is measured from here.
     */
    public float lastX, lastY;
    /**
     * Used both as a gate, since flings start only below 0.11, and as the scroller friction.
     */
    public float scale;
    public float lastAngle;
    /**
     * lastSpan is the span at the last applied zoom step, span is the latest span, and startSpan
     * is the span when the second finger went down; endZoom compares the last two.
     */
    public float lastSpan, span, startSpan;
    // [midX, midY, distance] of the first two pointers
    public float[] pointerInfo = new float[]{0, 0, 0};
    /**
     * Fling movement summed since the last recenter.
     */
    public int accumX, accumY;

    public MapTouchHandler(MapTouchCallbacks callbacks) {
        this.callbacks = callbacks;
        // The scroller is built from the callbacks' context, so getContext2 must already work
        // while this handler is being constructed.
        this.scroller = new FlingScroller(callbacks.getContext2());
    }

    public void setScale(float scale) { this.scale = scale; }

    public final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            callbacks.onSingleTap(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            callbacks.onDoubleTapZoom(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // This runs from onTouch before the switch resets mode on ACTION_UP, so mode still
            // shows the drag. Speed is divided by screen density: velocities of 800 and 600 px/s
            // at density 2 give 700, which passes 350, so the fling starts if scale is also below
            // 0.11.
            if (mode == MODE_DRAG && (!(scale >= 0.11F)) &&
                    (Math.abs(velocityX) + Math.abs(velocityY)) / Aplicacion.instance.settings.density > 350.0F) {
                if (callbacks.canFling()) {
                    prevScrollX = 0;
                    prevScrollY = 0;
                    scroller.setFinished(true);
                    scroller.setFriction(scale);
                    // The fling starts at 0,0 with unbounded limits and negated velocity, so the
                    // map moves the way the finger flung; scrollTask turns the positions into
                    // deltas.
                    scroller.fling(0, 0, (int) -velocityX, (int) -velocityY,
                            Integer.MIN_VALUE, Integer.MAX_VALUE,
                            Integer.MIN_VALUE, Integer.MAX_VALUE);
                    callbacks.setScrollTask(scrollTask);
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            callbacks.onLongPress2(e.getX(), e.getY());
        }
    });

    public final MapViewContract.ComputedScrollListener scrollTask = new MapViewContract.ComputedScrollListener() {
        @Override
        public void onComputedScroll() {
            // computeScrollOffset advances the scroller and returns false once the fling has
            // ended, in which case the finish is reported instead of a scroll.
            if (scroller.computeScrollOffset()) {
                int newScrollX = scroller.getCurrX();
                int newScrollY = scroller.getCurrY();
                int dx = newScrollX - prevScrollX;
                int dy = newScrollY - prevScrollY;
                callbacks.scrollBy(dx, dy, true);
                prevScrollX = newScrollX;
                prevScrollY = newScrollY;
                accumX += dx;
                accumY += dy;
                // Example: three frames of 120 px each sum to 360, which is more than 300, so
                // recenter runs and both sums restart from 0.
                if (Math.abs(accumX) > 300 || Math.abs(accumY) > 300) {
                    callbacks.recenter();
                    accumX = 0;
                    accumY = 0;
                }
            } else {
                callbacks.onScrollFinished();
            }
        }
    };

    public void onTouch(MotionEvent event) {
        if (callbacks.isLocked()) return;

        // Every event stops any fling. On ACTION_UP the detector below may start a new one, which
        // is why the detector runs before the switch.
        scroller.setFinished(true);
        gestureDetector.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                float y = event.getY();
                // If the callback takes the down, mode stays as it was and no drag starts.
                if (callbacks.consumeDown(x, y)) break;
                mode = MODE_DRAG;
                lastX = x;
                lastY = y;
                callbacks.beginGesture(x, y);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (!callbacks.canPinch()) break;
                float[] pointers = computePointers(event);
                lastX = pointers[0];
                lastY = pointers[1];
                lastSpan = pointers[2];
                span = pointers[2];
                startSpan = pointers[2];
                // Fingers 10 px apart or closer set the anchors but do not enter pinch mode, so no
                // angle is taken from nearly coincident points.
                if (pointers[2] > 10f) {
                    if (callbacks.canRotate()) lastAngle = angle(event);
                    mode = MODE_PINCH;
                }
                callbacks.onTwoPointers(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mode == MODE_ZOOM) {
                    callbacks.finishGesture();
                    // Reports a zoom out when the final span is smaller than the span at the
                    // second finger's down, for example 80 against 120.
                    callbacks.endZoom(span < startSpan);
                } else if (mode == MODE_DRAG || mode == MODE_PINCH) {
                    callbacks.finishGesture();
                } else if (mode == MODE_ROTATE) {
                    callbacks.finishGesture();
                    callbacks.endRotate();
                }
                // This is true only when the detector did not start a fling on this event, since
                // onTouch marked the scroller finished at the top.
                if (scroller.isFinished()) callbacks.startFling();
                // Lifting either finger of a pinch also lands here, so the remaining finger does
                // not resume dragging until a new ACTION_DOWN.
                mode = MODE_NONE;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mode == MODE_DRAG) {
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    boolean dragged = callbacks.onDrag2(event.getPointerCount() > 1, event.getX(), event.getY(), dx, dy);
                    // The anchor moves only when the callback applies the drag, so rejected moves
                    // add up into the next delta.
                    if (dragged) {
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                } else if (mode == MODE_ZOOM || mode == MODE_PINCH || mode == MODE_ROTATE) {
                    if (event.getPointerCount() > 1) {
                        // computePointers fills and returns the same shared array, so pointerInfo
                        // stays the same object.
                        pointerInfo = computePointers(event);
                        if (pointerInfo[2] > 10f) {
                            callbacks.onTwoPointers(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                            span = pointerInfo[2];
                            if ((mode == MODE_PINCH || mode == MODE_ROTATE) && callbacks.canRotate()) {
                                float angle = angle(event);
                                // Rotation starts only after the angle moves more than 10 degrees
                                // from the angle at finger down. Once in rotate mode, every change
                                // is applied and the anchor follows it.
                                float rotAngle = lastAngle - angle;
                                if (mode == MODE_ROTATE || Math.abs(rotAngle) > 10f) {
                                    if (mode != MODE_ROTATE) callbacks.beginRotate();
                                    mode = MODE_ROTATE;
                                    lastAngle = angle;
                                    callbacks.rotateBy(rotAngle);
                                }
                            }
                            // Rotation and zoom exclude each other: once rotating, span changes no
                            // longer zoom.
                            if (mode != MODE_ROTATE) {
                                float ratio = span / lastSpan;
                                // Example: a span of 115 over a lastSpan of 100 gives 1.15, which
                                // is past 1.12, so zoom starts. After that, every move zooms by
                                // the step since the last move, because lastSpan is updated each
                                // time.
                                if (mode == MODE_ZOOM || ratio > 1.12f || ratio < 0.9f) {
                                    callbacks.zoomBy(span / lastSpan);
                                    lastSpan = span;
                                    mode = MODE_ZOOM;
                                }
                            }
                            // Midpoint movement pans the map in all two-finger modes, negated so
                            // the content follows the fingers.
                            float dx = pointerInfo[0] - lastX;
                            float dy = pointerInfo[1] - lastY;
                            lastX = pointerInfo[0];
                            lastY = pointerInfo[1];
                            callbacks.scrollBy(-dx, -dy, true);
                        }
                    } else {
                        // A multi-finger mode with only one pointer left ends here without calling
                        // finishGesture.
                        mode = MODE_NONE;
                        callbacks.onScrollEnd();
                    }
                }
                break;
            }
        }
    }

    // Angle in degrees of the line between the first two pointers
    public final float angle(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        // atan2 gives radians in -pi..pi, which are scaled here to -180..180 degrees; callers must
        // make sure two pointers exist.
        return (float) (Math.atan2(dy, dx) * 57.29577951308232);
    }

    /**
     * Writes the midpoint and distance of the first two pointers into pointerInfo and returns that
     * same array, so callers share and overwrite it.
     */
    public final float[] computePointers(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        pointerInfo[0] = (event.getX(0) + event.getX(1)) / 2;
        pointerInfo[1] = (event.getY(0) + event.getY(1)) / 2;
        pointerInfo[2] = (float) Math.sqrt((dx * dx) + (dy * dy));
        return pointerInfo;
    }

}
