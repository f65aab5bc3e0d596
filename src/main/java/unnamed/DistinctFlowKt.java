package unnamed;

public abstract class DistinctFlowKt {

    public static final Function1 defaultKeySelector = IdentitySelector.INSTANCE;
    public static final BlockFunction defaultAreEquivalent = DefaultEquality.INSTANCE;

    public static final Flow distinctUntilChanged(Flow flow){
        Function1 identity = defaultKeySelector;
        BlockFunction defaultEq = defaultAreEquivalent;
        return distinctUntilChangedWith(flow, identity, defaultEq);
    }

    // Reuses the flow when it is already distinct with the same selector and equality
    public static final Flow distinctUntilChangedWith(Flow flow, Function1 identitySelector, BlockFunction defaultEquality){
        if (flow instanceof DistinctFlow) {
            DistinctFlow distinct = (DistinctFlow)flow;
            if (distinct.keySelector == identitySelector && distinct.areEquivalent == defaultEquality) {
                return flow;
            }
        }
        flow = new DistinctFlow(flow, identitySelector, defaultEquality);
        return flow;
    }
}
