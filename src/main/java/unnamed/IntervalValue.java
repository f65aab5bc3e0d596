/*
 * Adds nothing to SpeedAndCourse; both constructor values pass straight through.
 */
package unnamed;

public class IntervalValue extends SpeedAndCourse {
    public IntervalValue(int v, double b) {
        super(v, b);
    }
}
