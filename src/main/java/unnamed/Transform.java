package unnamed;

/**
 * Turns a speed in m/s into what the user reads. ScaleConverter multiplies it by a unit factor
 * (km/h, mph, knots); PaceFormatter turns it into minutes per km or mile. Each implementation
 * overrides one method of each pair (setValue/setFactor, getValue/getFactor, scale/paceFor,
 * format/formatPace); the other one of the pair falls back to it.
 */
public interface Transform {

    default void setValue(double value) {
        setFactor(value);
    }

    default void setFactor(double factor) {
        setValue(factor);
    }

    default double getValue() {
        return getFactor();
    }

    default double getFactor() {
        return getValue();
    }

    default double scale(double value) {
        return paceFor(value);
    }

    default double paceFor(double speed) {
        return scale(speed);
    }

    default String format(double value) {
        return formatPace(value);
    }

    default String formatPace(double speed) {
        return format(speed);
    }

    default void formatCoordinate(InfoPanel.DashboardValue d, double value) {
        d.value = format(value);
    }

    /** Only the scale converter fills info boxes; a pace formatter leaves the box unchanged. */
    default void appendScaledLabel(InfoPanel.DashboardValue box, double value) {
    }
}
