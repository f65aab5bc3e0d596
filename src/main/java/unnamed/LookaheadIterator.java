/*
 * Iterator whose next element comes from computeNext, called at most once per element. The result
 * is cached in value until next hands it out. A subclass ends iteration by returning
 * markFinished() from computeNext.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class LookaheadIterator implements Iterator {
    private static final int STATE_HAS_NEXT = 1;
    private static final int STATE_INITIAL = 0;
    private static final int STATE_DONE = 2;

    public int state = STATE_INITIAL;

    public Object value;

    public abstract Object computeNext();

    public final Object markFinished() {
        state = STATE_DONE;
        return null;
    }

    @Override
    public boolean hasNext() {
        // The state is set to HAS_NEXT before computeNext runs, so a markFinished call inside it
        // overrides the state and hasNext returns false.
        if (state == STATE_INITIAL) {
            state = STATE_HAS_NEXT;
            value = computeNext();
        }

        return state == STATE_HAS_NEXT;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Resetting to INITIAL makes the following hasNext compute a fresh element.
        state = STATE_INITIAL;
        return value;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
