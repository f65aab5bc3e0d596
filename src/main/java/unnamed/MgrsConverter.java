/*
 * Converts between geographic positions and Military Grid Reference System strings. encode and
 * parse both fill the same fields (zone, band, 100 km square letters, digits and position), which
 * toMgrsString and the getters then read. Each builds a UTM transverse Mercator projection for its
 * zone, with a false northing of 10,000,000 m south of the equator. A call that returns 1 does so
 * before any field changes, so the previous result stays readable.
 */
package unnamed;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Military Grid Reference System on WGS84 (UTM latitudes, 80S to 84N): encode a position to
 * "30TVK 12345 67890", parse such a string back. Methods give 0 on success, 1 on failure.
 */
public class MgrsConverter {

    /**
     * Column letters of the 100 km squares, chosen by (zone - 1) % 3; each set covers easting
     * squares 1 to 8, that is 100 to 899 km.
     */
    private static final String[] COLUMNS = {"ABCDEFGH", "JKLMNPQR", "STUVWXYZ"};
    /**
     * Twenty row letters that repeat every 2,000 km of northing; even zones start five letters
     * later.
     */
    private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";
    /**
     * Latitude bands of 8 degrees starting at 80S; parse takes a band's southern edge from its
     * index here.
     */
    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
    private static final Pattern MGRS = Pattern.compile("(\\d{1,2})([C-HJ-NP-X])([A-HJ-NP-Z])([A-HJ-NP-V])(\\d*)");

    private int zone;
    private char band;
    private String square;
    private String digits;
    private double latitude;
    private double longitude;

    private static TransverseMercatorProjection3 utm(int zone, boolean north) {
        // The central meridian of zone z is z * 6 - 183 degrees; zone 30 gives -3.
        return new TransverseMercatorProjection3(DatumRegistry.wgs84, Math.toRadians(zone * 6 - 183), 0, 0.9996, 500000, north ? 0 : 10000000);
    }

    /** Position in radians; precision is the digits per axis (5 = 1 m). */
    public long encode(double latitudeRad, double longitudeRad, int precision) {
        final double lat = Math.toDegrees(latitudeRad);
        final double lon = MapProjection.normalizeLongitude(Math.toDegrees(longitudeRad));
        if (lat < -80 || lat > 84 || precision < 0 || precision > 5) return 1;
        // Longitude -3 gives floor(177 / 6) + 1 = 30.
        int z = (int) Math.floor((lon + 180) / 6) + 1;
        if (z > 60) z = 60;
        final char b = MapLayer.latitudeBand(lat);
        // Grid exceptions: in band V, zone 31 east of 3 degrees becomes 32; in band X, longitudes
        // 0 to 42 use only zones 31, 33, 35 and 37.
        if (b == 'V' && z == 31 && lon >= 3) z = 32;
        if (b == 'X' && lon >= 0 && lon < 42) z = lon < 9 ? 31 : lon < 21 ? 33 : lon < 33 ? 35 : 37;
        final double[] en = utm(z, lat >= 0).applyForward(lat, lon, new double[2]);
        final int e100k = (int) Math.floor(en[0] / 100000);
        final int n100k = (int) Math.floor(en[1] / 100000) % 20;
        // Easting 512345 gives column 5; columns outside 1 to 8 have no letter and fail.
        if (e100k < 1 || e100k > 8) return 1;
        final int rowShift = (z % 2 == 0) ? 5 : 0;
        zone = z;
        band = b;
        square = "" + COLUMNS[(z - 1) % 3].charAt(e100k - 1) + ROWS.charAt((n100k + rowShift) % 20);
        // Digits are truncated: precision 3 gives divisor 100, so 12345 m into the square reads
        // 123.
        final int divisor = (int) Math.pow(10, 5 - precision);
        final long e = (long) Math.floor(en[0] % 100000) / divisor;
        final long n = (long) Math.floor(en[1] % 100000) / divisor;
        digits = precision == 0 ? "" : String.format(Locale.ENGLISH, "%0" + precision + "d %0" + precision + "d", e, n);
        latitude = lat;
        longitude = lon;
        return 0;
    }

    public String toMgrsString() {
        if (square == null) return "";
        return String.format(Locale.ENGLISH, "%02d%c%s", zone, band, square) + (digits.isEmpty() ? "" : " " + digits);
    }

    /** Reads an MGRS string (spaces ignored); its position goes to getLatitude/getLongitude. */
    public int parse(String text) {
        final Matcher m = MGRS.matcher(text.replaceAll("\\s", "").toUpperCase(Locale.ENGLISH));
        // The digits must split into two equal halves of at most five each.
        if (!m.matches() || m.group(5).length() % 2 != 0 || m.group(5).length() > 10) return 1;
        final int z = Integer.parseInt(m.group(1));
        if (z < 1 || z > 60) return 1;
        final char b = m.group(2).charAt(0);
        final int col = COLUMNS[(z - 1) % 3].indexOf(m.group(3).charAt(0));
        int row = ROWS.indexOf(m.group(4).charAt(0));
        // A column letter from another zone's set is not found, so the call fails.
        if (col < 0) return 1;
        // Undoes the even-zone shift; adding 20 keeps the index non-negative.
        row = (row - ((z % 2 == 0) ? 5 : 0) + 20) % 20;
        final String d = m.group(5);
        final int half = d.length() / 2;
        // Three digits per axis scale by 100, giving the south-west corner of that 100 m cell.
        final double scale = half == 0 ? 0 : Math.pow(10, 5 - half);
        final double e = (col + 1) * 100000 + (half == 0 ? 0 : Integer.parseInt(d.substring(0, half)) * scale);
        double n = row * 100000 + (half == 0 ? 0 : Integer.parseInt(d.substring(half)) * scale);
        final boolean north = b >= 'N';
        final TransverseMercatorProjection3 proj = utm(z, north);
        final double bandSouth = -80 + 8 * BANDS.indexOf(b);
        // The row gives northing only modulo 2,000 km, so it is raised in whole cycles until it is
        // no more than 100 km below the band's southern edge on the central meridian.
        final double minNorthing = proj.applyForward(bandSouth, z * 6 - 183, new double[2])[1];
        while (n < minNorthing - 100000) n += 2000000;
        final double[] ll = proj.applyInverse(e, n, new double[2]);
        zone = z;
        band = b;
        square = m.group(3) + m.group(4);
        digits = half == 0 ? "" : d.substring(0, half) + " " + d.substring(half);
        latitude = ll[0];
        longitude = ll[1];
        return 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
