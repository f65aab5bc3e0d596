package unnamed;

/**
 * Something that can produce a mutable counterpart of itself through toMutable.
 */
public interface ValueSource extends sf5
{
    ts1 toMutable();
}
