/*
 * Sits in front of another ListUpdateCallback and merges consecutive inserts, removals or changes
 * whose ranges touch or overlap into one pending event. That event is forwarded only when an event
 * that can't be merged arrives or dispatchLastEvent is called. The pending event lives in the four
 * mLast fields, and since the latest one is always held back, a caller must call dispatchLastEvent
 * after its final update. Moves are never merged.
 */
package unnamed;
import androidx.recyclerview.widget.ListUpdateCallback;

public class BatchingListUpdateCallback implements ListUpdateCallback {

    public static final int TYPE_NONE = 0;

    public static final int TYPE_ADD = 1;

    public static final int TYPE_REMOVE = 2;

    public static final int TYPE_CHANGE = 3;

    public final ListUpdateCallback callback;

    public int mLastEventType = TYPE_NONE;
    public int mLastEventPosition = -1;
    public int mLastEventCount = -1;
    public Object  mLastEventPayload = null;

    public BatchingListUpdateCallback( ListUpdateCallback callback) {
        this.callback = callback;
    }

    /**
     * Forwards the pending event, then clears the type and payload. Position and count keep their
     * old values but are ignored while the type is TYPE_NONE.
     */
    public void dispatchLastEvent() {
        if (this.mLastEventType == TYPE_NONE) {
            return;
        }
        switch (this.mLastEventType) {
            case TYPE_ADD:
                this.callback.onInserted(this.mLastEventPosition, this.mLastEventCount);
                break;
            case TYPE_REMOVE:
                this.callback.onRemoved(this.mLastEventPosition, this.mLastEventCount);
                break;
            case TYPE_CHANGE:
                this.callback.onChanged(this.mLastEventPosition, this.mLastEventCount, mLastEventPayload);
                break;
        }
        this.mLastEventPayload = null;
        this.mLastEventType = TYPE_NONE;
    }

    @Override
    public void onInserted(int position, int count) {
        // Merges when the new insert starts inside the pending range or right at its end. Pending
        // position 5 with count 3, plus an insert at 8 with count 2, gives position 5 and count 5.
        if (this.mLastEventType == TYPE_ADD && position >= this.mLastEventPosition
                && position <= this.mLastEventPosition + this.mLastEventCount) {
            this.mLastEventCount += count;
            this.mLastEventPosition = Math.min(position, this.mLastEventPosition);
            return;
        }
        dispatchLastEvent();
        this.mLastEventPosition = position;
        this.mLastEventCount = count;
        this.mLastEventType = TYPE_ADD;
    }

    @Override
    public void onRemoved(int position, int count) {
        if (this.mLastEventType == TYPE_REMOVE && this.mLastEventPosition >= position
                && this.mLastEventPosition <= position + count) {
            this.mLastEventCount += count;
            this.mLastEventPosition = position;
            return;
        }
        dispatchLastEvent();
        this.mLastEventPosition = position;
        this.mLastEventCount = count;
        this.mLastEventType = TYPE_REMOVE;
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        // A move flushes the pending event first, so the wrapped callback receives the events in
        // the order they arrived.
        dispatchLastEvent();
        this.callback.onMoved(fromPosition, toPosition);
    }

    @Override
    public void onChanged(int position, int count, Object payload) {
        // Merges touching or overlapping ranges only when the payload is the same object, compared
        // by reference. Pending position 2 with count 3 (end 5), plus a change at 4 with count 4,
        // gives position 2 and count max(5, 8) - 2 = 6.
        if (this.mLastEventType == TYPE_CHANGE && !(position > this.mLastEventPosition + this.mLastEventCount
                || position + count < this.mLastEventPosition || this.mLastEventPayload != payload)) {
            int previousEnd = this.mLastEventPosition + this.mLastEventCount;
            this.mLastEventPosition = Math.min(position, this.mLastEventPosition);
            this.mLastEventCount = Math.max(previousEnd, position + count) - this.mLastEventPosition;
            return;
        }
        dispatchLastEvent();
        this.mLastEventPosition = position;
        this.mLastEventCount = count;
        this.mLastEventPayload = payload;
        this.mLastEventType = TYPE_CHANGE;
    }
}
