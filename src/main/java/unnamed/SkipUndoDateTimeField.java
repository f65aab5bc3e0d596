/*
 * Wraps a Joda-Time field so that wrapped values below skip read one higher and values at or below
 * skip are written one lower. minValue is adjusted to match and checked in set. With skip 0,
 * wrapped -1 and 0 both read as 0.
 */
package unnamed;

import org.joda.time.Chronology;
import org.joda.time.DateTimeField;
import org.joda.time.field.DelegatedDateTimeField;
import org.joda.time.field.FieldUtils;

public final class SkipUndoDateTimeField extends DelegatedDateTimeField {
    public final Chronology badlyAlignedIsoChronology;
    public transient int minValue;
    public final int maxValue;

    public SkipUndoDateTimeField(Chronology isoChronology, DateTimeField dateTimeField) {
        this(isoChronology, dateTimeField, 0);
    }

    public SkipUndoDateTimeField(Chronology isoChronology, DateTimeField dateTimeField, int skip) {
        super(dateTimeField);
        this.badlyAlignedIsoChronology = isoChronology;
        // the skipped value is left out of the field's range
        int min = super.getMinimumValue();
        // Example: a wrapped minimum of -5 with skip 0 gives minValue -4, and a wrapped minimum of
        // 1 gives minValue 0.
        if (min < skip) {
            this.minValue = min + 1;
        } else if (min == skip + 1) {
            this.minValue = skip;
        } else {
            this.minValue = min;
        }
        this.maxValue = skip;
    }

    @Override
    public long set(long j, int i) {
        FieldUtils.verifyValueBounds(this, i, this.minValue, getMaximumValue());
        // Inverse of get: with skip 0, setting 0 writes -1 and setting 1 writes 1 to the
        // wrapped field.
        if (i <= this.maxValue) {
            i--;
        }
        return super.set(j, i);
    }

    @Override
    public int get(long j) {
        int i = super.get(j);
        // maxValue holds skip, so with skip 0 a wrapped -3 reads as -2.
        return i < this.maxValue ? i + 1 : i;
    }

    @Override
    public int getMinimumValue() {
        return this.minValue;
    }
}
