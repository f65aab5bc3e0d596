/*
 * Converts between pixels and latitude/longitude through an InverseCurveFunction built on WGS84
 * from the xt and yt tables. pixelToLatLon, latLonToPixel and latLonToMeters delegate to that
 * projection. latLonToTile and pixelToMeters only truncate or copy their inputs into the caller's
 * array.
 */
package unnamed;

/**
 * Geometry whose projection is built from two coordinate tables.
 */
public class PixelProjection implements MapGeometry
{
	public final MapProjection projection;

	public PixelProjection(final double meridian, final double parallel, final double[][] xt, final double[][] yt) {
		projection = new InverseCurveFunction(DatumRegistry.wgs84, xt, yt);
	}
	@Override
	public double[] pixelToLatLon(final int x, final int y, final double[] latLon) {
		// Writes into the caller's array and returns that same array.
		projection.inverseProject(x, y, latLon);
		return latLon;
	}
	@Override
	public boolean isReady() {
		return false;
	}
	@Override
	public int[] latLonToPixel(final double latitude, final double longitude, final int[] pixel) {
		double[] array = new double[2];
		projection.projectWithFallback(latitude, longitude, array);
		// The cast truncates toward zero, so 3.9 becomes 3 and -0.7 becomes 0.
		pixel[0] = (int)array[0];
		pixel[1] = (int)array[1];
        return pixel;
	}
	@Override
	public int[] latLonToTile(final double latitude, final double longitude, final int[] tiles) {
		// The degrees themselves are truncated, so 41.8 gives 41.
		tiles[0] = (int)latitude;
		tiles[1] = (int)longitude;
        return tiles;
	}
	@Override
	public double[] latLonToMeters(final double latitude, final double longitude, final double[] coordinates) {
		projection.projectWithFallback(latitude, longitude, coordinates);
		return coordinates;
	}

	@Override
	public MapProjection getProjection()
	{
		return projection;
	}

	@Override
	public double[] pixelToMeters(final int pixelX, final int pixelY, final double[] coordinates)
	{
		coordinates[0] = (double)pixelX;
		coordinates[1] = (double)pixelY;
        return coordinates;
	}
}
