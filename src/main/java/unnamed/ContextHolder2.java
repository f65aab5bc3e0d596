package unnamed;

public abstract class ContextHolder2 extends BaseContinuation {

	public final CoroutineContext owner;

	// cached intercepted continuation, replaced by a completion marker on detach
	public transient Continuation context;

	public ContextHolder2(Continuation continuation, CoroutineContext owner) {
		super(continuation);
		this.owner = owner;
	}

	@Override
	public CoroutineContext getOwner() {
		// Throws when owner is null, which is the case when built from a null continuation.
		CoroutineContext _owner = owner;
		Preconditions.checkNotNull(_owner);
		return _owner;
	}

	@Override
	public void detach() {
		Continuation continuation = context;
		// A continuation equal to this was never wrapped by an interceptor, so there is nothing to
		// release.
		if (continuation != null && continuation != this) {
			CoroutineContext.Listener interceptor = getOwner().get(ContinuationInterceptor.KEY);
			Preconditions.checkNotNull(interceptor);
			((ContinuationInterceptor) interceptor).release(continuation);
		}
		// The non-null marker means resolveContext returns it afterwards instead of intercepting
		// again.
		context = CompletedContinuation.INSTANCE;
	}

	public final Continuation resolveContext() {
		Continuation continuation = context;
		// Intercepted lazily once and cached. Falls back to this when there is no interceptor or
		// it returns null.
		if (continuation == null) {
			ContinuationInterceptor interceptor = (ContinuationInterceptor) getOwner().get(ContinuationInterceptor.KEY);
			if (interceptor != null) {
				continuation = interceptor.intercept(this);
			}
			if (continuation == null) {
				continuation = this;
			}
			this.context = continuation;
		}
		return continuation;
	}

	public ContextHolder2(Continuation continuation) {
		// The owner is taken from the parent continuation, and is null when the parent is null.
		this(continuation, continuation != null ? continuation.getOwner() : null);
	}
}
