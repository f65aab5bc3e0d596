/*
 * Records where a pointer went down, fixed at construction, and its current x and y. These start
 * equal to the start point and are public fields, so callers update them as the pointer moves.
 */
package unnamed;

/**
 * Where one pointer went down and where it is now.
 */
public class PointerTrack {
    public final float startX;
    public final float startY;
    public float x;
    public float y;

    public PointerTrack(float startX, float startY) {
        this.startX = startX;
        this.startY = startY;
        this.x = startX;
        this.y = startY;
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
