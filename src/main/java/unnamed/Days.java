/*
 * Joda-Time single-field period counting whole days. of returns shared constants for 0 to 3 and
 * both int limits and allocates otherwise, between counts the days separating two instants, and
 * toString writes the ISO form.
 */
package unnamed;

import org.joda.time.DurationFieldType;
import org.joda.time.PeriodType;
import org.joda.time.ReadableInstant;
import org.joda.time.base.BaseSingleFieldPeriod;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;

/**
 * Immutable period holding a single amount.
 */
public final class Days extends BaseSingleFieldPeriod {

    public static final Days ZERO = new Days(0);
    public static final Days ONE = new Days(1);
    public static final Days TWO = new Days(2);
    public static final Days THREE = new Days(3);
    public static final Days MAX = new Days(Integer.MAX_VALUE);
    public static final Days MIN = new Days(Integer.MIN_VALUE);

    /**
     * Parses ISO period text into a period whose type holds only a days field.
     */
    public static final PeriodFormatter FORMATTER = ISOPeriodFormat.standard().withParseType(PeriodType.days());

    public Days(int i) {
        super(i);
    }

    /**
     * Joda's single-field between does the counting for the days field, and the result then goes
     * through of so that common amounts reuse a constant.
     */
    public static Days between(ReadableInstant from, ReadableInstant to) {
        int amount = BaseSingleFieldPeriod.between(from, to, DurationFieldType.days());
        return of(amount);
    }

    @Override
    public PeriodType getPeriodType() {
        return PeriodType.days();
    }

    @Override
    public DurationFieldType getFieldType() {
        return DurationFieldType.days();
    }

    public int getDays() {
        return getValue();
    }

    /**
     * Example: of(2) returns TWO and of(7) builds a new instance; because the constructor is
     * public, equal amounts are not always the same object.
     */
    public static Days of(int days) {
        switch (days) {
            case Integer.MIN_VALUE:
                return MIN;
            case Integer.MAX_VALUE:
                return MAX;
            case 0:
                return ZERO;
            case 1:
                return ONE;
            case 2:
                return TWO;
            case 3:
                return THREE;
            default:
                return new Days(days);
        }
    }

    @Override
    public String toString() {
        // An amount of 5 prints as "P5D" and an amount of -2 as "P-2D".
        return "P" + getValue() + "D";
    }
}
