package unnamed;

import com.google.common.base.Preconditions;

/**
 * An injector of {@link SpanContext}s into carriers.
 */
public abstract class TracePropagator {
    /**
     * A {@link TracePropagator} that does nothing for injection.
     */
    public static final NoopPropagator NOOP = new NoopPropagator();

    /**
     * Injects the given {@link SpanContext} into the carrier.
     *
     * @param spanContext a {@link SpanContext} instance
     * @param carrier the instance to set the context,
     * @param setter the interface that knows how to set the key value pair for the given tracing
     *     context on the carrier.
     * @param <C> the type of the carrier.
     */
    public abstract <C> void inject(
            SpanContext spanContext, C carrier, Setter<C> setter);

    /**
     * The interface argument used by the injector to set the trace context on the carrier.
     *
     * @param <C> the type of the carrier.
     */
    public abstract static class Setter<C> {
        /**
         * Should set the key value pair on the carrier.
         *
         * @param carrier the argument passed to
         *     {@link TracePropagator#inject(SpanContext, Object, Setter) inject}.
         * @param key the key of the value to add.
         * @param value the value to add to the {@code carrier}.
         */
        public abstract void put(C carrier, String key, String value);
    }

    /**
     * No-op propagator that only checks its arguments.
     */
    public static final class NoopPropagator extends TracePropagator {

        @Override
        public <C> void inject(SpanContext spanContext, C carrier, Setter<C> setter) {
            // Nothing is injected and the setter is never called, so the carrier is left as it
            // was; only the three arguments are checked.
            Preconditions.checkNotNull(spanContext, "spanContext");
            Preconditions.checkNotNull(carrier, "carrier");
            Preconditions.checkNotNull(setter, "setter");
        }
    }
}
