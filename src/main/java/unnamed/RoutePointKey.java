/*
 * Passes a speed and course straight to SpeedAndCourse, adding nothing.
 */
package unnamed;

public class RoutePointKey extends SpeedAndCourse {
    public RoutePointKey(int speedKmh, double courseDeg) {
        super(speedKmh, courseDeg);
    }
}
