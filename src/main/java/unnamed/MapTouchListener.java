package unnamed;

/**
 * A panel shown over the map that can take the map's touch gestures for itself (measuring,
 * route planning). Each method has the map's own behaviour as default: nothing is intercepted.
 */
public interface MapTouchListener {

    /** Whether every touch goes to the panel instead of the map. */
    default boolean interceptsTouch() {
        return false;
    }

    default boolean interceptsScroll() {
        return false;
    }

    default boolean interceptsLongPress() {
        return false;
    }

    default boolean interceptsZoom() {
        return false;
    }

    default boolean canFling() {
        return true;
    }

    default boolean canRotate() {
        return true;
    }

    default void onTouchDown(float x, float y) {
    }

    default void onTouchUp() {
    }

    /** A tap (long when longPress); true when the panel used it. */
    default boolean onSingleTap(boolean longPress, float x, float y, float dx, float dy) {
        return false;
    }

    default void onTwoPointers(float x1, float y1, float x2, float y2) {
    }

    default void onScale(float x1, float y1, float x2, float y2) {
    }

    default void beginGesture(float x, float y) {
    }

    /** A drag from start to end; true when the panel used it. */
    default boolean onDrag2(boolean longPress, float startX, float startY, float endX, float endY) {
        return false;
    }

    default void finishGesture() {
    }

    /** Forgets what the panel has drawn on the map. */
    default void onClear() {
    }
}
