/*
 * Checks that an AbstractProperty gives the text, short text, minimum and maximum of the field it
 * is built on. MONTH is a stub field: its text methods return fixed strings, and its other methods
 * return the instant, 0, null or fixed numbers. PROPERTY hands MONTH back from getChronology,
 * returns null from getDateTimeFieldType and 0 for millis. The two tests read the property and
 * expect the stub's values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.joda.time.Chronology;
import org.joda.time.DateTimeFieldType;
import org.joda.time.ReadablePartial;
import org.junit.Test;

import java.util.Locale;

public class AbstractPropertyTest {

    /** A month field whose text is "January" and short text "Jan", ranging 1 to 12. */
    static final DateTimeField MONTH = new DateTimeField() {
        public boolean isLeapYear(long instant) { return false; }
        public boolean isLenient() { return false; }
        public boolean isSupported() { return true; }
        // The rounding and adding methods leave the instant unchanged.
        public long roundFloor(long instant) { return instant; }
        public long roundCeiling(long instant) { return instant; }
        public long roundHalfFloor(long instant) { return instant; }
        public long roundHalfCeiling(long instant) { return instant; }
        public long remainder(long instant) { return 0; }
        public long roundHalfEven(long instant) { return instant; }
        public long addNoWrap(long instant, int delta) { return instant; }
        public long setFromText(long instant, String text, Locale locale) { return instant; }
        public long addWrapField(long instant, int delta) { return instant; }
        public long addDuration(long instant, long duration) { return instant; }
        // get returns 1, the minimum value, in line with the text "January".
        public int get(long instant) { return 1; }
        public String getAsText(int value, Locale locale) { return "January"; }
        public String getAsText(long instant, Locale locale) { return "January"; }
        public String getAsText(ReadablePartial partial, Locale locale) { return "January"; }
        public String getAsShortText(int value, Locale locale) { return "Jan"; }
        public String getAsShortText(long instant, Locale locale) { return "Jan"; }
        public String getAsShortText(ReadablePartial partial, Locale locale) { return "Jan"; }
        public int getDifference(long minuendInstant, long subtrahendInstant) { return 0; }
        public long getDifferenceAsLong(long minuendInstant, long subtrahendInstant) { return 0; }
        public DurationField getDurationField() { return null; }
        public DurationField getRangeDurationField() { return null; }
        public int getMaximumTextLength(Locale locale) { return 9; }
        public int getMinimumValue() { return 1; }
        public int getMaximumValue() { return 12; }
        public String getName() { return "monthOfYear"; }
        public DurationField getLeapDurationField() { return null; }
        public DateTimeFieldType getType() { return DateTimeFieldType.monthOfYear(); }
    };

    static final AbstractProperty PROPERTY = new AbstractProperty() {
        // The names do not match the return types: getDateTimeFieldType returns a Chronology (null
        // here) and getChronology returns the field.
        public Chronology getDateTimeFieldType() { return null; }
        // The only route to MONTH, so every value the tests expect must come through this method.
        public DateTimeField getChronology() { return MONTH; }
        public long getMillis() { return 0L; }
    };

    @Test
    public void shortTextIsTheFieldsShortText() {
        // The stub ignores the locale and returns the same text for any.
        assertEquals("Jan", PROPERTY.getAsShortText(Locale.US));
        assertEquals("January", PROPERTY.getAsText(Locale.US));
    }

    @Test
    public void minimumAndMaximumAreTheFieldsOwn() {
        // These are the stub's getMinimumValue of 1 and getMaximumValue of 12.
        assertEquals(1, PROPERTY.getMinimumValue());
        assertEquals(12, PROPERTY.getMaximumValue());
    }
}
