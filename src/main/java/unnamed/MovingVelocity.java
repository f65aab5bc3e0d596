/*
 * Holds a speed and bearing as public ints; describe() passes speed through ScaleKt.scale and
 * labels it mph, while toString() prints the raw speed labelled kts.
 */
package unnamed;

import java.io.Serializable;

public class MovingVelocity extends VectorBase implements Serializable {

    public int speed;
    public int bearing;

    @Override
    public String describe() {
        return "Moving " + ScaleKt.scale(speed) + " mph @ " + bearing + " deg";
    }

    public int getBearing() {
        return bearing;
    }

    public void setBearing(int bearing) {
        this.bearing = bearing;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public String toString () {
        return "Moving " + speed + " kts @ " + bearing + " deg";
    }

}
