/*
 * Exposes the day of week of an instant as a field with values 1 to 7. The number itself comes
 * from the wrapped CalendarSystem, and the range unit does too. All text work goes to the
 * LocaleSymbols of the requested locale: parsing, full and short names, and maximum length.
 */
package unnamed;

import java.util.Locale;

/**
 * Day-of-week field (values 1 to 7) whose text comes from the symbols of the given locale.
 */
public final class LocalizedTextField extends ImpreciseField {

    public final CalendarSystem base;

    public LocalizedTextField(CalendarSystem value, DurationUnit field) {
        // The field type is always day-of-week. The caller's DurationUnit goes to the superclass
        // unchanged, while the range unit reported below comes from the calendar system instead.
        super(FieldTypes.dayOfWeek(),field);
        base =value;
    }

    @Override
    public int convertText(String textToParse, Locale locale) {
        return LocaleSymbols.forLocale(locale).textToValue(textToParse);
    }

    @Override
    public int get(long instant) {
        return base.getDayOfWeek(instant);
    }

    @Override
    public String getAsText(int fieldValue, Locale locale) {
        return LocaleSymbols.forLocale(locale).valueToText(fieldValue);
    }

    @Override
    public String getAsShortText(int fieldValue, Locale locale) {
        return LocaleSymbols.forLocale(locale).valueToShortText(fieldValue);
    }

    @Override
    public int getMaximumTextLength(Locale locale) {
        return LocaleSymbols.forLocale(locale).maxTextLength();
    }

    @Override
    public int getMinimumValue() {
        return 1;
    }

    @Override
    public int getMaximumValue() {
        return 7;
    }

    @Override
    public DurationUnit getRangeDurationUnit() {
        return base.rangeDurationUnit();
    }
}
