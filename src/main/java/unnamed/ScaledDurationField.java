package unnamed;

class sq5 extends ru1 {
	public final int scalar;

	/**
	 * negative scalars are accepted; only 0 and 1 are rejected
	 */
	public sq5(v22 field, Chronology2 chronology, int scalar) {
		super(field, chronology);
		if (scalar != 0 && scalar != 1) {
			this.scalar = scalar;
		} else {
			throw new IllegalArgumentException("The scalar must not be 0 or 1");
		}
	}

	@Override
	public long addAmount(long instant, int amount) {
		// multiplying in long keeps int amount times scalar from overflowing
		long amountToAdd = (long)amount * (long)this.scalar;
		return this.getField().addDuration(instant, amountToAdd);
	}

	@Override
	public long addDuration(long instant, long duration) {
		long amountToAdd = EqualityUtils.exactDivide(duration, this.scalar);
		return this.getField().addDuration(instant, amountToAdd);
	}

	@Override
	public int c(long minuendInstant, long subtrahendInstant) {
		// integer division truncates toward zero, e.g. a field difference of 7 with scalar 3 gives
		// 2
		return this.getField().c(minuendInstant, subtrahendInstant) / this.scalar;
	}

	@Override
	public long e(long minuendInstant, long subtrahendInstant) {
		return this.getField().e(minuendInstant, subtrahendInstant) / (long)this.scalar;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof sq5)) {
			return false;
		} else {
			sq5 otherField = (sq5)obj;
			// the range field is compared by identity, not equals
			return this.getField().equals(otherField.getField()) && this.getRangeField() == otherField.getRangeField() && this.scalar == otherField.scalar;
		}
	}

	@Override
	public long h() {
		// the unit is the wrapped field's unit times scalar
		return this.getField().h() * (long)this.scalar;
	}

	@Override
	public int hashCode() {
		long scalarl = (long)this.scalar;
		// folds the scalar's high and low 32 bits together, as Long.hashCode does
		return (int)(scalarl ^ scalarl >>> 32) + this.getRangeField().hashCode() + this.getField().hashCode();
	}
}
