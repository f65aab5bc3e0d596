// Plain stand-in for the Mapbox Maps SDK v10 (not served): Image, raw RGBA pixels.
package com.mapbox.maps;

public class Image {
    private final int width;
    private final int height;
    private final byte[] data;

    public Image(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }
}
