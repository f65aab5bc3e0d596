/*
 * Month-of-year field over a CalendarChronology whose year length comes from getMaxMonth. It
 * reads, rounds, sets and adds months by splitting an instant into year, month, day and time of
 * day through the chronology and then rebuilding it, clamping the day to the target month's
 * length. The long add path also checks the resulting year against the chronology's range.
 * Differences count whole months, corrected by each instant's offset into its month.
 */
package unnamed;

public abstract class MonthOfYearField extends ImpreciseField {
    public final int monthsPerYear;
    public final int monthValue;
    public final CalendarChronology chronology;

    public MonthOfYearField(CalendarChronology chronology, int monthValue) {
        super(DateTimeFieldType.monthOfYear(), chronology.getAverageMillisPerMonth());
        this.chronology = chronology;
        this.monthsPerYear = chronology.getMaxMonth();
        this.monthValue = monthValue;
    }

    @Override
    public boolean isLeap(long instant) {
        int year = this.chronology.getYear(instant);
        // Only the configured monthValue inside a leap year reports as leap.
        if (this.chronology.isLeapYear(year)) {
            return this.chronology.getMonthOfYear(instant, year) == this.monthValue;
        }
        return false;
    }

    @Override
    public boolean isLenient() {
        return false;
    }

    @Override
    public long remainder(long instant) {
        return instant - roundFloor(instant);
    }

    @Override
    public long roundFloor(long instant) {
        int year = this.chronology.getYear(instant);
        // Rounds down to the first millisecond of the instant's month.
        return this.chronology.getYearMonthMillis(year, this.chronology.getMonthOfYear(instant, year));
    }

    @Override
    public long set(long instant, int monthOfYear) {
        // Values outside 1 to monthsPerYear are rejected before any arithmetic.
        EqualityUtils.verifyValueBounds(this, monthOfYear, 1, this.monthsPerYear);
        int thisYear = this.chronology.getYear(instant);
        int thisDom = this.chronology.getDayOfMonth(instant, thisYear);
        int maxDom = this.chronology.getDaysInYearMonth(thisYear, monthOfYear);
        // A day that is too large gets clamped, so 31 January set to month 2 gives the last day of
        // February at the same time of day.
        if (thisDom > maxDom) {
            thisDom = maxDom;
        }
        return this.chronology.getYearMonthDayMillis(thisYear, monthOfYear, thisDom) + this.chronology.getMillisOfDay(instant);
    }

    @Override
    public long add(long instant, int months) {
        if (months == 0) {
            return instant;
        }
        int year;
        int month;
        long timePart = this.chronology.getMillisOfDay(instant);
        int thisYear = this.chronology.getYear(instant);
        int thisMonth = this.chronology.getMonthOfYear(instant, thisYear);
        int monthsSinceEpoch = (thisMonth - 1) + months;
        // A negative offset is first shifted by one year. With 12 months, March plus -5 gives -3;
        // this branch turns it into -17 + 2 = -15 with the year one later, and the code below
        // yields month 10 of the year before thisYear.
        if (thisMonth > 0 && monthsSinceEpoch < 0) {
            int i;
            if (Math.signum((float) (months + this.monthsPerYear)) == Math.signum((float) months)) {
                year = thisYear - 1;
                i = months + this.monthsPerYear;
            } else {
                year = thisYear + 1;
                i = months - this.monthsPerYear;
            }
            monthsSinceEpoch = i + (thisMonth - 1);
        } else {
            year = thisYear;
        }
        if (monthsSinceEpoch >= 0) {
            year += monthsSinceEpoch / this.monthsPerYear;
            month = (monthsSinceEpoch % this.monthsPerYear) + 1;
        } else {
            year += monthsSinceEpoch / this.monthsPerYear;
            int monthSinceEpochInAbs = Math.abs(monthsSinceEpoch);
            int i2 = monthSinceEpochInAbs % this.monthsPerYear;
            if (i2 != 0) {
                i2 = monthSinceEpochInAbs % this.monthsPerYear;
            } else {
                i2 = this.monthsPerYear;
            }
            month = (this.monthsPerYear - i2) + 1;
            if (month != 1) {
                year--;
            }
        }
        // The day is read from the original month and clamped to the new one, so 31 January plus
        // one month gives the last day of February.
        int thisDom = this.chronology.getDayOfMonth(instant, thisYear, thisMonth);
        int maxDom = this.chronology.getDaysInYearMonth(year, month);
        if (thisDom > maxDom) {
            thisDom = maxDom;
        }
        return this.chronology.getYearMonthDayMillis(year, month, thisDom) + timePart;
    }

