package unnamed;

import org.joda.time.format.DateTimeParserBucket;

/**
 * A date-time parser over a CharSequence: estimateParsedLength gives how many characters it may
 * read; parseInto fills the bucket from text at position and returns the new position, or the
 * complement (~) of the failing position.
 */
public interface SequenceFinder {
    int estimateParsedLength();

    int parseInto(DateTimeParserBucket bucket, CharSequence text, int position);
}
