/*
 * Abstract duration unit over millisecond instants: it reports support, precision, unit length and
 * range type, measures the difference between two instants as int or long, and adds int or long
 * amounts to an instant.
 */
package unnamed;

import org.joda.time.DurationFieldType;

public abstract class DurationField implements Comparable {

    protected DurationField() {
    }

    public abstract boolean isSupported();

    public abstract boolean isPrecise();

    public abstract long getUnitMillis();

    public abstract DurationFieldType getRangeField();

    public abstract int getDifference(long minuendInstant, long subtrahendInstant);

    public abstract long getDifferenceAsLong(long minuendInstant, long subtrahendInstant);

    public abstract long add(long instant, int value);

    public abstract long add(long instant, long value);
}
