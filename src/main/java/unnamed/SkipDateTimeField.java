/*
 * Wraps a Joda-Time field so that one value, skip, disappears from its numbering. Values at or
 * below skip are shifted down by one on read and shifted up again on write. The minimum is
 * adjusted to match.
 */
package unnamed;

import org.joda.time.Chronology;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.field.DelegatedDateTimeField;
import org.joda.time.field.FieldUtils;

public final class SkipDateTimeField extends DelegatedDateTimeField {
    public final Chronology chronology;
    public final int skippedValue;
    public transient int minimumValue;

    public SkipDateTimeField(Chronology chronology, DateTimeField field) {
        // Defaults skip to 0.
        this(chronology, field, 0);
    }

    public SkipDateTimeField(Chronology chronology, DateTimeField field, int skip) {
        super(field);
        this.chronology = chronology;
        int minimum = super.getMinimumValue();
        // With wrapped minimum 1 and skip 5, reads go as low as 0, so the minimum becomes 0. A
        // minimum equal to skip gives skip + 1 instead.
        if (minimum < skip) {
            this.minimumValue = minimum - 1;
        } else if (minimum == skip) {
            this.minimumValue = skip + 1;
        } else {
            this.minimumValue = minimum;
        }

        this.skippedValue = skip;
    }

    @Override
    public int get(long instant) {
        int value = super.get(instant);
        return value <= this.skippedValue ? value - 1 : value;
    }

    @Override
    public long set(long instant, int value) {
        FieldUtils.verifyValueBounds(this, value, this.minimumValue, this.getMaximumValue());
        // Bounds are checked first. The skipped value is then rejected as a year error, and lower
        // values move up: with skip 5, setting 3 writes 4.
        if (value <= this.skippedValue) {
            if (value == this.skippedValue) {
                throw new IllegalFieldValueException(DateTimeFieldType.year(), Integer.valueOf(value), null, null);
            }
            ++value;
        }

        return super.set(instant, value);
    }

    @Override
    public int getMinimumValue() {
        return this.minimumValue;
    }
}
