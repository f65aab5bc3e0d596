package unnamed;

/**
 * Immutable period holding a single amount.
 */
public final class Days extends SingleFieldPeriod {

    /**
     * Shared instances that of() returns, so common amounts need no new object.
     */
    public static final Days ZERO = new Days(0);
    public static final Days ONE = new Days(1);
    public static final Days TWO = new Days(2);
    public static final Days THREE = new Days(3);
    public static final Days MAX = new Days(Integer.MAX_VALUE);
    public static final Days MIN = new Days(Integer.MIN_VALUE);

    public static final DateFormatter FORMATTER = FormatterBuilder.getInstance().withPeriodType(PeriodType.days());

    public Days(int i) {
        super(i);
    }

    public static Days between(ReadableInstantEnd from, ReadableInstantEnd to) {
        // The amount is counted in the ISO chronology and then mapped through of().
        int amount = SingleFieldPeriod.calculate(from, to, Chronology2.iso());
        return of(amount);
    }

    @Override
    public PeriodType getPeriodType() {
        return PeriodType.days();
    }

    @Override
    public Chronology2 getChronology() {
        return Chronology2.iso();
    }

    public int getDays() {
        return getValue();
    }

    /**
     * The listed amounts map to the shared constants, for example of(2) == TWO. Any other amount,
     * such as of(4), is a new object.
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
        return "P" + getValue() + "Y";
    }
}
