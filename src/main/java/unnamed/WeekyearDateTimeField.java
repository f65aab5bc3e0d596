/*
 * Week-of-weekyear field whose value and per-year week count come from the chronology, with values
 * from 1 to 53. Rounding and remainders are computed by the superclass on instants moved three
 * days later, and rounded results are moved back.
 */
package unnamed;

public final class WeekyearDateTimeField extends DurationDateTimeField {
  public final BaseChronology chronology;

  public WeekyearDateTimeField(BaseChronology chronology, DurationField weeks) {
    super(DateTimeFieldType.weekOfWeekyear(), weeks);
    this.chronology = chronology;
  }

  @Override
  public int get(long instant) {
    return chronology.getWeekOfWeekyear(instant);
  }

  // Instants are shifted by three days (259200000 ms) before rounding.
  @Override
  public long remainder(long instant) {
    return super.remainder(instant + 259200000L);
  }

  @Override
  public long roundFloor(long instant) {
    // Subtracting the shift again returns the floor in the caller's time frame; roundCeiling does
    // the same.
    return super.roundFloor(instant + 259200000L) - 259200000L;
  }

  @Override
  public long roundCeiling(long instant) {
    return super.roundCeiling(instant + 259200000L) - 259200000L;
  }

    @Override
    public int getMaximumValueForSet(long instant, int weekyear) {
        // Values up to 52 are accepted for any instant; larger values are checked against the week
        // count of the instant's weekyear.
        if (weekyear > 52) {
            return getMaximumValue(instant);
        }
        return 52;
    }

  @Override
  public int getMaximumValue() {
    return 53;
  }

  @Override
  public DurationField getRangeDurationField() {
    return chronology.weekyears();
  }

    @Override
    public int getMinimumValue() {
        return 1;
    }

  @Override
  public int getMaximumValue(long instant) {
    int thisYear = chronology.getWeekyear(instant);
    return chronology.getWeeksInYear(thisYear);
  }
}
