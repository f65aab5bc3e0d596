/*
 * Declares an abstract date-time field that works on long instants and locale text, with
 * Joda-Time's ReadablePartial and DateTimeFieldType in its signatures. Every member is abstract
 * except add, so a concrete subclass supplies all of the behaviour, and what add returns depends
 * on that subclass's addNoWrap.
 */
package unnamed;

import org.joda.time.DateTimeFieldType;
import org.joda.time.ReadablePartial;

import java.util.Locale;

public abstract class DateTimeField {
    public abstract boolean isLeapYear(long instant);
    public abstract boolean isLenient();
    public abstract boolean isSupported();
    public abstract long roundFloor(long instant);
    public abstract long roundCeiling(long instant);
    public abstract long roundHalfFloor(long instant);
    public abstract long roundHalfCeiling(long instant);

    /**
     * add forwards straight to addNoWrap. Overriding addNoWrap therefore changes add too, while
     * overriding add alone leaves addNoWrap as it was. addWrapField is a separate method and is
     * never reached from here.
     */
    public long add(long instant, int value) {
        return addNoWrap(instant, value);
    }

    public abstract long remainder(long instant);
    public abstract long roundHalfEven(long instant);
    public abstract long addNoWrap(long instant, int delta);
    public abstract long setFromText(long instant, String text, Locale locale);
    public abstract long addWrapField(long instant, int delta);
    public abstract long addDuration(long instant, long duration);
    public abstract int get(long instant);
    public abstract String getAsText(int value, Locale locale);
    public abstract String getAsText(long instant, Locale locale);
    public abstract String getAsText(ReadablePartial partial, Locale locale);
    public abstract String getAsShortText(int value, Locale locale);
    public abstract String getAsShortText(long instant, Locale locale);
    public abstract String getAsShortText(ReadablePartial partial, Locale locale);
    /**
     * Both difference methods take the minuend instant first and the subtrahend second, so keep
     * that argument order when calling them.
     */
    public abstract int getDifference(long minuendInstant, long subtrahendInstant);
    public abstract long getDifferenceAsLong(long minuendInstant, long subtrahendInstant);
    public abstract DurationField getDurationField();
    public abstract DurationField getRangeDurationField();
    public abstract int getMaximumTextLength(Locale locale);
    public abstract int getMinimumValue();
    public abstract int getMaximumValue();
    public abstract String getName();
    public abstract DurationField getLeapDurationField();
    public abstract DateTimeFieldType getType();
}
