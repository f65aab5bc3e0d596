/*
 * Implements a coroutine channel that keeps at most one element, guarded by a ReentrantLock. A
 * send first tries to hand the element directly to a waiting receiver, and only when none accepts
 * it does it store the element, replacing and reporting any element already held. Receives take
 * the stored element and reset the slot to the EMPTY marker. The lock covers every read or write
 * of value and the queueing of receivers, so a receiver can't be enqueued while an offer is
 * deciding between delivering and storing.
 */
package unnamed;

import java.util.concurrent.locks.ReentrantLock;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.channels.AbstractChannel;
import kotlinx.coroutines.channels.AbstractChannelKt;
import kotlinx.coroutines.channels.Closed;
import kotlinx.coroutines.channels.Receive;
import kotlinx.coroutines.channels.ReceiveOrClosed;
import kotlinx.coroutines.internal.UndeliveredElementException;

public class LockedValueHolder extends AbstractChannel {

    /**
     * Guards value and the receiver queue; completeWith expects the caller to hold it already.
     */
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * The single buffered element, or the EMPTY marker when nothing is stored.
     */
    public Object value = AbstractChannelKt.EMPTY;

    public LockedValueHolder(Function1 handler) {
        super(handler);
    }

    @Override
    protected String getBufferDebugString() {
        lock.lock();
        try {
            return "(value=" + value + ")";
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected Object offerInternal(Object value) {
        ReceiveOrClosed waiter = null;
        lock.lock();
        try {
            // A closed holder answers with its Closed token.
            Closed closed = getClosedForSend();
            if (closed != null) {
                return closed;
            }
            // Waiters are only tried while nothing is stored. Waiters whose tryResumeReceive returns
            // null are dropped.
            if (this.value == AbstractChannelKt.EMPTY)
                while (true) {
                    waiter = takeFirstReceiveOrPeekClosed();
                    if (waiter == null)
                        break;
                    Intrinsics.checkNotNull(waiter);
                    // A non-null token means this receiver accepted, so the loop exits with waiter
                    // still set and delivery is finished after the lock is released.
                    if (waiter.tryResumeReceive(value, null) != null)
                        break;
                }
            // no waiter took the value, so store it
            if (waiter == null) {
                // The new element is stored even when cause is non-null, so the throw below
                // reports a failure in the handler for the replaced element, not a lost send.
                UndeliveredElementException cause = completeWith(value);
                if (cause != null) {
                    throw cause;
                } else {
                    return AbstractChannelKt.OFFER_SUCCESS;
                }
            }
        } finally {
            lock.unlock();
        }

        // Runs after the lock is released, and only when a receiver accepted the element in the
        // loop above.
        waiter.completeResumeReceive(value);
        return waiter.getOfferResult();
    }

    @Override
    protected final boolean isBufferAlwaysEmpty() {
        return false;
    }

    @Override
    protected final boolean isBufferAlwaysFull() {
        return false;
    }

    @Override
    protected final boolean isBufferFull() {
        // Offers overwrite instead of waiting, so the buffer never reports full.
        return false;
    }

    @Override
    protected final boolean isBufferEmpty() {
        lock.lock();
        try {
            return value == AbstractChannelKt.EMPTY;
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected Object pollInternal() {
        lock.lock();
        try {
            Object value = this.value;
            if (value == AbstractChannelKt.EMPTY) {
                // A closed holder answers with its Closed token.
                Closed closed = getClosedForSend();
                return closed != null ? closed : AbstractChannelKt.POLL_FAILED;
            } else {
                this.value = AbstractChannelKt.EMPTY;
                return value;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called from offerInternal with lock held, and reads and writes value without locking itself.
     */
    public final UndeliveredElementException completeWith(Object value) {
        Object old = this.value;
        UndeliveredElementException cause = null;
        // With "A" stored and "B" offered, the handler gets "A" and value becomes "B"; with
        // nothing stored, no handler runs.
        if (old != AbstractChannelKt.EMPTY) {
            Function1 handler = this.onUndeliveredElement;
            if (handler != null)
                cause = kotlinx.coroutines.internal.OnUndeliveredElementKt.callUndeliveredElementCatchingException(handler, old, null);
        }
        this.value = value;
        return cause;
    }

    @Override
    protected boolean enqueueReceiveInternal(Receive waiter) {
        lock.lock();
        try {
            // Holding the lock here keeps a receiver from joining the queue between an offer's
            // check of value and its scan of waiters.
            return super.enqueueReceiveInternal(waiter);
        } finally {
            lock.unlock();
        }
    }
}
