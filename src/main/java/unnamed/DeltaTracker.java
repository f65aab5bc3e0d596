/*
 * Each update call records a new point and recomputes both delta pairs; the getters only read what
 * the latest update stored.
 */
package unnamed;

/**
 * Tracks a position and its deltas to the previous position and to a fixed
 * target.
 */
public final class DeltaTracker {

	public final float targetX;
	public final float targetY;

	public float x;
	public float y;

	public float prevX;
	public float prevY;

	public float dx;
	public float targetDx;

	public float dy;
	public float targetDy;

	public DeltaTracker(final float targetX, final float targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
	}

	/**
	 * The old position moves into prev before being overwritten, so deltas are previous minus
	 * current and target minus current. Moving from x=5 to x=8 with targetX 10 gives dx=-3 and
	 * targetDx=2. Before the first update, prev and current are both zero.
	 */
	public void update(final float posX, final float posY) {
		prevX = x;
		prevY = y;
		x = posX;
		y = posY;
		dx = prevX - x;
		dy = prevY - y;
		targetDx = targetX - x;
		targetDy = targetY - y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getDx() {
		return dx;
	}

	public float getTargetDx() {
		return targetDx;
	}

	public float getDy() {
		return dy;
	}

	public float getTargetDy() {
		return targetDy;
	}

}
