/*
 * Track built from coordinate arrays, whose projection is reset to a Mercator projection at 0, 0
 * before initialize runs.
 */
package unnamed;

public class ProjectedPoints extends BaseTrack {

	public ProjectedPoints(double minLat, double minLong, double[] x, double[] y, double[] z) {
		resetOrigin();
		initialize(minLat, minLong, x, y, z);
	}

	public final void resetOrigin() {
		projection = new MercatorProjection(0.0, 0.0);
	}
}
