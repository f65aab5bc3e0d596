package unnamed;

/**
 * Date-time field whose values are computed by the given chronology.
 */
public class WeekOfYearField extends ImpreciseField {

    public final WeekChronology chronology;

    public WeekOfYearField(WeekChronology chronology) {
        super(DateTimeFieldType.weekOfYear(), chronology.getUnitMillis());
        this.chronology = chronology;
    }

    /**
     * Returns whether the chronology accepts the field value at the given instant.
     */
    @Override
    public boolean isValidAt(long instant) {
        // Validity is decided by the chronology's isValidYear, applied to this field's value at
        // the instant.
        return chronology.isValidYear(this.getWeekOfYear(instant));
    }

    /**
     * Returns false.
     *
     * @return false
     */
    @Override
    public boolean isLenient() {
        return false;
    }

    /**
     * Get the value of this field at the specified time instant.
     *
     * @param instant the milliseconds from 1970-01-01T00:00:00Z to query
     * @return the field value
     */
    @Override
    public int getWeekOfYear(long instant) {
        return chronology.getWeekOfYear(instant);
    }

    /**
     * Returns instant - roundFloor(instant).
     *
     * @param instant milliseconds from 1970-01-01T00:00:00Z to round
     * @return rounded milliseconds
     */
    @Override
    public long remainder(long instant) {
        // This is zero exactly at the start of a value, and otherwise the millis past that start.
        return instant - roundFloor(instant);
    }

    /**
     * Add to the field in the specified instant.
     *
     * @param instant   the instant to add to, in milliseconds from 1970-01-01T00:00:00Z
     * @param value  the value to add
     * @return the updated milliseconds
     * @throws IllegalArgumentException if the value is invalid
     */
    @Override
    public long add(long instant, int value) {
        // Adding zero returns the instant unchanged and skips the bounds check in set. Otherwise
        // the sum must lie within the chronology's min and max.
        return value == 0?instant:this.set(instant, EqualityUtils.safeAdd(this.getWeekOfYear(instant), value));
    }

    /**
     * Add to the field in the specified instant.
     * <p>
     * This operation follows the rules in {@link #add(long, int)}.
     *
     * @param instant   the instant to add to, in milliseconds from 1970-01-01T00:00:00Z
     * @param value the value to add, in this field's units
     * @return the updated milliseconds
     * @throws IllegalArgumentException if the value is invalid
     */
    @Override
    public long add(long instant, long value) {
        // The long value is narrowed with toInt before the int add.
        return this.add(instant, EqualityUtils.toInt(value));
    }

    /**
     * Get the difference in the field between two instants.
     *
     * @param minuendInstant the milliseconds from 1970-01-01T00:00:00Z to subtract from
     * @param subtrahendInstant the milliseconds from 1970-01-01T00:00:00Z to subtract off the minuend
     * @return the difference in the units of this field
     */
    @Override
    public long getDifference(long minuendInstant, long subtrahendInstant) {
        // The chronology always gets the later instant first. For reversed arguments its result is
        // negated.
        return minuendInstant < subtrahendInstant ? -this.chronology.getDifference(subtrahendInstant, minuendInstant) : this.chronology.getDifference(minuendInstant, subtrahendInstant);
    }

    /**
     * Set the specified component of the specified instant.
     *
     * @param instant            the milliseconds from 1970-01-01T00:00:00Z to set in
     * @param value value to set the field to
     * @return the updated milliseconds
     * @throws IllegalArgumentException if the value is invalid
     */
    @Override
    public long set(long instant, int value) {
        // Values outside the chronology's min and max are rejected before the instant is changed.
        EqualityUtils.checkBounds(this, value, this.chronology.getMinValue(), this.chronology.getMaxValue());
        return this.chronology.setWeekOfYear(instant, value);
    }

    /**
     * Set the specified component of the specified instant, allowing one
     * value beyond either bound.
     *
     * @param instant            the milliseconds from 1970-01-01T00:00:00Z to set in
     * @param value value to set the field to
     * @return the updated milliseconds
     * @throws IllegalArgumentException if the value is invalid
     */
    @Override
    public long setWithMargin(long instant, int value) {
        // Accepts one value beyond each bound, from min - 1 to max + 1.
        EqualityUtils.checkBounds(this, value, this.chronology.getMinValue() - 1, this.chronology.getMaxValue() + 1);
        return this.chronology.setWeekOfYear(instant, value);
    }

    /**
     * Get the range duration field type.
     *
     * @return the range duration field type
     */
    @Override
    public DurationField getRangeDurationField() {
        return this.chronology.getRangeField();
    }

    /**
     * Get the leap duration field type.
     *
     * @return null
     */
    @Override
    public DurationField getLeapDurationField() {
        // This field type has no leap duration field.
        return null;
    }

    /**
     * Round to the lowest whole unit of this field.
     *
     * @param instant the milliseconds from 1970-01-01T00:00:00Z to round
     * @return rounded milliseconds
     */
    @Override
    public long roundFloor(long instant) {
        return this.chronology.getStartOf(this.getWeekOfYear(instant));
    }

    /**
     * Round to the highest whole unit of this field.
     *
     * @param instant the milliseconds from 1970-01-01T00:00:00Z to round
     * @return rounded milliseconds
     */
    @Override
    public long roundCeiling(long instant) {
        int year = this.getWeekOfYear(instant);
        // An instant already at the start of its value is returned unchanged, and any other
        // instant moves to the start of the next value. So roundCeiling equals roundFloor only on
        // such a boundary.
        if(instant != this.chronology.getStartOf(year)) {
            ++year;
            instant = this.chronology.getStartOf(year);
        }
        return instant;
    }
    /**
     * Get the minimum value for this field.
     *
     * @return the minimum value
     */
    @Override
    public int getMinimumValue() {
        return this.chronology.getMinValue();
    }

    /**
     * Get the maximum value for this field.
     *
     * @return the maximum value
     */
    @Override
    public int getMaximumValue() {
        return this.chronology.getMaxValue();
    }
}
