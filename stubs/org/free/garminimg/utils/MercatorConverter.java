// Garmin .img reader (org.free.garminimg): small working replacement; spherical Mercator, as web maps use.
package org.free.garminimg.utils;

public class MercatorConverter implements CoordinateConverter {
    @Override
    public double toX(double lonRad) {
        return lonRad;
    }

    @Override
    public double toY(double latRad) {
        return Math.log(Math.tan(Math.PI / 4 + latRad / 2));
    }

    @Override
    public double toLat(double y) {
        return 2 * Math.atan(Math.exp(y)) - Math.PI / 2;
    }
}
