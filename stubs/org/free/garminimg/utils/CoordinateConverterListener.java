// Garmin .img reader (org.free.garminimg): small working replacement; turns Garmin units into pixels.
package org.free.garminimg.utils;

/**
 * Converts each object's coordinates with the transformer and passes it on.
 */
public class CoordinateConverterListener implements MapListener {
    public final MapTransformer transformer;
    public final TransformedMapListener next;

    public CoordinateConverterListener(MapTransformer transformer, TransformedMapListener next) {
        this.transformer = transformer;
        this.next = next;
    }

    @Override
    public void addPoint(int type, int subType, int lon, int lat, String label) {
        next.addPoint(type, subType, transformer.toScreenX(lon), transformer.toScreenY(lat), label);
    }

    @Override
    public void addPoly(int type, boolean polygon, int[] lons, int[] lats, int count, String label) {
        float[] xs = new float[count], ys = new float[count];
        for (int i = 0; i < count; i++) {
            xs[i] = transformer.toScreenX(lons[i]);
            ys[i] = transformer.toScreenY(lats[i]);
        }
        next.addPoly(type, polygon, xs, ys, count, label);
    }

    @Override
    public void finish() {
        next.finish();
    }
}
