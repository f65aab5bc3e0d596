/*
 * Joda-Time field of the era type that always holds the single value 1 and shows it as the text
 * given at construction. Both set methods check their input, then return the instant unchanged, so
 * assigning this field never moves time. Reading always gives 1, which is also both the minimum
 * and the maximum. Its duration field is the unsupported one for eras, and it has no range
 * duration field.
 */
package unnamed;

import java.util.Locale;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DurationField;
import org.joda.time.DurationFieldType;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.field.BaseDateTimeField;
import org.joda.time.field.FieldUtils;
import org.joda.time.field.UnsupportedDurationField;

/**
 * Date field with a single fixed text value.
 */
public final class FixedTextDateField extends BaseDateTimeField {
    public final String _text;

    public FixedTextDateField(String text) {
        super(DateTimeFieldType.era());
        _text = text;
    }

    @Override
    public boolean isLenient() {
        return false;
    }

    @Override
    public long roundFloor(long instant) {
        return Long.MAX_VALUE;
    }

    @Override
    public long roundCeiling(long instant) {
        return Long.MIN_VALUE;
    }

    @Override
    public long roundHalfFloor(long instant) {
        return Long.MIN_VALUE;
    }

    @Override
    public long roundHalfCeiling(long instant) {
        return Long.MIN_VALUE;
    }

    @Override
    public long roundHalfEven(long instant) {
        return Long.MIN_VALUE;
    }

    @Override
    public long set(long instant, int value) {
        // verifyValueBounds with bounds 1 and 1 throws IllegalFieldValueException for any value
        // other than 1.
        FieldUtils.verifyValueBounds(this, value, 1, 1);
        // Do nothing
        return instant;
    }


    @Override
    public long set(long instant, String value, Locale locale) {
        // Accepts either the exact text (case-sensitive) or "1". Any other string throws
        // IllegalFieldValueException, and a null value is rejected the same way.
        if (!_text.equals(value) && !"1".equals(value))
            throw new IllegalFieldValueException(DateTimeFieldType.era(), value);

        //Do nothing.
        return instant;
    }

    @Override
    public int get(long instant) {
        return 1;
    }

    @Override
    public String getAsText(int fieldValue, Locale locale) {
        return _text;
    }

    @Override
    public DurationField getDurationField() {
        // Any duration arithmetic through this field throws, because the unsupported duration
        // field rejects every such operation.
        return UnsupportedDurationField.getInstance(DurationFieldType.eras());
    }

    @Override
    public int getMaximumTextLength(Locale locale) {
        // Text formatting reserves exactly the length of the fixed text.
        return _text.length();
    }

    @Override
    public int getMaximumValue() {
        return 1;
    }

    @Override
    public int getMinimumValue() {
        return 1;
    }


    @Override
    public DurationField getRangeDurationField() {
        return null;
    }

}
