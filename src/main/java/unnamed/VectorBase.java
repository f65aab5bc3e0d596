package unnamed;

import java.io.Serializable;

/**
 * A data extension of an APRS position (course and speed: MovingVelocity).
 */
public abstract class VectorBase implements Serializable {
    public abstract String describe();
}
