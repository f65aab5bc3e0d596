// Garmin .img reader (org.free.garminimg): small working replacement; fits an area into a picture of given size.
package org.free.garminimg.utils;

import org.free.garminimg.CoordUtils;

/**
 * The area is grown point by point ({@link #adjustAutoScaleFromWgs84}) after
 * {@link #resetAutoScale()}, then stretched over width x height pixels (north up), with a margin
 * of pixels on each side.
 */
public class MapTransformer {
    public final CoordinateConverter converter;
    public final int margin;
    public int width = 1, height = 1;
    public double minX, maxX, minY, maxY;

    public MapTransformer(CoordinateConverter converter, int margin) {
        this.converter = converter;
        this.margin = margin;
        resetAutoScale();
    }

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void resetAutoScale() {
        minX = minY = Double.MAX_VALUE;
        maxX = maxY = -Double.MAX_VALUE;
    }

    /** Grows the area to hold the point (longitude, latitude in radians). */
    public void adjustAutoScaleFromWgs84(double lonRad, double latRad) {
        double x = converter.toX(lonRad), y = converter.toY(latRad);
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    public float toScreenX(int lon) {
        double x = converter.toX(CoordUtils.toRadians(lon));
        return (float) (margin + (x - minX) / (maxX - minX) * (width - 2 * margin));
    }

    public float toScreenY(int lat) {
        double y = converter.toY(CoordUtils.toRadians(lat));
        return (float) (margin + (maxY - y) / (maxY - minY) * (height - 2 * margin));
    }

    /** The area, in Garmin units. */
    public Rectangle getGarminBoundingBox() {
        int west = CoordUtils.fromRadians(minX);
        int east = CoordUtils.fromRadians(maxX);
        int south = CoordUtils.fromRadians(converter.toLat(minY));
        int north = CoordUtils.fromRadians(converter.toLat(maxY));
        return new Rectangle(west, south, Math.max(1, east - west), Math.max(1, north - south));
    }
}
