/*
 * Detects a tap made with two or more fingers. onTouchEvent first lets the scale-detector base
 * update its pointer tracking. It then keeps the pointer count from the last pointer-down. The
 * gesture counts as moved once any pointer drifts past touchSlop, or a finger goes down after one
 * has lifted. On the final ACTION_UP, the listener hears of the tap only if isTapAllowed passes,
 * and the state is reset.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;

import java.util.HashMap;

public class MultiFingerTapDetector 
extends StandardScaleGestureDetector {
	
	public int pointerCount;
	public boolean moved;
	public float touchSlop;
	public boolean pointerUpSeen;
	public long maxDuration;

	public MultiFingerTapDetector(final Context context, final GestureManager listener) {
		super(context, listener);
	}
	public interface MultiFingerTapListener {
		boolean onMultiFingerTap(MultiFingerTapDetector detector, int numPointers);
	}
	public void setSlopFromResource(int resourceId) {
		float touchSlop = context.getResources().getDimension(resourceId);
		setTouchSlop(touchSlop);
	}

	public void setMaxDuration(long maxDuration) {
		this.maxDuration = maxDuration;
	}
	@Override
	public boolean onTouchEvent(final MotionEvent motionEvent) {
		super.onTouchEvent(motionEvent);
		switch (motionEvent.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			// A finger that goes down after another has lifted breaks the tap, so it counts as
			// movement.
			if (pointerUpSeen) { moved = true; }
			pointerCount = pointers.size();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Once set, moved stays true until resetState.
			if (!moved) { moved = hasMoved(pointerPositions); }
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			pointerUpSeen = true;
			break;
		}
		case MotionEvent.ACTION_UP: {
			// The listener must implement MultiFingerTapListener, or this cast fails; it runs only
			// when isTapAllowed passes, and the reset happens either way.
			boolean result = isTapAllowed(4) && (((MultiFingerTapListener)listener).onMultiFingerTap(this, pointerCount));
			resetState();
			return result;
		}
		}
		return false;
	}
	@Override
	public boolean isTapAllowed(final int eventType) {
		return pointerCount > 1 && !moved && getElapsed() < maxDuration && super.isTapAllowed(eventType);
	}
	@Override
	public void resetState() {
		super.resetState();
		pointerCount = 0;
		moved = false;
		pointerUpSeen = false;
	}
	public boolean hasMoved(final HashMap pointerMap) {
		float touchSlop = this.touchSlop;
		for (Object next : pointerMap.values()) {
			PointerTrack pointerTrack = (PointerTrack)next;
			float abs = Math.abs(pointerTrack.getX() - pointerTrack.getStartX());
			float abs2 = Math.abs(pointerTrack.getY() - pointerTrack.getStartY());
			// Movement is checked per axis, so a pointer that shifted 5 px in x and 5 px in y
			// stays within a slop of 6.
			this.moved = (abs > touchSlop || abs2 > touchSlop);
			if (this.moved) {
				return true;
			}
		}
		return false;
	}
	public void setTouchSlop(final float touchSlop) {
		this.touchSlop = touchSlop;
	}
}
