// Garmin .img reader (org.free.garminimg): small working replacement; plain latitude/longitude grid.
package org.free.garminimg.utils;

public class NullConverter implements CoordinateConverter {
    @Override
    public double toX(double lonRad) {
        return lonRad;
    }

    @Override
    public double toY(double latRad) {
        return latRad;
    }

    @Override
    public double toLat(double y) {
        return y;
    }
}
