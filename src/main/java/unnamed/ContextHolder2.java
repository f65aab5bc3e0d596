/*
 * Continuation base that carries a fixed coroutine context and caches the continuation produced by
 * that context's interceptor. resolveContext intercepts lazily on its first call and reuses the
 * result afterwards. releaseIntercepted hands the cached continuation back to the interceptor and
 * leaves the completion marker in its place.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.CompletedContinuation;
import kotlin.jvm.internal.Intrinsics;

public abstract class ContextHolder2 extends BaseContinuationImpl {

	public final CoroutineContext owner;

	// cached intercepted continuation, replaced by a completion marker on detach
	public transient Continuation context;

	public ContextHolder2(Continuation continuation, CoroutineContext owner) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public CoroutineContext getContext() {
		CoroutineContext _owner = owner;
		// Fails when no context was supplied, as happens with the one-argument constructor given a
		// null continuation.
		Intrinsics.checkNotNull(_owner);
		return _owner;
	}

	@Override
	public void releaseIntercepted() {
		Continuation continuation = context;
		// There is nothing to release when interception never happened or returned this object
		// itself.
		if (continuation != null && continuation != this) {
			CoroutineContext.Element interceptor = getContext().get(ContinuationInterceptor.Key);
			Intrinsics.checkNotNull(interceptor);
			((ContinuationInterceptor) interceptor).releaseInterceptedContinuation(continuation);
		}
		context = CompletedContinuation.INSTANCE;
	}

	public final Continuation resolveContext() {
		Continuation continuation = context;
		if (continuation == null) {
			ContinuationInterceptor interceptor = getContext().get(ContinuationInterceptor.Key);
			if (interceptor != null) {
				continuation = interceptor.interceptContinuation(this);
			}
			// Without an interceptor, or when it returns null, this object serves as its own
			// intercepted continuation.
			if (continuation == null) {
				continuation = this;
			}
			this.context = continuation;
		}
		return continuation;
	}

	public ContextHolder2(Continuation continuation) {
		this(continuation, continuation != null ? continuation.getContext() : null);
	}
}
