/*
 * Duration field with a fixed length in milliseconds per unit, so adding and differencing reduce
 * to multiplication and division with overflow-checked arithmetic.
 */
package unnamed;

import org.joda.time.DurationFieldType;
import org.joda.time.field.FieldUtils;

public class PreciseDurationField extends BaseDurationField {
    public final long unitMillis;

    public PreciseDurationField(DurationFieldType type, long unitMillis) {
        super(type);
        this.unitMillis = unitMillis;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof PreciseDurationField)) {
            return false;
        }
        PreciseDurationField other = (PreciseDurationField) object;
        // Range fields are compared by identity, which matches the hashCode built from the same
        // field and unitMillis.
        if (getRangeField() != other.getRangeField() || unitMillis != other.unitMillis) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean isPrecise() {
        return true;
    }

    @Override
    public final long getUnitMillis() {
        return unitMillis;
    }

    @Override
    public long add(long instant, int amount) {
        // The cast makes the multiplication run in long rather than int, and safeAdd throws
        // ArithmeticException if the sum overflows.
        return FieldUtils.safeAdd(instant, ((long) amount) * unitMillis);
    }

    @Override
    public long add(long instant, long amount) {
        return FieldUtils.safeAdd(instant, FieldUtils.safeMultiply(amount, unitMillis));
    }

    @Override
    public long getDifferenceAsLong(long minuendInstant, long subtrahendInstant) {
        // Division truncates toward zero, so 2,500 ms over a 1,000 ms unit gives 2.
        return FieldUtils.safeSubtract(minuendInstant, subtrahendInstant) / unitMillis;
    }

    @Override
    public int hashCode() {
        long millis = unitMillis;
        return getRangeField().hashCode() + ((int) (millis ^ (millis >>> 32)));
    }
}
