/*
 * Supplies a Chronology in which every field and unit accessor reports itself unsupported, while
 * the two getDateTimeMillis overloads and set(ReadablePartial, long) build instants only through
 * those accessors. Each date-time field is created with a unit accessor of this same object as its
 * duration field, so a subclass that overrides a unit such as hours() changes the duration
 * reported by every field built on it. The construction methods work only for the fields a
 * subclass actually overrides, because set on an unsupported field throws
 * UnsupportedOperationException.
 */
package unnamed;

import java.io.Serializable;

import org.joda.time.Chronology;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DurationField;
import org.joda.time.DurationFieldType;
import org.joda.time.ReadablePartial;
import org.joda.time.field.UnsupportedDateTimeField;
import org.joda.time.field.UnsupportedDurationField;

public abstract class ChronologyBase
  extends Chronology
  implements Serializable
{
  /**
   * Paired with millis() rather than a fixed unit; millisOfSecond() uses the same unit, so
   * overriding millis() changes what both report as their duration.
   */
  @Override
public DateTimeField millisOfDay() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.millisOfDay(), millis());
}
  
  @Override
public DateTimeField millisOfSecond() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.millisOfSecond(), millis());
}
  
  /**
   * minuteOfDay() and minuteOfHour() both take their duration from minutes().
   */
  @Override
public DateTimeField minuteOfDay() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.minuteOfDay(), minutes());
}
  
  @Override
public DateTimeField minuteOfHour() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.minuteOfHour(), minutes());
}
  
  @Override
public DurationField minutes() {
    return UnsupportedDurationField.getInstance(DurationFieldType.minutes());
}
  
  @Override
public DateTimeField monthOfYear() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.monthOfYear(), months());
}
  
  @Override
public DurationField months() {
    return UnsupportedDurationField.getInstance(DurationFieldType.months());
}
  
  /**
   * secondOfDay() and secondOfMinute() both take their duration from seconds().
   */
  @Override
public DateTimeField secondOfDay() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.secondOfDay(), seconds());
}
  
  @Override
public DateTimeField secondOfMinute() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.secondOfMinute(), seconds());
}
  
  @Override
public DurationField seconds() {
    return UnsupportedDurationField.getInstance(DurationFieldType.seconds());
}
  
  /**
   * Applies each field of the partial in index order, passing the instant returned by one set into
   * the next, so a partial of year then monthOfYear sets the year before the month. An empty
   * partial returns the instant unchanged, and the first field type this chronology leaves
   * unsupported throws as soon as its set is reached.
   */
  @Override
public long set(ReadablePartial partial, long instant) {
    int i = 0;
    int count = partial.size();
    while (i < count) {
      DateTimeFieldType fieldType = partial.getFieldType(i);
      instant = fieldType.getField(this).set(instant, partial.getValue(i));
      i++;
    }
    return instant;
  }
  
  @Override
public DateTimeField weekOfWeekyear() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.weekOfWeekyear(), weeks());
}
  
  @Override
public DurationField weeks() {
    return UnsupportedDurationField.getInstance(DurationFieldType.weeks());
}
  
  @Override
public DateTimeField weekyear() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.weekyear(), weekyears());
}
  
  /**
   * Shares the weekyears() unit with weekyear(), so both change together when a subclass overrides
   * that unit.
   */
  @Override
public DateTimeField weekyearOfCentury() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.weekyearOfCentury(), weekyears());
}
  
  @Override
public DurationField weekyears() {
    return UnsupportedDurationField.getInstance(DurationFieldType.weekyears());
}
  
  /**
   * year(), yearOfCentury() and yearOfEra() all take their duration from years().
   */
  @Override
public DateTimeField year() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.year(), years());
}
  
  @Override
public DateTimeField yearOfCentury() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.yearOfCentury(), years());
}
  
  @Override
public DateTimeField yearOfEra() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.yearOfEra(), years());
}
  
  @Override
public DurationField years() {
    return UnsupportedDurationField.getInstance(DurationFieldType.years());
}
  
  @Override
public DurationField centuries() {
    return UnsupportedDurationField.getInstance(DurationFieldType.centuries());
}
  
  @Override
public DateTimeField centuryOfEra() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.centuryOfEra(), centuries());
}
  
  /**
   * Both clockhour fields, hourOfDay() and hourOfHalfday() all use hours() as their unit.
   */
  @Override
public DateTimeField clockhourOfDay() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.clockhourOfDay(), hours());
}
  
  @Override
public DateTimeField clockhourOfHalfday() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.clockhourOfHalfday(), hours());
}
  
  /**
   * dayOfMonth(), dayOfWeek() and dayOfYear() all use days() as their unit.
   */
  @Override
public DateTimeField dayOfMonth() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.dayOfMonth(), days());
}
  
  @Override
public DateTimeField dayOfWeek() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.dayOfWeek(), days());
}
  
  @Override
public DateTimeField dayOfYear() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.dayOfYear(), days());
}
  
  @Override
public DurationField days() {
    return UnsupportedDurationField.getInstance(DurationFieldType.days());
}
  
  @Override
public DateTimeField era() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.era(), eras());
}
  
  @Override
public DurationField eras() {
    return UnsupportedDurationField.getInstance(DurationFieldType.eras());
}
  
  /**
   * Starts at instant 0 and sets year, month, day, then millis of day, coarsest first, so each
   * field is checked against the values already placed; for example day 29 is validated only after
   * the year and February have been set. With the accessors here left as they are, the first set
   * on year() throws, so a subclass must override year(), monthOfYear(), dayOfMonth() and
   * millisOfDay() for this to return.
   */
  @Override
public long getDateTimeMillis(int year, int monthOfYear, int dayOfMonth, int millisOfDay) {
    long m = 0L;
    m = year().set(m, year);
    m = monthOfYear().set(m, monthOfYear);
    m = dayOfMonth().set(m, dayOfMonth);
    return millisOfDay().set(m, millisOfDay);
  }
  
  /**
   * Same coarse-to-fine order as the four-argument overload, but the time of day comes from
   * hourOfDay, minuteOfHour, secondOfMinute and millisOfSecond instead of millisOfDay, so those
   * four fields must also be supported.
   */
  @Override
public long getDateTimeMillis(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour, int secondOfMinute, int millisOfSecond) {
    long l = 0L;
    l = year().set(l, year);
    l = monthOfYear().set(l, monthOfYear);
    l = dayOfMonth().set(l, dayOfMonth);
    l = hourOfDay().set(l, hourOfDay);
    l = minuteOfHour().set(l, minuteOfHour);
    l = secondOfMinute().set(l, secondOfMinute);
    return millisOfSecond().set(l, millisOfSecond);
}
  
  @Override
public DateTimeField halfdayOfDay() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.halfdayOfDay(), halfdays());
}
  
  @Override
public DurationField halfdays() {
    return UnsupportedDurationField.getInstance(DurationFieldType.halfdays());
}
  
  @Override
public DateTimeField hourOfDay() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.hourOfDay(), hours());
}
  
  @Override
public DateTimeField hourOfHalfday() {
    return UnsupportedDateTimeField.getInstance(DateTimeFieldType.hourOfHalfday(), hours());
}
  
  @Override
public DurationField hours() {
    return UnsupportedDurationField.getInstance(DurationFieldType.hours());
}
  
  /**
   * Unit behind millisOfDay() and millisOfSecond(); overriding it is enough to give both fields a
   * real duration.
   */
  @Override
public DurationField millis() {
    return UnsupportedDurationField.getInstance(DurationFieldType.millis());
}
}
