package unnamed;

import java.util.Iterator;

public abstract class SequenceBuilder {

    /**
     * The iterator is driven by a coroutine over block, with the iterator serving as both its
     * receiver and its completion. A null block is rejected immediately.
     */
    public static final Iterator blockIterator(BlockFunction block) {
        Preconditions.checkNotNullParameter(block, "block");
        SequenceIterator iterator = new SequenceIterator();
        iterator.setNextStep(CoroutineFactory.createCoroutine(block, iterator, iterator));
        return iterator;
    }

    /**
     * Each iterator() call starts a fresh run of block, so the result can be iterated repeatedly.
     */
    public static IteratorSource asIterable(BlockFunction block) {
        Preconditions.checkNotNullParameter(block, "block");
        return new IteratorSource() {
            @Override
            public Iterator iterator() {
                return blockIterator(block);
            }
        };
    }

}
