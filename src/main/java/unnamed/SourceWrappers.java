package unnamed;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.internal.DispatchedContinuation;

public abstract class SourceWrappers {

    /**
     * Only a DispatchedContinuation can supply a reusable wrapper, and only while that wrapper is still
     * valid. Every other case builds a new one.
     */
    public static final CancellableContinuationImpl wrap(Continuation continuation) {
        if (!(continuation instanceof DispatchedContinuation)) {
            return new CancellableContinuationImpl(continuation, 1);
        }
        CancellableContinuationImpl locked = ((DispatchedContinuation) continuation).claimReusableCancellableContinuation();

        if (locked != null) {
            CancellableContinuationImpl wrapper = (locked.resetStateReusable() ? locked : null);

            if (wrapper != null) {
                return wrapper;
            }
        }
        return new CancellableContinuationImpl(continuation, 2);
    }
}
