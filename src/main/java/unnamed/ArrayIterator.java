/*
 * Iterates an array read-only: a cursor starts at 0, hasNext compares it with the array length,
 * next returns the element at the cursor and advances it, and remove always throws.
 */
package unnamed;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ArrayIterator implements Iterator, KMappedMarker
{
    public final Object[] array;
    public int position = 0;


    public ArrayIterator(Object[] array)
    {
        Intrinsics.checkNotNull(array, "array");
        this.array = array;
    }

    @Override
    public boolean hasNext()
    {
        return this.position < array.length;
    }

    @Override
    public Object next()
    {
        try
        {
            return this.array[this.position++];
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // The failed read has already pushed position to array.length + 1, so it is stepped
            // back to array.length to keep hasNext false on later calls.
            this.position--;
            throw new NoSuchElementException(e.getMessage());
        }
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

}
