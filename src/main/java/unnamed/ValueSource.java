/*
 * A ReadableInstant that can also be turned into a MutableDateTime.
 */
package unnamed;

import org.joda.time.ReadableInstant;

public interface ValueSource extends ReadableInstant
{
    MutableDateTime toMutable();
}
