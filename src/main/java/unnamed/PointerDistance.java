package unnamed;

/**
 * The vector from the first to the second pointer of a pair, at the previous and the current event.
 */
public class PointerDistance {
    public final float previousX;
    public final float previousY;
    public final float currentX;
    public final float currentY;

    public PointerDistance(float previousX, float previousY, float currentX, float currentY) {
        this.previousX = previousX;
        this.previousY = previousY;
        this.currentX = currentX;
        this.currentY = currentY;
    }

    public float getPreviousX() {
        return previousX;
    }

    public float getPreviousY() {
        return previousY;
    }

    public float getCurrentX() {
        return currentX;
    }

    public float getCurrentY() {
        return currentY;
    }
}
