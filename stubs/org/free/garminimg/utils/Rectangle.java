// Garmin .img reader (org.free.garminimg): small working replacement; an area in Garmin units.
package org.free.garminimg.utils;

/**
 * x, y: west and south edges; width, height: extent.
 */
public class Rectangle {
    public int x, y, width, height;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
