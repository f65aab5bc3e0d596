/*
 * Base for duration fields that are each tied to a non-null DurationFieldType, which getRangeField
 * returns and getName reads. Fields order by unit length in milliseconds, and subclasses supply
 * the long difference that getDifference narrows to int.
 */
package unnamed;

import org.joda.time.DurationFieldType;
import org.joda.time.field.FieldUtils;

import java.io.Serializable;

public abstract class BaseDurationField extends DurationField implements Serializable {
    public final DurationFieldType type;

    public BaseDurationField(DurationFieldType type) {
        // Rejecting null here means getName and getRangeField never see a null type.
        if (type == null) {
            throw new IllegalArgumentException("The type must not be null");
        }
        this.type = type;
    }

    @Override
    public int compareTo(Object o) {
        return compareDurations((DurationField) o);
    }

    @Override
    public final DurationFieldType getRangeField() {
        return type;
    }

    @Override
    public int getDifference(long instant, long durationToSubtract) {
        // safeToInt throws ArithmeticException when the long difference does not fit an int.
        return FieldUtils.safeToInt(getDifferenceAsLong(instant, durationToSubtract));
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    public int compareDurations(DurationField f) {
        long otherMillis = f.getUnitMillis();
        long thisMillis = getUnitMillis();
        if (thisMillis == otherMillis) {
            return 0;
        }
        return thisMillis < otherMillis ? -1 : 1;
    }

    public final String getName() {
        return type.getName();
    }

    @Override
    public String toString() {
        return "DurationField[" + getName() + ']';
    }
}
