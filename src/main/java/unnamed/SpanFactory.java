package unnamed;

import io.opencensus.common.Scope;
import io.opencensus.internal.Utils;
import io.opencensus.trace.Span;
import io.opencensus.trace.SpanBuilder;

/**
 * Creates spans; {@link #getDefault()} returns a no-op implementation.
 */
public abstract class SpanFactory {
	
    /**
     * no-op SpanFactory.
     */
    public static final NoopSpanFactory DEFAULT = new NoopSpanFactory();
	
	public static SpanFactory getDefault() {
		// Every caller gets the same shared no-op instance.
		return DEFAULT;
	}

	/**
	 * @param name the span name.
	 */
	public final SpanBuilder startSpan(final String name) {
		// The parent comes from SessionHelper.obtainSession().
		return startSpanWith(name, SessionHelper.obtainSession());
	}

	/**
	 * @param name the span name.
	 * @param session the parent span.
	 */
	public abstract SpanBuilder startSpanWith(final String name, final Span session);

	public final Scope wrapSpan(final Span session) {
		// session goes through Utils.checkNotNull, labelled "span", before it is wrapped, with false as the
		// second argument.
		return SessionHelper.wrap(Utils.checkNotNull(session, "span"), false);
	}
	
    /**
     * no-op SpanFactory.
     */
    public static final class NoopSpanFactory extends SpanFactory {
        
        public NoopSpanFactory() {}
        
        @Override
        public final SpanBuilder startSpanWith(String name, Span parent) {
            return NoopSpanBuilder.createWithParent(name, parent);
        }
        
    }
	
}
