/*
 * Wraps a zero-based Joda-Time field and presents it as running from 1 to the wrapped maximum plus
 * one, with the wrapped zero shown as the top value. For example, a 0 to 23 field reads as 1 to
 * 24, with 0 shown as 24. Only get, set and the bounds translate values. Rounding, remainders,
 * additions and differences go straight to the wrapped field, because they work on instants and
 * amounts that the relabelling doesn't change.
 */
package unnamed;

import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DurationField;
import org.joda.time.field.FieldUtils;

public final class OneBasedField extends DelegatedDateTimeField {

    public OneBasedField(DateTimeField field, DateTimeFieldType type) {
        super(field, type);
        // The mapping between zero and the top value in get and set holds only when the wrapped
        // range starts at zero, so any other field is rejected here.
        if (field.getMinimumValue() != 0) {
            throw new IllegalArgumentException("Wrapped field's minumum value must be zero");
        }
    }

    @Override
    public boolean isLeap(final long instant) {
        return getWrappedField().isLeap(instant) == true;
    }

    @Override
    public long roundFloor(final long instant) {
        return getWrappedField().roundFloor(instant);
    }

    @Override
    public long roundCeiling(final long instant) {
        return getWrappedField().roundCeiling(instant);
    }

    @Override
    public long roundHalfFloor(final long instant) {
        return getWrappedField().roundHalfFloor(instant);
    }

    @Override
    public long roundHalfCeiling(final long instant) {
        return getWrappedField().roundHalfCeiling(instant);
    }

    @Override
    public long remainder(final long instant) {
        return getWrappedField().remainder(instant);
    }

    @Override
    public long roundHalfEven(final long instant) {
        return getWrappedField().roundHalfEven(instant);
    }

    @Override
    public long set(final long instant, int i) {
        final int localMax = getMaximumValue();
        // Accepts 1 through localMax; 0 or anything larger throws IllegalFieldValueException. With
        // a wrapped 0 to 23 field, localMax is 24, so setting 24 stores 0 and setting 5 stores 5.
        FieldUtils.verifyValueBounds(this, i, 1, localMax);

        if (i == localMax) i = 0;

        return getWrappedField().set(instant, i);
    }

    @Override
    public long addWrapField(final long instant, final int i) {
        return getWrappedField().addWrapField(instant, i);
    }

    @Override
    public long add(final long instant, final long duration) {
        return getWrappedField().add(instant, duration);
    }

    @Override
    public int get(final long instant) {
        // Reverses the mapping in set: a wrapped 0 is returned as getMaximumValue, and every other
        // value is returned unchanged.
        final int value = getWrappedField().get(instant);
        return (value == 0) ? getMaximumValue() : value;
    }

    @Override
    public int getDifference(final long instant1, final long instant2) {
        return getWrappedField().getDifference(instant1, instant2);
    }

    @Override
    public long getDifferenceAsLong(final long instant1, final long instant2) {
        return getWrappedField().getDifferenceAsLong(instant1, instant2);
    }

    @Override
    public DurationField getRangeDurationField() {
        return getWrappedField().getRangeDurationField();
    }

    @Override
    public int getMaximumValue() {
        // One more than the wrapped maximum, because the wrapped zero is relabelled as the top
        // value.
        return getWrappedField().getMaximumValue() + 1;
    }

    @Override
    public int getMinimumValue() {
        return 1;
    }

}
