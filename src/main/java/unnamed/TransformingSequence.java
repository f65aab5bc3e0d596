/*
 * Maps another IteratorSource lazily: each element is passed through the transformer only when
 * next() asks for it. Every iterator() call creates a new iterator over the source, so the mapping
 * can be repeated. remove() is rejected, which makes the view read-only.
 */
package unnamed;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Iterator;

public final class TransformingSequence implements IteratorSource {
    public final IteratorSource sequence;
    public final Function1 transformer;

    public TransformingSequence(IteratorSource sequence, Function1 transformer) {
        this.sequence = sequence;
        this.transformer = transformer;
    }

    @Override
    public Iterator iterator() {
        class TransformingIterator implements Iterator, KMappedMarker {
            /**
             * The source iterator is taken once per TransformingIterator, so hasNext and next
             * advance the same underlying position.
             */
            private final Iterator iterator = sequence.iterator();

            public TransformingIterator() {
            }

            @Override
            public boolean hasNext() {
                return this.iterator.hasNext();
            }

            @Override
            public Object next() {
                return transformer.invoke(this.iterator.next());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }
        return new TransformingIterator();
    }
}
