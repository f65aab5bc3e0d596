/*
 * Builds distinct-until-changed wrappers around a Kotlin Flow. The defaults use the shared
 * identity selector and equality singletons.
 */
package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.Flow;

public abstract class DistinctFlowKt {

    /**
     * Shared singleton instances, so repeated default calls pass the same references and the reuse
     * check below can match.
     */
    public static final Function1 defaultKeySelector = IdentitySelector.INSTANCE;
    public static final Function2 defaultAreEquivalent = DefaultEquality.INSTANCE;

    public static final Flow distinctUntilChanged(Flow flow){
        Function1 identity = defaultKeySelector;
        Function2 defaultEq = defaultAreEquivalent;
        return distinctUntilChangedWith(flow, identity, defaultEq);
    }

    // Reuses the flow when it is already distinct with the same selector and equality
    public static final Flow distinctUntilChangedWith(Flow flow, Function1 identitySelector, Function2 defaultEquality){
        if (flow instanceof DistinctFlow) {
            DistinctFlow distinct = (DistinctFlow)flow;
            // Functions are compared by reference. An equivalent but different lambda instance
            // still causes a new wrapper. For example,
            // distinctUntilChanged(distinctUntilChanged(f)) returns the inner wrapper unchanged.
            if (distinct.keySelector == identitySelector && distinct.areEquivalent == defaultEquality) {
                return flow;
            }
        }
        flow = new DistinctFlow(flow, identitySelector, defaultEquality);
        return flow;
    }
}