    @Override
    public long add(long instant, long months) {
        int imonths = (int) months;
        // Amounts that fit an int take the int path; only larger ones need long arithmetic and the
        // range check.
        if (((long) imonths) == months) {
            return add(instant, imonths);
        }
        long timePart = this.chronology.getMillisOfDay(instant);
        int thisYear = this.chronology.getYear(instant);
        int thisMonth = this.chronology.getMonthOfYear(instant, thisYear);
        long monthsSinceEpoch = ((long) (thisMonth - 1)) + months;
        long year;
        long month;
        if (monthsSinceEpoch >= 0) {
            year = ((long) thisYear) + (monthsSinceEpoch / ((long) this.monthsPerYear));
            month = (monthsSinceEpoch % ((long) this.monthsPerYear)) + 1;
        } else {
            year = ((long) thisYear) + (monthsSinceEpoch / ((long) this.monthsPerYear));
            long monthSinceEpochInAbs = Math.abs(monthsSinceEpoch);
            long i = monthSinceEpochInAbs % ((long) this.monthsPerYear);
            if (i != 0) {
                i = monthSinceEpochInAbs % ((long) this.monthsPerYear);
            } else {
                i = (long) this.monthsPerYear;
            }
            month = (((long) this.monthsPerYear) - i) + 1;
            if (month != 1) {
                year--;
            }
        }
        // A year outside the chronology's range cannot be represented, so IllegalArgumentException
        // is thrown.
        if (year < ((long) this.chronology.getMinYear()) || year > ((long) this.chronology.getMaxYear())) {
            throw new IllegalArgumentException("Magnitude of add amount is too large: " + months);
        }
        int thisDom = this.chronology.getDayOfMonth(instant, thisYear, thisMonth);
        int maxDom = this.chronology.getDaysInYearMonth((int) year, (int) month);
        if (thisDom > maxDom) {
            thisDom = maxDom;
        }
        return this.chronology.getYearMonthDayMillis((int) year, (int) month, thisDom) + timePart;
    }

    @Override
    public int get(long instant) {
        return this.chronology.getMonthOfYear(instant);
    }

    @Override
    public long getDifferenceAsLong(long instant, long instant2) {
        if (instant < instant2) {
            // A later second instant swaps the operands and negates the result.
            return -getDifference(instant2, instant);
        }
        boolean isLeap = false;
        int minuendYear = this.chronology.getYear(instant);
        int minuendMonth = this.chronology.getMonthOfYear(instant, minuendYear);
        int subtrahendYear = this.chronology.getYear(instant2);
        int subtrahendMonth = this.chronology.getMonthOfYear(instant2, subtrahendYear);
        // Starts from the raw month count between the two year-month pairs, which drops by one if
        // the minuend is not a full month past.
        long difference = ((long) (minuendYear - subtrahendYear)) * this.monthsPerYear + minuendMonth - subtrahendMonth;
        int minuendDom = this.chronology.getDayOfMonth(instant, minuendYear, minuendMonth);
        // isLeap is set here when the minuend is not on the last day of its month.
        if (minuendDom != this.chronology.getDaysInYearMonth(minuendYear, minuendMonth)) {
            isLeap = true;
        }
        // On a month's last day the subtrahend's day is pulled down to match: at equal times of
        // day, 28 February minus 31 January compares against 28 January and counts one month
        // instead of zero.
        if (!isLeap && this.chronology.getDayOfMonth(instant2, subtrahendYear, subtrahendMonth) > minuendDom) {
            instant2 = this.chronology.dayOfMonth().set(instant2, minuendDom);
        }
        // Compares each instant's offset into its own month, time of day included.
        if (instant - this.chronology.getYearMonthMillis(minuendYear, minuendMonth) < instant2 - this.chronology.getYearMonthMillis(subtrahendYear, subtrahendMonth)) {
            return difference - 1;
        }
        return difference;
    }

    @Override
    public DurationField getDurationField() {
        return this.chronology.months();
    }

    @Override
    public int getMaximumValue() {
        return this.monthsPerYear;
    }

    @Override
    public int getMinimumValue() {
        return 1;
    }

    @Override
    public DurationField getRangeDurationField() {
        return this.chronology.years();
    }
}
