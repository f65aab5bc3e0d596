/*
 * A Joda-Time field that forwards value reads, addition, leniency, range limits and duration
 * fields to a wrapped field, while reporting the field type passed to its own constructor. The
 * wrapped field is checked once at construction and is final afterwards. Subclasses override only
 * the operations whose behaviour they change; BaseDateTimeField handles every operation not
 * forwarded here.
 */
package unnamed;

import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DurationField;
import org.joda.time.field.BaseDateTimeField;

public abstract class DelegatedDateTimeField extends BaseDateTimeField {
    public final DateTimeField field;

    /**
     * Throws IllegalArgumentException for a null or unsupported wrapped field, so the forwarding
     * methods can call it without further checks.
     */
    public DelegatedDateTimeField(DateTimeField dateTimeField, DateTimeFieldType dateTimeFieldType) {
        super(dateTimeFieldType);
        if (dateTimeField == null) {
            throw new IllegalArgumentException("The field must not be null");
        }
        if (!dateTimeField.isSupported()) {
            throw new IllegalArgumentException("The field must be supported");
        }
        this.field = dateTimeField;
    }

    @Override
    public boolean isLenient() {
        return this.field.isLenient();
    }

    @Override
    public long add(long instant, int value) {
        return this.field.add(instant, value);
    }

    public final DateTimeField getWrappedField() {
        return this.field;
    }

    @Override
    public int get(long instant) {
        return this.field.get(instant);
    }

    @Override
    public DurationField getDurationField() {
        return this.field.getDurationField();
    }

    @Override
    public int getMinimumValue() {
        return this.field.getMinimumValue();
    }

    @Override
    public int getMaximumValue() {
        return this.field.getMaximumValue();
    }

    @Override
    public DurationField getRangeDurationField() {
        return this.field.getRangeDurationField();
    }
}
