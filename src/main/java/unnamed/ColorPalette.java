package unnamed;

import android.graphics.Color;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Base of the elevation file readers (HGT and DEM): the open data file, the colour ramp used to
 * tint heights, and helpers shared by the tile renderers.
 */
public abstract class ColorPalette implements ElevationSource {
    /**
     * Colour ramp from low to high ground, indexed by height scaled to its length.
     */
    public static int[] palette;

    /**
     * The data file of the tile last looked up, or null.
     */
    public RandomAccessFile currentFile;

    /**
     * Builds the 256-entry ramp: green lowlands, yellow, brown, then grey and white peaks.
     */
    public static synchronized void initPalette() {
        int[] stops = {0xFF1E7A32, 0xFF8DC25A, 0xFFF2E07A, 0xFFC08A3E, 0xFF8A5A32, 0xFFB0B0B0, 0xFFFFFFFF};
        int[] ramp = new int[256];
        int segments = stops.length - 1;
        for (int i = 0; i < ramp.length; i++) {
            float pos = i * segments / (float) (ramp.length - 1);
            int s = Math.min((int) pos, segments - 1);
            float f = pos - s;
            int a = stops[s], b = stops[s + 1];
            ramp[i] = Color.rgb(
                    Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * f),
                    Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * f),
                    Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f));
        }
        palette = ramp;
    }

    /**
     * Bilinear blend of the four corners of a cell: fx is the fraction east of the west column,
     * fy the weight of the top row.
     */
    public static float interpolate(float bottomLeft, float topLeft, float bottomRight, float topRight, float fx, float fy) {
        float top = (1 - fx) * topLeft + fx * topRight;
        float bottom = (1 - fx) * bottomLeft + fx * bottomRight;
        return fy * top + (1 - fy) * bottom;
    }

    /**
     * Height change per metre east (index 0) and north (index 1) inside the cell, from its corners
     * and its width and height in metres.
     */
    public static double[] gradient(float bottomLeft, float topLeft, float bottomRight, float topRight, float fx, float fy, float cellWidth, float cellHeight) {
        double east = 0, north = 0;
        if (cellWidth > 0 && cellHeight > 0) {
            east = ((bottomRight - bottomLeft) * (1 - fy) + (topRight - topLeft) * fy) / cellWidth;
            north = ((topLeft - bottomLeft) * (1 - fx) + (topRight - bottomRight) * fx) / cellHeight;
        }
        return new double[]{east, north};
    }

    /**
     * Slope of the ground inside the cell, in degrees.
     */
    public static double slopeValue(float bottomLeft, float topLeft, float bottomRight, float topRight, float fx, float fy, float cellWidth, float cellHeight) {
        double[] g = gradient(bottomLeft, topLeft, bottomRight, topRight, fx, fy, cellWidth, cellHeight);
        return Math.toDegrees(Math.atan(Math.hypot(g[0], g[1])));
    }

    /**
     * Grey level 0..255 of the ground lit from the north-west at 45 degrees above the horizon.
     */
    public static int grayShade(float bottomLeft, float topLeft, float bottomRight, float topRight, float fx, float fy, float cellWidth, float cellHeight) {
        double[] g = gradient(bottomLeft, topLeft, bottomRight, topRight, fx, fy, cellWidth, cellHeight);
        // surface normal (-east, -north, 1) against the light (-0.5, 0.5, 0.7071)
        double shade = (0.5 * g[0] - 0.5 * g[1] + SUN_HEIGHT) / Math.sqrt(g[0] * g[0] + g[1] * g[1] + 1);
        return (int) Math.round(255 * Math.max(0, Math.min(1, shade)));
    }

    public static final double SUN_HEIGHT = Math.sqrt(0.5);

    /**
     * Relief shading to lay over a map: flat ground stays clear, slopes facing away from the light
     * darken and slopes facing it lighten.
     */
    public static int reliefColor(float bottomLeft, float topLeft, float bottomRight, float topRight, float fx, float fy, float cellWidth, float cellHeight) {
        int level = grayShade(bottomLeft, topLeft, bottomRight, topRight, fx, fy, cellWidth, cellHeight);
        int flat = (int) Math.round(255 * SUN_HEIGHT);
        if (level < flat) {
            return Color.argb(Math.min(255, (flat - level) * 255 / flat), 0, 0, 0);
        }
        return Color.argb(Math.min(255, (level - flat) * 255 / (255 - flat)), 255, 255, 255);
    }

    /**
     * Slope classes at the given alpha: clear below 27 degrees, then yellow, orange, red, purple
     * and, from 45 degrees, black.
     */
    public static int slopeColor(int alpha, double slope) {
        int rgb;
        if (slope < 27) {
            return 0;
        } else if (slope < 30) {
            rgb = 0xFFFF00;
        } else if (slope < 35) {
            rgb = 0xFF9900;
        } else if (slope < 40) {
            rgb = 0xFF0000;
        } else if (slope < 45) {
            rgb = 0x990099;
        } else {
            rgb = 0x000000;
        }
        return (alpha << 24) | rgb;
    }

    /**
     * Slope as a continuous hue at the given alpha: green on flat ground to red from 45 degrees.
     */
    public static int slopeColorAlternative(int alpha, double slope) {
        float hue = (float) (120 * (1 - Math.min(Math.max(slope, 0), 45) / 45));
        return Color.HSVToColor(alpha, new float[]{hue, 1f, 1f});
    }

    public static void closeQuietly(RandomAccessFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Sampling step in pixels, lowered to a power of two so it divides the tile size; at least 1.
     */
    public static int roundStep(int step) {
        return step <= 1 ? 1 : Integer.highestOneBit(step);
    }

    /**
     * Files are opened on demand by the lookups, and readers that index their folder do it when
     * they are built, so nothing more is needed before the first lookup.
     */
    public void load() {
    }

    public synchronized void release() {
        closeQuietly(currentFile);
        currentFile = null;
    }

    /**
     * Elevation of each point, or null when none of them has data.
     */
    public float[] getElevations(double[] latitudes, double[] longitudes) {
        float[] result = new float[latitudes.length];
        boolean any = false;
        for (int i = 0; i < result.length; i++) {
            result[i] = getElevation(latitudes[i], longitudes[i]);
            any |= result[i] > -9999f;
        }
        return any ? result : null;
    }
}
