package unnamed;

import java.util.Iterator;

/**
 * Provides an iterator.
 */
public interface IteratorSource {
    /**
     * Raw iterator; callers must cast each element themselves.
     */
    Iterator iterator();
}
