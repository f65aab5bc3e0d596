/*
 * Joda-Time duration field whose unit is a fixed multiple of a wrapped field's unit: additions
 * multiply the amount by scalar, and differences divide the wrapped result by it.
 */
package unnamed;

import org.joda.time.DurationField;
import org.joda.time.DurationFieldType;
import org.joda.time.field.DecoratedDurationField;
import org.joda.time.field.FieldUtils;

class ScaledDurationField extends DecoratedDurationField {
	public final int scalar;

	public ScaledDurationField(DurationField field, DurationFieldType chronology, int scalar) {
		super(field, chronology);
		// Scalars 0 and 1 are rejected; negative values are accepted.
		if (scalar != 0 && scalar != 1) {
			this.scalar = scalar;
		} else {
			throw new IllegalArgumentException("The scalar must not be 0 or 1");
		}
	}

	@Override
	public long add(long instant, int amount) {
		// Widening both factors to long keeps the product of two ints from overflowing.
		long amountToAdd = (long)amount * (long)this.scalar;
		return this.getWrappedField().add(instant, amountToAdd);
	}

	@Override
	public long add(long instant, long duration) {
		// safeMultiply throws ArithmeticException instead of wrapping when the long product
		// overflows.
		long amountToAdd = FieldUtils.safeMultiply(duration, this.scalar);
		return this.getWrappedField().add(instant, amountToAdd);
	}

	@Override
	public int getDifference(long minuendInstant, long subtrahendInstant) {
		// Integer division truncates toward zero: a wrapped difference of 7 with scalar 3 gives 2,
		// and -7 gives -2.
		return this.getWrappedField().getDifference(minuendInstant, subtrahendInstant) / this.scalar;
	}

	@Override
	public long getDifferenceAsLong(long minuendInstant, long subtrahendInstant) {
		return this.getWrappedField().getDifferenceAsLong(minuendInstant, subtrahendInstant) / (long)this.scalar;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof ScaledDurationField)) {
			return false;
		} else {
			ScaledDurationField otherField = (ScaledDurationField)obj;
			// the field type is compared by identity, not equals
			return this.getWrappedField().equals(otherField.getWrappedField()) && this.getType() == otherField.getType() && this.scalar == otherField.scalar;
		}
	}

	@Override
	public long getUnitMillis() {
		return this.getWrappedField().getUnitMillis() * (long)this.scalar;
	}

	@Override
	public int hashCode() {
		// Folds the scalar's high and low 32 bits into the hash together with the type and wrapped
		// field.
		long scalarl = (long)this.scalar;
		return (int)(scalarl ^ scalarl >>> 32) + this.getType().hashCode() + this.getWrappedField().hashCode();
	}
}
