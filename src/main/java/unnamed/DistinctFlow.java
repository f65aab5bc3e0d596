package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Passes on the upstream values, dropping each one whose key (keySelector) is equivalent
 * (areEquivalent) to the key of the value passed on last. Each collection starts afresh.
 */
public final class DistinctFlow implements Flow {
    private static final Object NO_KEY = new Object();

    public final Flow upstream;
    public final Function1 keySelector;
    public final Function2 areEquivalent;

    public DistinctFlow(Flow upstream, Function1 keySelector, Function2 areEquivalent) {
        this.upstream = upstream;
        this.keySelector = keySelector;
        this.areEquivalent = areEquivalent;
    }

    @Override
    public Object collect(final FlowCollector collector, Continuation continuation) {
        // Both calls are tail calls, so a suspension marker is handed straight back.
        return upstream.collect(new FlowCollector() {
            private Object previousKey = NO_KEY;

            @Override
            public Object emit(Object value, Continuation emitContinuation) {
                Object key = keySelector.invoke(value);
                if (previousKey == NO_KEY || !((Boolean) areEquivalent.invoke(previousKey, key))) {
                    previousKey = key;
                    return collector.emit(value, emitContinuation);
                }
                return Unit.INSTANCE;
            }
        }, continuation);
    }
}
