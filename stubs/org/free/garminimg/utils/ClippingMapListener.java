// Garmin .img reader (org.free.garminimg): small working replacement; drops objects that fall outside the picture.
package org.free.garminimg.utils;

/**
 * Passes on the points inside the rectangle and the lines and areas whose bounds meet it.
 */
public class ClippingMapListener implements TransformedMapListener {
    public final float minX, maxX, minY, maxY;
    public final TransformedMapListener next;

    public ClippingMapListener(int minX, int maxX, int minY, int maxY, TransformedMapListener next) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.next = next;
    }

    @Override
    public void addPoint(int type, int subType, float x, float y, String label) {
        if (x >= minX && x <= maxX && y >= minY && y <= maxY)
            next.addPoint(type, subType, x, y, label);
    }

    @Override
    public void addPoly(int type, boolean polygon, float[] xs, float[] ys, int count, String label) {
        float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            x0 = Math.min(x0, xs[i]);
            x1 = Math.max(x1, xs[i]);
            y0 = Math.min(y0, ys[i]);
            y1 = Math.max(y1, ys[i]);
        }
        if (x1 >= minX && x0 <= maxX && y1 >= minY && y0 <= maxY)
            next.addPoly(type, polygon, xs, ys, count, label);
    }

    @Override
    public void finish() {
        next.finish();
    }
}
