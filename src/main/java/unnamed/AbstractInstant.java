/*
 * Gives a ReadableInstant its comparisons, field lookups, conversions and ISO string, all built on
 * getMillis() and getChronology(), which subclasses supply. The zone, the field values and the
 * conversions come from the millis read through the chronology.
 */
package unnamed;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.MutableDateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.field.FieldUtils;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Base instant ordered by the millis from getMillis(). Equality also requires equal getChronology() values.
 */
public abstract class AbstractInstant implements ReadableInstant {

    public boolean isBefore(long timeInstant) {
        return getMillis() < timeInstant;
    }

    @Override
    public boolean isBefore(ReadableInstant instant) {
        // DateTimeUtils reads a null instant as the current time, so isBefore(null) asks whether
        // this instant is in the past.
        return isBefore(DateTimeUtils.getInstantMillis(instant));
    }

    @Override
    public boolean isAfter(ReadableInstant instant) {
        // A null instant is again taken as now, as it is in isEqual.
        return getMillis() > DateTimeUtils.getInstantMillis(instant);
    }

    @Override
    public boolean isEqual(ReadableInstant instant) {
        return getMillis() == DateTimeUtils.getInstantMillis(instant);
    }

    @Override
    public int get(DateTimeFieldType type) {
        if (type == null) {
            throw new IllegalArgumentException("The DateTimeFieldType must not be null");
        }
        // The field is taken from this instant's own chronology, so the same millis can give
        // different values under different zones or calendars.
        return type.getField(getChronology()).get(getMillis());
    }

    @Override
    public boolean isSupported(DateTimeFieldType type) {
        // Unlike get, a null type gives false instead of throwing.
        return type != null && type.getField(getChronology()).isSupported();
    }

    @Override
    public int compareTo(ReadableInstant other) {
        if (this == other) {
            return 0;
        }
        // A null other throws NullPointerException here, unlike the isBefore family, which reads
        // null as now.
        long otherMillis = other.getMillis();
        long thisMillis = this.getMillis();
        // Compares values rather than subtracting, so large millis can't overflow. A 0 result here
        // does not imply equals, which also checks getChronology().
        return (thisMillis == otherMillis ? 0 : (thisMillis < otherMillis ? -1 : 1));
    }

    @Override
    public Instant toInstant() {
        return new Instant(getMillis());
    }

    @Override
    public boolean equals(Object instant) {
        if (this == instant) {
            return true;
        }
        if (instant instanceof ReadableInstant == false) {
            return false;
        }
        ReadableInstant other = (ReadableInstant) instant;
        // FieldUtils.equals counts two null chronologies as equal.
        return getMillis() == other.getMillis() &&
                FieldUtils.equals(getChronology(), other.getChronology());
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit millis into an int and adds getChronology()'s hash, matching the fields equals
        // uses.
        return (int) (getMillis() ^ (getMillis() >>> 32)) + getChronology().hashCode();
    }

    public MutableDateTime toMutableDateTime() {
        // Only the millis and the zone are passed on, so the result uses the ISO chronology in
        // that zone even if this instant's chronology is different.
        return new MutableDateTime(getMillis(), getZone());
    }

    public DateTime toDateTime() {
        return new DateTime(getMillis(), getZone());
    }

    public DateTimeZone getZone() {
        return getChronology().getZone();
    }

    @Override
    public String toString() {
        return ISODateTimeFormat.dateTime().print(this);
    }
}
