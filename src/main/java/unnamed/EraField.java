/*
 * Joda era field on top of a chronology's year field: era 0 covers years of 0 or less and era 1
 * covers years of 1 or more. Text conversion goes through LocaleSymbols for the requested locale.
 * The field is not lenient and has no duration unit.
 */
package unnamed;

import java.util.Locale;

import org.joda.time.Chronology;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DurationField;
import org.joda.time.DurationFieldType;
import org.joda.time.field.BaseDateTimeField;
import org.joda.time.field.FieldUtils;
import org.joda.time.field.UnsupportedDurationField;

public final class EraField extends BaseDateTimeField {
    public final Chronology chronology;

    public EraField(Chronology chrono) {
        super(DateTimeFieldType.era());
        chronology = chrono;
    }

    @Override
    public boolean isLenient() {
        return false;
    }

    /**
     * chronology.year().set(0, 1) takes instant 0 with its year changed to 1, which marks the
     * start of era 1. Era 0 rounds up to that boundary; era 1 has no later boundary, so it gives
     * Long.MAX_VALUE.
     */
    @Override
    public long roundCeiling(final long instant) {
        int year = get(instant);
        if (year == 0) {
            return chronology.year().set(0, 1);
        } else {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Era 1 rounds down to the same boundary; era 0 has no earlier one, so it gives
     * Long.MIN_VALUE.
     */
    @Override
    public long roundFloor(final long instant) {
        int year = get(instant);
        if (year == 1) {
            return chronology.year().set(0, 1);
        } else {
            return Long.MIN_VALUE;
        }
    }

    /**
     * All three half-rounding modes return the floor.
     */
    @Override
    public long roundHalfCeiling(final long instant) {
        return roundFloor(instant);
    }

    @Override
    public long roundHalfEven(final long instant) {
        return roundFloor(instant);
    }

    @Override
    public long roundHalfFloor(final long instant) {
        return roundFloor(instant);
    }

    /**
     * The value must be 0 or 1. A different era is reached by negating the year, so year 5 becomes
     * -5 (era 0) and year -5 becomes 5 (era 1), keeping the rest of the instant.
     */
    @Override
    public long set(final long instant, final int value) {
        FieldUtils.verifyValueBounds(this, value, 0, 1);
        final int currentEra = get(instant);
        if (currentEra == value) {
            return instant;
        }
        final int year = chronology.year().get(instant);
        return chronology.year().set(instant, -year);
    }

    @Override
    public long set(final long instant, final String text,
                  final Locale locale) {
        return set(instant, LocaleSymbols.forLocale(locale).eraTextToValue(text));
    }

    @Override
    public int get(final long instant) {
        return (chronology.year().get(instant) <= 0 ? 0 : 1);
    }

    @Override
    public String getAsText(final int value,
                    final Locale locale) {
        return LocaleSymbols.forLocale(locale).eraValueToText(value);
    }

    @Override
    public DurationField getDurationField() {
        return UnsupportedDurationField.getInstance(DurationFieldType.eras());
    }

    @Override
    public int getMaximumTextLength(final Locale locale) {
        return LocaleSymbols.forLocale(locale).getEraMaxTextLength();
    }

    @Override
    public int getMaximumValue() {
        return 1;
    }

    @Override
    public int getMinimumValue() {
        return 0;
    }

    /**
     * Null, because eras are not bounded by any larger unit.
     */
    @Override
    public DurationField getRangeDurationField() {
        return null;
    }

}
