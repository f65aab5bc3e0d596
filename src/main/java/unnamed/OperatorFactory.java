package unnamed;

public abstract class OperatorFactory {
    /**
     * Bit 1 of i replaces the context with EmptyContext, and bit 2 replaces the start with
     * DEFAULT. For example, i = 3 uses both defaults. obj is ignored.
     */
    public static Job createOperator$default(HasConnection hasConnection, CoroutineContext coroutineContext, CoroutineStart2 coroutineStart2, BlockFunction function2, int i, Object obj) {
        return CoroutineLauncher.launch(hasConnection, (i & 1) != 0 ? EmptyContext.INSTANCE : coroutineContext, (i & 2) != 0 ? CoroutineStart2.DEFAULT : coroutineStart2, function2);
    }

    public static final Job createOperator(HasConnection hasConnection, CoroutineContext coroutineContext, CoroutineStart2 coroutineStart2, BlockFunction function2) {
        CoroutineContext coroutineContextNewCoroutineContext = ContextNames.newCoroutineContext(hasConnection, coroutineContext);
        // Start modes that need an owner get a CoroutineOwner holding the block. Others get a
        // plain scoped job.
        AbstractCoroutine coroutineOwner = coroutineStart2.requiresOwner() ? new CoroutineOwner(coroutineContextNewCoroutineContext, function2) : new AbstractScopedJob(coroutineContextNewCoroutineContext, true);
        coroutineOwner.startCoroutine(coroutineStart2, coroutineOwner, function2);
        return coroutineOwner;
    }
}
