/*
 * Launches a coroutine job scoped to a connection. The receiver's connection becomes the base
 * scope, the caller's context is merged into it, and the start mode chooses both the job class and
 * when the block runs. The $default variant fills omitted arguments before delegating.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public abstract class OperatorFactory {
    /**
     * Bit 1 of i replaces the context with EmptyCoroutineContext, and bit 2 replaces the start with
     * DEFAULT. For example, i = 3 uses both defaults. obj is ignored.
     */
    public static Job createOperator$default(HasConnection hasConnection, CoroutineContext coroutineContext, CoroutineStart coroutineStart2, Function2 function2, int i, Object obj) {
        return createOperator(hasConnection, (i & 1) != 0 ? EmptyCoroutineContext.INSTANCE : coroutineContext, (i & 2) != 0 ? CoroutineStart.DEFAULT : coroutineStart2, function2);
    }

    public static final Job createOperator(HasConnection hasConnection, CoroutineContext coroutineContext, CoroutineStart coroutineStart2, Function2 function2) {
        // The given context is combined with a ContextScope wrapping the receiver's connection, so
        // elements of the given context sit on top of that scope.
        CoroutineContext coroutineContextNewCoroutineContext = kotlinx.coroutines.CoroutineContextKt.newCoroutineContext(new ContextScope(hasConnection.getConnection()), coroutineContext);
        // Lazy start modes get a CoroutineOwner that is handed the block itself; other modes get
        // an AbstractScopedJob, which receives the block only through startCoroutine.
        AbstractCoroutine coroutineOwner = coroutineStart2.isLazy() ? new CoroutineOwner(coroutineContextNewCoroutineContext, function2) : new AbstractScopedJob(coroutineContextNewCoroutineContext, true);
        coroutineOwner.startCoroutine(coroutineStart2, coroutineOwner, function2);
        return coroutineOwner;
    }
}
