/*
 * Turns a Kotlin suspend block into an Iterator by starting it as an unintercepted coroutine whose
 * receiver and completion are the same SequenceIterator; asIterable wraps this, so each iterator()
 * call creates a fresh coroutine running the block from its start.
 */
package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public abstract class SequenceBuilder {

    public static final Iterator blockIterator(Function2 block) {
        Intrinsics.checkNotNullParameter(block, "block");
        SequenceIterator iterator = new SequenceIterator();
        iterator.setNextStep(kotlin.coroutines.intrinsics.IntrinsicsKt.createCoroutineUnintercepted(block, iterator, iterator));
        return iterator;
    }

    public static IteratorSource asIterable(Function2 block) {
        Intrinsics.checkNotNullParameter(block, "block");
        return new IteratorSource() {
            @Override
            public Iterator iterator() {
                return blockIterator(block);
            }
        };
    }

}
