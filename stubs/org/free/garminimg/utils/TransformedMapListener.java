// Garmin .img reader (org.free.garminimg): small working replacement; receives map objects in screen pixels.
package org.free.garminimg.utils;

/**
 * Told about each object with coordinates in pixels, then {@link #finish()}.
 */
public interface TransformedMapListener {
    void addPoint(int type, int subType, float x, float y, String label);

    void addPoly(int type, boolean polygon, float[] xs, float[] ys, int count, String label);

    void finish();
}
