// SearchPreference (com.bytehamster): small working replacement; where and in what colour a search screen is revealed.
package com.bytehamster.lib.preferencesearch.ui;

/**
 * Centre, size and colour of a circular reveal.
 */
public class RevealAnimationSetting {
    public final int centerX;
    public final int centerY;
    public final int width;
    public final int height;
    public final int colorAccent;

    public RevealAnimationSetting(int centerX, int centerY, int width, int height, int colorAccent) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
        this.colorAccent = colorAccent;
    }

    /** Centre x. */
    public int a() {
        return centerX;
    }

    /** Centre y. */
    public int c() {
        return centerY;
    }

    /** Accent colour. */
    public int d() {
        return colorAccent;
    }

    /** Height. */
    public int e() {
        return height;
    }

    /** Width. */
    public int f() {
        return width;
    }
}
