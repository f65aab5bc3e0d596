package unnamed;

import org.obrenix.proj4j.CoordinateReferenceSystem;

/**
 * Georeference of a PDF page or TIFF image: the pixel-to-CRS affine transform (or the
 * registration points it is solved from), the CRS, the four image corners with their
 * latitude/longitude, and an optional bounding box of the map area.
 */
public class GeoPdfInfo {
    /** Rows x and y of the affine transform: x' = t[0][0]·x + t[0][1]·y + t[0][2]. */
    public double[][] transform;
    /** Inverse of transform, filled by prepare. */
    public double[][] inverse;
    /** Registration points: [0] x values and [1] y values. */
    public double[][] pixelPoints, mapPoints;
    /** GPTS and LPTS of a GEO measure dictionary. */
    public double[] gpts, lpts;
    public CoordinateReferenceSystem crs;
    /** Area of the neatline, to keep the largest of several georeferenced areas. */
    public float area;
    /** Set with bounds: min lat, max lat, then longitudes of the map area. */
    public boolean hasBounds;
    public double[] bounds;
    /** Pixel (0,0), (0,height), (width,0) and (width,height). */
    public TrackPoint corner0 = new TrackPoint(), corner1 = new TrackPoint(), corner2 = new TrackPoint(), corner3 = new TrackPoint();

    /** Computes the inverse of the affine transform just set. */
    public void prepare() {
        double a = transform[0][0], b = transform[0][1], c = transform[1][0], d = transform[1][1];
        double det = a * d - b * c;
        inverse = new double[][]{
                {d / det, -b / det, (b * transform[1][2] - d * transform[0][2]) / det},
                {-c / det, a / det, (c * transform[0][2] - a * transform[1][2]) / det}};
    }
}
