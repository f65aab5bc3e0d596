// Garmin .img reader (org.free.garminimg): small working replacement; reading options of a map set.
package org.free.garminimg;

/**
 * Holds the factor applied to elevation labels (contour lines are labelled in feet in most maps;
 * 0.3048 shows them in metres, 1 leaves them).
 */
public class ImgContext {
    public final double elevationScale;

    public ImgContext(double elevationScale) {
        this.elevationScale = elevationScale;
    }
}
