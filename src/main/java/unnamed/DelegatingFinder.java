package unnamed;

import org.joda.time.format.DateTimeParser;
import org.joda.time.format.DateTimeParserBucket;

/**
 * Exposes a {@code SequenceFinder} as a {@code DateTimeParser} by delegating to it.
 */
public class DelegatingFinder implements DateTimeParser, SequenceFinder {
    public final SequenceFinder delegate;

    public DelegatingFinder(SequenceFinder delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns {@code delegate} as a {@code DateTimeParser}, unwrapping or wrapping it as needed.
     */
    public static DateTimeParser wrap(SequenceFinder delegate) {
        // instanceof is false for null, so a null delegate reaches the third branch and yields
        // null. CharSequenceWrapper is checked before DateTimeParser, so it gets unwrapped.
        if (delegate instanceof CharSequenceWrapper) {
            return ((CharSequenceWrapper) delegate).getDelegate();
        } else if (delegate instanceof DateTimeParser) {
            return (DateTimeParser) delegate;
        } else if (delegate == null) {
            return null;
        }

        return new DelegatingFinder(delegate);
    }

    @Override
    public int estimateParsedLength() {
        return delegate.estimateParsedLength();
    }

    @Override
    public int parseInto(DateTimeParserBucket p, String str, int start) {
        // Both overloads forward to delegate.parseInto; a String is passed as a CharSequence.
        return delegate.parseInto(p, str, start);
    }

    @Override
    public int parseInto(DateTimeParserBucket p, CharSequence str, int start) {
        return delegate.parseInto(p, str, start);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Two wrappers are equal when their delegates are equal.
        if (o instanceof DelegatingFinder) {
            final DelegatingFinder f = (DelegatingFinder) o;
            return delegate.equals(f.delegate);
        }
        return false;

    }
}
