package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;
import kotlinx.coroutines.AbstractCoroutine;
import kotlinx.coroutines.ChildHandle;
import kotlinx.coroutines.CompletionStateKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.internal.DispatchedContinuationKt;

/**
 * Coroutine bound to a continuation, which it resumes with the coroutine's result.
 */
public class OwnedValueWrapper extends AbstractCoroutine<Object> implements CoroutineStackFrame {
    public final Continuation owner;

    public OwnedValueWrapper(CoroutineContext callerContext, Continuation continuation) {
        super(callerContext, true, true);
        this.owner = continuation;
    }

    public final Job getOwnerParent() {
        // Returns null when there is no parent handle.
        ChildHandle parent = getParentHandle$kotlinx_coroutines_core();
        if (parent != null) {
            return parent.getParent();
        }
        return null;
    }

    @Override
    public final boolean isScopedCoroutine() {
        return true;
    }

    @Override
    public final CoroutineStackFrame getCallerFrame() {
        Continuation continuation = this.owner;
        // The continuation is exposed only when it is also a CoroutineStackFrame; otherwise this returns null.
        if (continuation instanceof CoroutineStackFrame) {
            return (CoroutineStackFrame) continuation;
        }
        return null;
    }

    @Override
    public final StackTraceElement getStackTraceElement() {
        return null;
    }

    @Override
    public void afterCompletion(Object obj) {
        DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(this.owner), CompletionStateKt.recoverResult(obj, this.owner), null);
    }

    @Override
    public void afterResume(Object obj) {
        this.owner.resumeWith(CompletionStateKt.recoverResult(obj, this.owner));
    }
}
