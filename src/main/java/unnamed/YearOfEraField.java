package unnamed;

import org.joda.time.Chronology;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DurationField;
import org.joda.time.field.DecoratedDateTimeField;
import org.joda.time.field.FieldUtils;

public final class YearOfEraField extends DecoratedDateTimeField {
	public final Chronology chronology;

	public YearOfEraField(DateTimeField yearField, Chronology chronology) {
		super(yearField, DateTimeFieldType.yearOfEra());
		this.chronology = chronology;
	}

	@Override
	public long remainder(long instant) {
		return getWrappedField().remainder(instant);
	}

	@Override
	public long roundCeiling(long instant) {
		return getWrappedField().roundCeiling(instant);
	}

	@Override
	public long roundFloor(long instant) {
		return getWrappedField().roundFloor(instant);
	}

	@Override
	public long set(long instant, int value) {
		FieldUtils.verifyValueBounds(this, value, 1, getMaximumValue());
		// years at or before zero are counted backwards from 1
		return super.set(instant, chronology.year().get(instant) <= 0 ? 1 - value : value);
	}

	@Override
	public long add(long instant, int value) {
		return getWrappedField().add(instant, value);
	}

	@Override
	public long add(long instant, long duration) {
		return getWrappedField().add(instant, duration);
	}

	@Override
	public int get(long instant) {
		int year = getWrappedField().get(instant);
		// Year 0 reads as 1 and year -1 as 2, so this never returns less than 1. set maps these
		// values back when the chronology's year is zero or less.
		if (year <= 0) {
			year = 1 - year;
		}
		return year;
	}

	@Override
	public int getDifference(long minuend, long subtrahend) {
		return getWrappedField().getDifference(minuend, subtrahend);
	}

	@Override
	public long getDifferenceAsLong(long minuend, long subtrahend) {
		return getWrappedField().getDifferenceAsLong(minuend, subtrahend);
	}

	@Override
	public int getMaximumValue() {
		return getWrappedField().getMaximumValue();
	}

	@Override
	public int getMinimumValue() {
		// 1, because get never returns zero or a negative year.
		return 1;
	}

	@Override
	public DurationField getRangeDurationField() {
		return chronology.eras();
	}
}
