/*
 * Tile whose centre and projection are worked out from the lowerBounds and upperBounds arrays and
 * the source and target coordinate arrays. setBounds must supply these before rebuildProjection or
 * an unpadded getCenter runs. The projection is built lazily and kept until a reset is asked for.
 */
package unnamed;

public class ProjectedRectangle extends TileInfo {

    public double[] lowerBounds;
    public double[] upperBounds;
    public double[] sourceCoords;
    public double[] targetCoords;

    public ProjectedRectangle(MapSource source, int tileX, int tileY, int zoomLevel, int width, int height) {
        super(source, tileX, tileY, zoomLevel, width, height);
    }

    @Override
    public double[] getCenter() {
        double[] point = new double[2];
        // With padding, the centre is the mean of the inherited bounds, taken pairwise as indices
        // 0/1 and 2/3.
        if (hasPadding()) {
            point[0] = (bounds[0] + bounds[1]) / 2;
            point[1] = (bounds[2] + bounds[3]) / 2;
        } else {
            if (projection == null) {
                getProjection();
            }
            // Index 1 of each bounds array gives the first coordinate and index 0 the second, so
            // the arrays are ordered second-axis first.
            point[0] = (lowerBounds[1] + upperBounds[1]) / 2;
            point[1] = (lowerBounds[0] + upperBounds[0]) / 2;

            getProjection();
            projection.getProjection().project(point[0], point[1], point);
            try {
                // Errors from reproject are ignored and the point is returned as it stands.
                projection.getProjection().reproject(point[0], point[1], point);
            } catch (Exception e) {
            }
        }
        return point;
    }

    @Override
    public void rebuildProjection(boolean reset) {
        // An existing projection is kept unless reset is true.
        if (!reset && projection != null) {
            return;
        }
        // The first "Proj4j," in the source projection string is removed before it is handed to
        // Proj4Projection.
        projection = new Proj4Projection(tileWidth, tileHeight, lowerBounds, sourceCoords, targetCoords, source.getProjection().replaceFirst("Proj4j,", ""));
        updateCenterDistance();
    }

    public void setBounds(double[] lowerBounds, double[] upperBounds, double[] sourceCoords, double[] targetCoords) {
        this.lowerBounds = lowerBounds;
        this.sourceCoords = sourceCoords;
        this.targetCoords = targetCoords;
        this.upperBounds = upperBounds;

    }
}
