/*
 * Drives the builder block with a six-value state machine. hasNext resumes the stored continuation
 * until yield or yieldAll records a value or an iterator and suspends, or resumeWith marks the
 * end. next then hands out what was recorded and resets the state, so the following hasNext
 * resumes the block again. setNextStep must supply the first step before hasNext runs in state
 * NOT_READY.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.sequences.SequenceScope;

/**
 * The iterator of a sequence builder: the builder block runs as a coroutine (nextStep) that suspends
 * at each yield; hasNext resumes it until it yields a value, hands over an iterator of values, or
 * ends.
 */
public final class SequenceIterator extends SequenceScope implements Iterator, Continuation {
    /**
     * NOT_READY means nothing is held and the block must be resumed to get a value; the MANY
     * states serve values from nextIterator.
     */
    private static final int NOT_READY = 0;
    private static final int MANY_NOT_READY = 1;
    private static final int MANY_READY = 2;
    private static final int READY = 3;
    private static final int DONE = 4;
    private static final int FAILED = 5;

    private int state = NOT_READY;
    private Object nextValue;
    private Iterator nextIterator;
    private Continuation nextStep;

    public void setNextStep(Continuation nextStep) {
        this.nextStep = nextStep;
    }

    @Override
    public boolean hasNext() {
        while (true) {
            switch (state) {
                case NOT_READY:
                    break;
                case MANY_NOT_READY:
                    // Each value of the yielded iterator is served in turn; once it runs dry the
                    // iterator is dropped and the block is resumed.
                    if (nextIterator.hasNext()) {
                        state = MANY_READY;
                        return true;
                    }
                    nextIterator = null;
                    break;
                case DONE:
                    return false;
                case READY:
                case MANY_READY:
                    return true;
                default:
                    throw exceptionalState();
            }
            // The block runs until its next yield; if it throws, the iterator stays failed.
            state = FAILED;
            Continuation step = nextStep;
            nextStep = null;
            // The block runs until yield or yieldAll sets a new state, or resumeWith sets DONE,
            // and the loop then rechecks that state.
            step.resumeWith(Unit.INSTANCE);
        }
    }

    @Override
    public Object next() {
        switch (state) {
            case NOT_READY:
            case MANY_NOT_READY:
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Once hasNext has succeeded, the state is READY or MANY_READY, so this recursive
                // call returns from one of those cases.
                return next();
            case MANY_READY:
                state = MANY_NOT_READY;
                return nextIterator.next();
            case READY:
                state = NOT_READY;
                Object result = nextValue;
                // Clearing the field drops this iterator's reference to the handed-out value.
                nextValue = null;
                return result;
            default:
                throw exceptionalState();
        }
    }

    private RuntimeException exceptionalState() {
        if (state == DONE) {
            return new NoSuchElementException();
        }
        if (state == FAILED) {
            return new IllegalStateException("Iterator has failed.");
        }
        return new IllegalStateException("Unexpected state of the iterator: " + state);
    }

    @Override
    public Object yield(Object value, Continuation continuation) {
        nextValue = value;
        state = READY;
        nextStep = continuation;
        // Returning the suspension marker stops the block here until hasNext resumes it through
        // nextStep.
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }

    @Override
    public Object yieldAll(Iterator iterator, Continuation continuation) {
        if (!iterator.hasNext()) {
            // An empty iterator does not suspend the block, so hasNext never reports an element
            // for it.
            return Unit.INSTANCE;
        }
        nextIterator = iterator;
        state = MANY_READY;
        nextStep = continuation;
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }

    /** The block has ended: rethrows its failure, else the iterator is done. */
    @Override
    public void resumeWith(Object result) {
        ResultKt.throwOnFailure(result);
        state = DONE;
    }

    @Override
    public CoroutineContext getContext() {
        // With an empty context, the block is resumed directly on the thread that calls hasNext.
        return EmptyCoroutineContext.INSTANCE;
    }
}
