package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Utility class to convert positions to Ordnance Survey grid references.
 */
public abstract class OsGridReference {

	/**
	 * Looked up once when the class loads and shared by every call.
	 */
	public static final Datum osDatum = DatumRegistry.findDatum("Ordnance Survey Great Britain 1936", "7 PARAM");
	public static Datum projection;

	public static TransverseMercatorProjection3 gridTransform;
	public static final double[] latLonBuffer = new double[] {0, 0}, gridBuffer = new double[] {0, 0};

	/**
	 *    Converts a position to an Ordnance Survey grid reference.
	 */
	public synchronized static String toGridReference(double latitude, double longitude) {
		// The static buffers and transforms are shared by all callers, hence synchronized;
		// projection is built in the same block and read only after it.
		if (null == gridTransform) {
			// National Grid constants: true origin 49°N 2°W, central scale 0.9996012717, false
			// origin 400 km east and 100 km south.
			gridTransform = new TransverseMercatorProjection3(
				osDatum,
				Math.toRadians(-2.0), Math.toRadians(49.0),
				0.9996012717, 400000, -100000);
			
			projection = DatumRegistry.parseDatum("Ordnance Survey Great Britain 1936:7 PARAM");
		}

		// latLonBuffer is reused: after applyForward it holds the two values formatted below as
		// easting and northing.
		latLonBuffer[0] = latitude;
		latLonBuffer[1] = longitude;
		projection.toWgs84Array(latLonBuffer, gridBuffer);
		gridTransform.applyForward(gridBuffer[0], gridBuffer[1], latLonBuffer);

		return formatGridReference(latLonBuffer[0], latLonBuffer[1]);
	}
	
	/**
	 *    Formats an easting and northing in metres as a lettered grid reference with five-digit parts.
	 */
	public static String formatGridReference(double easting, double northing) {
		// Example: easting 651409, northing 313177 gives digits 6 and 3, prefix T, suffix G, so
		// "TG 51409 13177".
		int firstDigit = (int)Math.floor(easting / 100000);
		int secondDigit = (int)Math.floor(northing / 100000);

		// Calculate the alphabetic prefix
		String prefix;
		if (secondDigit < 5) {
			prefix = (firstDigit < 5 ? "S" : "T");
		} else if (secondDigit < 10) {
			prefix = (firstDigit < 5 ? "N" : "O");
		} else {
			// Northings of 1000 km or more always take H, whatever the easting.
			prefix = "H";
		}
		
		// Calculate the alphabetic suffix, skipping the letter I
		char d = (char)('A' + (4 - (secondDigit % 5)) * 5 + (firstDigit % 5));
		// Index 8 and above move up one letter, so 25 squares fit A–Z; rows count down from the
		// top (4 minus row).
		if (d >= 'I') { ++d; }
		String suffix = Character.toString(d);

		// %05d keeps leading zeros, so 1409 m becomes "01409".
		return prefix + suffix + " " + String.format(Aplicacion.fallbackLocale, "%05d", (int)Math.floor(easting - (firstDigit * 100000))) + " " + String.format(Aplicacion.fallbackLocale, "%05d", (int)Math.floor(northing - (secondDigit * 100000)));
	}
}
