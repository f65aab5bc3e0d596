/*
 * Adapts a GridProjection to the map geometry and elevation source interfaces, converting between
 * lat/lon, pixels and meters by delegating each step to the wrapped projection. Instances come
 * from get, which keeps one per grid size and reference system in a static cache with no eviction.
 */
package unnamed;

import android.util.SparseArray;

public class CachedProjection implements MapGeometry, GridElevationSource {
	/**
	 * A single shared static array passed as bounds to every projection built by get.
	 */
	public static final double[] tempCoords = new double[2];
	public static final SparseArray projectionCache = new SparseArray();

	public final GridProjection projection;

	public CachedProjection(int referenceSystem, double[] bounds, int gridSize) {
		projection = new GridProjection(referenceSystem, gridSize, bounds);
	}

	// Instances are cached per gridSize and then per referenceSystem
	public static MapGeometry get(int referenceSystem, int gridSize) {
		SparseArray cache = projectionCache;
		MapGeometry[] projections = (MapGeometry[]) cache.get(gridSize);
		if (projections == null) {
			// Each grid size gets 22 slots indexed by reference system, so referenceSystem must be
			// 0 to 21 or the lookup throws ArrayIndexOutOfBoundsException.
			projections = new MapGeometry[22];
			cache.put(gridSize, projections);
		}

		if (projections[referenceSystem] == null) {
			projections[referenceSystem] = new CachedProjection(referenceSystem, CachedProjection.tempCoords, gridSize);
		}

		return projections[referenceSystem];
	}

	public int getNoDataValue() {
		return projection.getNoDataValue();
	}

	public MapProjection getProjection() {
		return projection;
	}

	public boolean isReady() {
		return true;
	}

	public boolean isSwapped() {
		return true;
	}

	public int[] latLonToPixel(double latitude, double longitude, int[] result) {
		// Pixel arrays are x-first: index 0 holds x from longitude and index 1 holds y from
		// latitude.
		result[1] = projection.latitudeToPixelY(latitude);
		result[0] = projection.longitudeToPixelX(longitude);
		return result;
	}

	public double[] latLonToMeters(double latitude, double longitude, double[] result) {
		return projection.latLonToMeters(latitude, longitude, result);
	}

	public double[] toProjected(double latitude, double longitude, double[] result) {
		return projection.toProjected(latitude, longitude, result);
	}

	public int[] latLonToTile(double latitude, double longitude, int[] result) {
		double[] ll = new double[2];
		toProjected(latitude, longitude, ll);
		return latLonToPixel(ll[0], ll[1], result);
	}

	public double[] pixelToLatLon(int x, int y, double[] result) {
		result[0] = projection.pixelYToLatitude(y);
		result[1] = projection.pixelXToLongitude(x);
		return result;
	}

	public double[] pixelToMeters(int x, int y, double[] result) {
		this.pixelToLatLon(x, y, result);
		// Reusing result works because result[0] and result[1] are read as arguments before
		// latLonToMeters writes into it.
		this.latLonToMeters(result[0], result[1], result);
		return result;
	}
}
