/*
 * Runs suspendable blocks directly on the calling thread instead of scheduling them.
 * resumeCoroutine calls a two-argument suspend lambda with a value and the intercepted
 * continuation, inside the context's thread-local state. It then resumes that continuation with
 * the result, or with the thrown failure, unless the lambda suspended. runUndispatched calls a
 * block with the job wrapper as its continuation and passes the outcome to the job's completion.
 * That outcome becomes a return value, a suspension marker or a rethrown cause, and sneakyThrow
 * lets that rethrow carry checked throwables unchanged.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;
import kotlinx.coroutines.internal.ThreadContextKt;

public abstract class CoroutineUtilsKt {

    public static final void resumeCoroutine(Function2 $receiver, Object value, Continuation Continuation) {
        // The lambda receives the intercepted wrapper, so when it later resumes itself, resumption
        // goes through the context's interceptor.
        Continuation Continuation2 = IntrinsicsKt.intercepted(Continuation);
        Object result;
        try {
            CoroutineContext context = Continuation.getContext();
            // The context's thread-local elements apply only for the call; the finally block puts
            // back the previous values even when the lambda throws.
            Object oldValue = ThreadContextKt.updateThreadContext(context, (Object) null);
            try {
                // The lambda returns either its final value or COROUTINE_SUSPENDED, which means it
                // will resume the continuation itself later.
                result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity($receiver, 2)).invoke(value, Continuation2);
            } finally {
                ThreadContextKt.restoreThreadContext(context, oldValue);
            }
        } catch (Throwable e) {
            // A kotlin.Result is passed boxed: a failure as the Result.Failure, a value as itself.
            Continuation2.resumeWith(kotlin.ResultKt.createFailure(e));
            return;
        }
        // After a suspension the lambda owns resumption; resuming here as well would resume the
        // same continuation twice.
        if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            Continuation2.resumeWith(result);
        }
    }

    /**
     * Runs block on the caller's thread. A throw becomes a CompletedExceptionally and goes through
     * makeCompletingOnce like any result; waiting for children is reported as suspended.
     */
    public static final Object runUndispatched(OwnedValueWrapper ctx, Object value, Function2 block) {
        try {
            Object state;
            try {
                // ctx is passed as the block's continuation, so a later resumption after
                // suspending reaches the job wrapper.
                state = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(value, ctx);
            } catch (Throwable e) {
                state = new CompletedExceptionally(e, false);
            }
            Object state2;
            if (state == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                state2 = IntrinsicsKt.getCOROUTINE_SUSPENDED();
            } else {
                Object stateOrResult = ctx.makeCompletingOnce$kotlinx_coroutines_core(state);
                if (stateOrResult == JobSupportKt.COMPLETING_WAITING_CHILDREN) {
                    state2 = IntrinsicsKt.getCOROUTINE_SUSPENDED();
                } else if (stateOrResult instanceof CompletedExceptionally) {
                    throw ((CompletedExceptionally) stateOrResult).cause;
                } else {
                    state2 = JobSupportKt.unboxState(stateOrResult);
                }
            }
            return state2;
        } catch (Throwable t) {
            // Every throwable, including the cause rethrown for a failed job, leaves unchanged
            // rather than wrapped.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(t); the method
        // itself never returns normally.
        throw (T) thrown;
    }
}
