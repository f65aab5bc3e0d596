/*
 * Adapts a Joda-Time DateTimeParser to the SequenceFinder interface so it can parse any
 * CharSequence, forwarding each call to the wrapped parser.
 */
package unnamed;

import org.joda.time.format.DateTimeParser;
import org.joda.time.format.DateTimeParserBucket;

public class CharSequenceWrapper implements SequenceFinder {

    public final DateTimeParser delegate;

    public CharSequenceWrapper(DateTimeParser delegate){
        this.delegate = delegate;
    }

    /**
     * Returns null for null input and returns a DelegatingFinder unchanged instead of wrapping it
     * a second time.
     */
    public static SequenceFinder wrap(DateTimeParser finder){
        if (finder instanceof DelegatingFinder) return (SequenceFinder)finder;
        return finder == null ? null : new CharSequenceWrapper(finder);
    }

    @Override
    public int estimateParsedLength() {
        return delegate.estimateParsedLength();
    }

    @Override
    public int parseInto(DateTimeParserBucket crypt, CharSequence sequence, int offset) {
        // The wrapped parser takes the text as a String, so the sequence is converted first.
        return delegate.parseInto(crypt, sequence.toString(), offset);
    }

    public DateTimeParser getDelegate(){
        return delegate;
    }
}
