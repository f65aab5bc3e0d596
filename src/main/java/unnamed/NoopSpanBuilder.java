/*
 * Span builder that does no tracing. Every setter returns the same builder unchanged, and
 * startSpan hands back the shared blank span, so callers can use the builder API at no cost.
 */
package unnamed;

import io.opencensus.internal.Utils;
import io.opencensus.trace.BlankSpan;
import io.opencensus.trace.Sampler;
import io.opencensus.trace.Span;
import io.opencensus.trace.SpanBuilder;

import java.util.List;

/**
 * The span builder of SpanFactory's no-op factory: it ignores every option and starts the blank
 * span.
 */
public final class NoopSpanBuilder extends SpanBuilder {

    public NoopSpanBuilder(String name) {
        // Only the name is checked; a null name throws even though it is never stored.
        Utils.checkNotNull(name, "name");
    }

    /**
     * The parent is ignored, like every other option.
     */
    public static NoopSpanBuilder createWithParent(String spanName, Span parent) {
        return new NoopSpanBuilder(spanName);
    }

    @Override
    public Span startSpan() {
        return BlankSpan.INSTANCE;
    }

    @Override
    public SpanBuilder setSampler(Sampler sampler) {
        return this;
    }

    @Override
    public SpanBuilder setParentLinks(List<Span> parentLinks) {
        return this;
    }

    @Override
    public SpanBuilder setRecordEvents(boolean recordEvents) {
        return this;
    }
}
