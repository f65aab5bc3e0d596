/*
 * Abstract serializable speed and integer course; the constructor takes course first, and toString
 * labels them knots and degrees.
 */
package unnamed;

import java.io.Serializable;

public abstract class SpeedAndCourse implements Serializable {
    public double speed;
    public int course;

    public SpeedAndCourse(int crs, double sp) {
        this.speed = sp;
        this.course = crs;
    }

    @Override
    public String toString() {
        return speed + " knts, " + course + " deg.";
    }
}
