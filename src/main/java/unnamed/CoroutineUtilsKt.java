package unnamed;

public abstract class CoroutineUtilsKt {

    /**
     * Calls the two-argument block with value and the intercepted continuation. A throw resumes it
     * with a failure, a plain result resumes it with that result, and a suspended block is left to
     * resume itself.
     */
    public static final void resumeCoroutine(BiCallable $receiver, Object value, ResumeTarget Continuation) {
        ResumeTarget Continuation2 = ContinuationUtils.intercepted(Continuation);
        Object result;
        try {
            ExecutionContext context = Continuation.getContext();
            Object oldValue = ThreadContextUtil.updateThreadContext(context, (Object) null);
            try {
                result = ((BiCallable) FunctionCasts.checkArity($receiver, 2)).call(value, Continuation2);
            } finally {
                // Restored in finally so the thread context is reset even when the block throws.
                ThreadContextUtil.restoreThreadContext(context, oldValue);
            }
        } catch (Throwable e) {
            ResultCompanion.Companion companion = ResultCompanion.Companion;
            Continuation2.resumeWith(ResultCompanion.of(ResultCreator.createFailure(e)));
            return;
        }
        if (result != CoroutineIntrinsics.getCOROUTINE_SUSPENDED()) {
            Continuation2.resumeWith(ResultCompanion.of(result));
        }
    }

    /**
     * Runs block on the caller's thread. A throw becomes a FailedState and goes through
     * attemptResume like any result; MARKER is reported as suspended.
     */
    public static final Object runUndispatched(OwnedValueWrapper ctx, Object value, BiCallable block) {
        try {
            Object state;
            try {
                state = ((BiCallable) FunctionCasts.checkArity(block, 2)).call(value, ctx);
            } catch (Throwable e) {
                state = new FailedState(e, false, 2, null);
            }
            Object state2;
            if (state == CoroutineIntrinsics.getCOROUTINE_SUSPENDED()) {
                state2 = CoroutineIntrinsics.getCOROUTINE_SUSPENDED();
            } else {
                Object stateOrResult = ctx.attemptResume(state);
                if (stateOrResult == CoroutineState2.MARKER) {
                    state2 = CoroutineIntrinsics.getCOROUTINE_SUSPENDED();
                } else if (stateOrResult instanceof FailedState) {
                    throw ((FailedState) stateOrResult).cause;
                } else {
                    state2 = CoroutineState2.unboxState(stateOrResult);
                }
            }
            return state2;
        } catch (Throwable t) {
            // Rethrows the original throwable as is, checked ones included, without wrapping.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
