package unnamed;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

/**
 * Iterator over a progression of primitive {@code int} values with a fixed
 * step (increment value).
 */
public final class IntRangeIterator extends IntIterator {

    public final int step;
    public final int end;
    
    public boolean more;
    public int current;

    /**
     * end is inclusive and must equal start plus a whole number of steps, e.g. start 1, end 7,
     * step 3 gives 1, 4, 7. A step of 0 counts as descending.
     */
    public IntRangeIterator(int start, int end, int step) {

        this.step = step;
        this.end = end;
        
        boolean hasStarted;
        if (step > 0) {
            hasStarted = start <= end;
        } else {
            hasStarted = start >= end;
        }

        this.more = hasStarted;

        // An empty range leaves current on end with more false, so the first nextInt throws.
        int nextValue = more ? start : end;
        this.current = nextValue;

    }


    /**
     * Returns the next int value of the progression.
     * 
     * @throws NoSuchElementException if the last value has already been returned
     */
    @Override
    public int nextInt() {
        int value = current;
        // end is returned exactly once: the first time clears more, and the next call throws.
        if (value != end) {
        	current = value + step;
        } else {
            if (more) {
                more = false;
            } else {
                throw new NoSuchElementException();
            }
        }
        return value;
    }
    

    /**
     * Returns a boolean indicating wether the iteration has more
     * objects to return or not.
     * 
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
        return more;
    }

}
