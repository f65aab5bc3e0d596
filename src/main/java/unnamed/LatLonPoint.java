package unnamed;

import java.util.regex.Pattern;

/**
 * Lightweight latitude/longitude point.
 */
public class LatLonPoint implements Comparable
{
	public final double latitude;
	public final double longitude;
	
	/**
	 * Captures two decimal numbers after POINT, each optionally preceded by a minus sign.
	 */
	public static final Pattern pointPattern =
			Pattern.compile(".*POINT\\s?\\((-?[\\d\\.]+)\\s(-?[\\d\\.]+)\\).*");

	public LatLonPoint(final double latitude, final double longitude) {
		// Clamping and normalizing happen only while MapSettings.showTrails is set, so the same
		// input can store different values depending on that flag.
		this.latitude = (MapSettings.showTrails
				? GeoMath.clampLatitude(latitude)
				: latitude);
		this.longitude = (MapSettings.showTrails
				? GeoMath.normalizeLongitude(longitude)
				: longitude);
	}
	
	/**
	 * Gets the comparison result between this and another {@link LatLonPoint} generic 2D point
	 * <p>
	 * This method compares latitude and longitude components separately, to determine
	 * equality, as well as whether this point is a "greater-than" or "less-than" point.
	 * <p>
	 * Note: A return value of <code>1</code> denotes <b>greater-than</b>;
	 * A return value of <code>-1</code> denotes <b>less-than</b>; A return
	 * value of <code>0</code> denotes <b>equality</b>.
	 * 
	 * @param other The other point to compare to this
	 * @return The comparison between this point and other
	 */
	public int compareLatLon(LatLonPoint other) {
		// Latitude is compared first; longitude decides only when latitudes are equal. For
		// example, (1, 5) against (2, 3) gives -1.
		if(latitude > other.latitude || (latitude == other.latitude && longitude > other.longitude)) {
			return 1;
		} else if(latitude < other.latitude || (latitude == other.latitude && longitude < other.longitude)) {
			return -1;
		} else {
			return 0;
		}
	}
	
	public double distanceTo(final LatLonPoint other) {
		return GeoMath.haversineDistance(latitude, longitude, other.latitude, other.longitude);
	}

	@Override
	public int compareTo(final Object point) {
		// Throws ClassCastException for arguments that are not LatLonPoint.
		return compareLatLon((LatLonPoint) point);
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof LatLonPoint)) {
			return false;
		}
		final LatLonPoint other = (LatLonPoint) obj;
		if (latitude != other.latitude) {
			return false;
		}
		if (longitude != other.longitude) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		final long latBits = Double.doubleToLongBits(latitude);
		final long lonBits = Double.doubleToLongBits(longitude);
		final int prime = 31;
		int result = 1;
		// Each 64-bit pattern is folded to 32 bits by XOR of its halves, then combined with 31.
		result = prime * result + (int)(latBits ^ (latBits >>> 32));
		result = prime * result + (int)(lonBits ^ (lonBits >>> 32));
		return result;
	}
	
	@Override
	public String toString() {
		return "latitude=" + latitude + ", longitude=" + longitude;
	}
}
