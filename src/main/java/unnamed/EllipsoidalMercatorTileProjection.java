/*
 * Converts latitude and longitude to pixel positions on a square WGS84 Mercator map of
 * tileSize·2^zoom pixels centred on the origin, and converts pixel positions back. The forward
 * path shifts the input by offsets, clamps it to the square-map latitude limit and uses the
 * ellipsoidal formula in conformalFactor. The inverse path solves latitude iteratively and falls
 * back to the spherical formula when that does not converge. offsets[0] is added to latitude and
 * offsets[1] to longitude before projecting, and both are subtracted again on the way back.
 */
package unnamed;

public class EllipsoidalMercatorTileProjection extends MapProjection {
	public final double[] offsets;
	public final int xOrigin;
	public final int mapSize;
	public final int yOrigin;
	public final double pixelsPerRadian;

	public EllipsoidalMercatorTileProjection(int zoom, int tileSize, double[] offsets) {
		super(DatumRegistry.wgs84);
		// For zoom 3 and 256-pixel tiles, mapSize is 2048, both origins are -1024 and
		// pixelsPerRadian is 2048/2π ≈ 325.95; tileSize·2^zoom must fit in an int.
		this.mapSize = tileSize * (1 << zoom);
		this.yOrigin = -this.mapSize / 2;
		this.xOrigin = -this.mapSize / 2;
		this.pixelsPerRadian = (this.mapSize / 6.283185307179586);
		this.offsets = offsets;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public double[] applyForward(double lat, double lon, double[] out) {
		// Longitude example with mapSize 2048 and no offset: lon 0 gives lonToPixelX 1024, so
		// out[0] is 0; lon 180 gives 2048, which is clamped to 2047, so out[0] is 1023.
		out[1] = (this.yOrigin + this.mapSize - latToPixelY(lat));
		out[0] = (lonToPixelX(lon) + this.xOrigin);
		return out;
	}

	@Override
	public double[] applyInverse(double x, double y, double[] out) {
		// The pixel coordinates are truncated to int before inversion, so any fractional part of a
		// pixel is dropped.
		out[0] = pixelYToLat((int) (this.mapSize + this.yOrigin - y));
		out[1] = pixelXToLon((int) (x - this.xOrigin));
		return out;
	}

	// Iteratively solves the ellipsoidal Mercator inverse for the latitude in radians
	public final double inverseLatitude(double ts) throws Exception {
		double phi = 1.5707963267948966 - 2.0 * Math.atan(ts);
		for (int iteration = 0; iteration < 15; iteration++) {
			double eSin = Math.sin(phi) * 0.081819191;
			double delta = 1.5707963267948966 - 2.0 * Math.atan(Math.pow((1.0 - eSin) / (1.0 + eSin), 0.0409095955) * ts) - phi;
			phi += delta;
			if (Math.abs(delta) <= 1.0E-10) {
				return phi;
			}
		}
		throw new Exception();
	}

	/**
	 * The offset is added before clamping to ±85.0511°, and the result is capped at mapSize − 1 so
	 * the southern edge stays inside the map.
	 */
	public int latToPixelY(double lat) {
		lat = Math.toRadians(Math.max(-85.05112877980659, Math.min(85.05112877980659, lat + this.offsets[0])));
		lat = -Math.log(conformalFactor(lat, Math.sin(lat)));
		int y = (int) (this.mapSize * lat / 6.283185307179586) * -1;
		return Math.min(y - this.yOrigin - (y > 0 ? -1 : 1), this.mapSize - 1);
	}

	public int lonToPixelX(double lon) {
		return Math.min((int) (this.mapSize * (lon + this.offsets[1] + 180.0) / 360.0), this.mapSize - 1);
	}

	public final double conformalFactor(double phi, double sinPhi) {
		sinPhi *= 0.081819191;
		return Math.tan((1.5707963267948966 - phi) * 0.5) / Math.pow((1.0 - sinPhi) / (1.0 + sinPhi), 0.0409095955);
	}

	public double pixelXToLon(int x) {
		return GeoMath.normalizeLongitude(x * 360.0 / this.mapSize - 180.0 - this.offsets[1]);
	}

	/**
	 * On convergence failure the same pixel is recomputed with the spherical formula, so the
	 * caller always gets a latitude.
	 */
	public double pixelYToLat(int y) {
		double ts = Math.exp(-(this.yOrigin + y) / this.pixelsPerRadian);
		try {
			ts = inverseLatitude(ts);
		} catch (Exception e) {
			return pixelYToLatSpherical(y);
		}
		return Math.toDegrees(ts) * -1.0 - this.offsets[0];
	}

	public double pixelYToLatSpherical(int y) {
		double ts = Math.exp((y + this.yOrigin) * -1.0 / this.pixelsPerRadian);
		return -Math.toDegrees(1.5707963267948966 - 2.0 * Math.atan(ts)) - this.offsets[0];
	}
}
