package unnamed;

import java.io.Serializable;

import org.joda.time.Chronology;
import org.joda.time.ReadableInstant;
import org.joda.time.chrono.ISOChronology;

/**
 * A fixed point in time held as a millisecond value.
 */
public final class MillisInstant extends AbstractInstant
    implements ReadableInstant, Serializable
{

    /** Instant at zero milliseconds. */
    public static final MillisInstant ZERO = new MillisInstant(0);

    /** The millisecond value. */
    public final long millis;

    public MillisInstant(long millis) {
        super();
        this.millis = millis;
    }

    /**
     * Already an instance of this type, so it returns itself.
     */
    public MillisInstant toMillisInstant() {
        return this;
    }

    @Override
    public long getMillis() {
        return millis;
    }


    /**
     * Same result for every instance; it does not depend on millis: ISO in UTC.
     */
    @Override
    public Chronology getChronology() {
        return ISOChronology.getInstanceUTC();
    }
}
