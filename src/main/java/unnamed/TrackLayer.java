/*
 * Holds the data needed to draw a track, plus two static helpers. projectionFor maps a tile width
 * to a cached projection, and zoomFor uses it at each zoom from 0 to 20 to match a target pixel
 * distance between two points.
 */
package unnamed;

import java.util.ArrayList;

// Data used to show the track

public class TrackLayer {
    public Datum overlay;

    public float scale;
    public float rotation;

    public int mode;

    public final TrackPoint[] pins = new TrackPoint[4];

    public final ArrayList<TrackPoint> markers = new ArrayList<>();

    public final ArrayList<TrackPoint> paths = new ArrayList<>();

    public ArrayList<TrackPoint> points = new ArrayList<>();
    public String title, description;
    public String path;
    public int index;

    public static MapGeometry projectionFor(int tileWidth, int z) {
        MapGeometry proj;
        // Widths up to 256 use 256, widths of 512 and 768 match exactly, and any other width, such
        // as 300 or 600, uses 1024.
        if (tileWidth <= 256) {
            proj = CachedProjection.get(z, 256);
        } else if (tileWidth == 512) {
            proj = CachedProjection.get(z,
                    512);
        } else if (tileWidth == 768) {
            proj = CachedProjection.get(z,
                    768);
        } else {
            proj = CachedProjection.get(z,
                    1024);

        }
        return proj;

    }

    // Zoom level whose pixel distance between the two points best matches mpp
    public static int zoomFor(int tileSize, double mpp, double latA,
            double lonA, double latB, double lonB) {
        int[] pA = new int[]{0, 0};
        int[] pB = new int[]{0, 0};

        // Distances are compared squared, so no square root is taken. The zoom whose squared pixel
        // distance is closest to mpp squared wins, and a tie keeps the lower zoom because only a
        // strictly smaller difference replaces the best.
        double mppSquared = mpp * mpp;
        double bestDelta = Double.MAX_VALUE;
        int bestZoom = 0;

        for (int z = 0; z < 21; z++) {
            MapGeometry proj = projectionFor(tileSize, z);
            proj.latLonToPixel(latA, lonA, pA);
            proj.latLonToPixel(latB, lonB, pB);
            double mppThis = Math.abs(mppSquared
                    - ((double) (pB[1] - pA[1]) * (pB[1] - pA[1]) + (double) (pB[0] - pA[0])
                    * (pB[0] - pA[0])));
            if (mppThis < bestDelta) {
                bestDelta = mppThis;
                bestZoom = z;
            }
        }
        return bestZoom;
    }

}
