// Garmin .img reader (org.free.garminimg): small working replacement; a map projection (radians to plane and back).
package org.free.garminimg.utils;

public interface CoordinateConverter {
    double toX(double lonRad);

    double toY(double latRad);

    double toLat(double y);
}
