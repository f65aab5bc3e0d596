// Garmin .img reader (org.free.garminimg): small working replacement; receives map objects in Garmin units.
package org.free.garminimg.utils;

/**
 * Told about each object read, with coordinates in Garmin units, then {@link #finish()}.
 */
public interface MapListener {
    void addPoint(int type, int subType, int lon, int lat, String label);

    void addPoly(int type, boolean polygon, int[] lons, int[] lats, int count, String label);

    void finish();
}
