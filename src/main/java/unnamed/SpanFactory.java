package unnamed;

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
	public final vz5 startSpan(final String name) {
		// The parent comes from oq1.a().
		return startSpanWith(name, oq1.a());
	}

	/**
	 * @param name the span name.
	 * @param session the parent span.
	 */
	public abstract vz5 startSpanWith(final String name, final uz5 session);

	public final kr5 wrapSpan(final uz5 session) {
		// session goes through xp6.b, labelled "span", before it is wrapped, with false as the
		// second argument.
		return oq1.b((uz5) xp6.b(session, "span"), false);
	}
	
    /**
     * no-op SpanFactory.
     */
    public static final class NoopSpanFactory extends SpanFactory {
        
        public NoopSpanFactory() {}
        
        @Override
        public final vz5 startSpanWith(String name, uz5 parent) {
            return vz5.a.c(name, parent);
        }
        
    }
	
}
