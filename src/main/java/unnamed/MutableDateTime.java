package unnamed;

import java.io.Serializable;

import org.joda.time.Chronology;
import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;

/**
 * Final date-time class built on {@link BaseDateTime}.
 */
public final class MutableDateTime extends BaseDateTime
        implements ValueSource, Serializable {

    /**
     * Constructs an instance with the default values of the base class.
     */
    public MutableDateTime() {
        super();
    }

    /**
     * Constructs an instance from an Object that represents a datetime.
     * 
     * @param instant  the datetime object
     */
    public MutableDateTime(Object instant) {
        // Passes a null zone, leaving how that is handled to BaseDateTime.
        super(instant, (DateTimeZone) null);
    }

    /**
     * Constructs an instance from the specified millisecond instant.
     * 
     * @param instant  the millisecond instant
     */
    public MutableDateTime(long instant) {
        super(instant);
    }

    /**
     * Constructs an instance from the specified millisecond instant
     * in the specified time zone.
     * 
     * @param instant  the millisecond instant
     * @param zone  the time zone
     */
    public MutableDateTime(long instant, DateTimeZone zone) {
        super(instant, zone);
    }

    /**
     * Constructs an instance with the specified date and time fields.
     * 
     * @param year  the year
     * @param monthOfYear  the month of the year
     * @param dayOfMonth  the day of the month
     * @param hourOfDay  the hour of the day
     * @param minuteOfHour  the minute of the hour
     * @param secondOfMinute  the second of the minute
     * @param millisOfSecond  the millisecond of the second
     * @param chronology  the chronology
     */
    public MutableDateTime(int year, int monthOfYear, int dayOfMonth,
                         int hourOfDay, int minuteOfHour,
                         int secondOfMinute, int millisOfSecond,
                         Chronology chronology) {
        // All fields and the chronology are handed to DateTimeBase unchanged; nothing is checked
        // here.
        super(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour,
                secondOfMinute, millisOfSecond, chronology);
    }

    /**
     * Always returns this.
     * 
     * @return this
     */
    @Override
    public MutableDateTime toMutable() {
        // Returns this same instance, not a copy, so changes made through the result also change
        // this object.
        return this;
    }

}
