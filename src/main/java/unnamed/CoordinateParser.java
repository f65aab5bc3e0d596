package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reads the two position forms of APRS reports: the plain one, "4903.50N/07201.75W-" (19 bytes),
 * and the compressed one, "/5L!!<*e7>7P[" (13 bytes: symbol table, base-91 latitude and
 * longitude, symbol code, two course/speed or altitude bytes and the compression type).
 */
public abstract class CoordinateParser {

    public static Coordinate parseWideCoordinate(byte[] buf, int start) throws Exception {
        if (buf.length < start + 19) {
            throw new Exception("Position too short");
        }
        String lat = new String(buf, start, 8, "US-ASCII");
        String lon = new String(buf, start + 9, 9, "US-ASCII");
        // Blanks stand for the digits hidden by position ambiguity.
        int ambiguity = 0;
        for (int i = 0; i < 7; i++) {
            if (lat.charAt(i) == ' ') ambiguity++;
        }
        double latitude = degrees(lat.substring(0, 2), lat.substring(2, 7), lat.charAt(7), 'N', 'S', 90);
        double longitude = degrees(lon.substring(0, 3), lon.substring(3, 8), lon.charAt(8), 'E', 'W', 180);
        Coordinate c = new Coordinate(latitude, longitude, (char) buf[start + 8], (char) buf[start + 18]);
        c.ambiguity = ambiguity;
        return c;
    }

    private static double degrees(String deg, String min, char hemisphere, char plus, char minus, int limit) throws Exception {
        if (hemisphere != plus && hemisphere != minus) {
            throw new Exception("Bad hemisphere " + hemisphere);
        }
        double value = Integer.parseInt(deg.replace(' ', '0')) + Double.parseDouble(min.replace(' ', '0')) / 60;
        if (value > limit) {
            throw new Exception("Position out of range");
        }
        return hemisphere == minus ? -value : value;
    }

    public static Coordinate parseCoordinate(byte[] buf, int start) throws Exception {
        if (buf.length < start + 13) {
            throw new Exception("Compressed position too short");
        }
        double latitude = 90 - base91(buf, start + 1, 4) / 380926.0;
        double longitude = -180 + base91(buf, start + 5, 4) / 190463.0;
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            throw new Exception("Position out of range");
        }
        Coordinate c = new Coordinate(latitude, longitude, (char) buf[start], (char) buf[start + 9]);
        // With the NMEA source bits of the type byte at GGA, the two bytes before it are the
        // altitude: 1.002 ^ value feet.
        if (buf[start + 10] != ' ' && ((buf[start + 12] - 33) & 0x18) == 0x10) {
            c.altitude = (float) (Math.pow(1.002, base91(buf, start + 10, 2)) * 0.3048);
        }
        return c;
    }

    public static long base91(byte[] buf, int start, int length) throws Exception {
        long value = 0;
        for (int i = start; i < start + length; i++) {
            int digit = buf[i] - 33;
            if (digit < 0 || digit > 90) {
                throw new Exception("Bad base-91 digit");
            }
            value = value * 91 + digit;
        }
        return value;
    }

    /**
     * A 7-byte timestamp: "DDHHMMz" (day and time, UTC) or "HHMMSSh" (time of today, UTC). A day
     * after today's is in the previous month. Local "DDHHMM/" times, whose zone is unknown, give
     * null and the receipt time stays.
     */
    public static Date parseTimestamp(byte[] buf, int start) throws Exception {
        if (buf.length < start + 7) {
            throw new Exception("Timestamp too short");
        }
        int a = Integer.parseInt(new String(buf, start, 2, "US-ASCII"));
        int b = Integer.parseInt(new String(buf, start + 2, 2, "US-ASCII"));
        int d = Integer.parseInt(new String(buf, start + 4, 2, "US-ASCII"));
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.MILLISECOND, 0);
        switch (buf[start + 6]) {
            case 'z':
                if (a > c.get(Calendar.DAY_OF_MONTH)) {
                    c.add(Calendar.MONTH, -1);
                }
                c.set(Calendar.DAY_OF_MONTH, a);
                c.set(Calendar.HOUR_OF_DAY, b);
                c.set(Calendar.MINUTE, d);
                c.set(Calendar.SECOND, 0);
                return c.getTime();
            case 'h':
                c.set(Calendar.HOUR_OF_DAY, a);
                c.set(Calendar.MINUTE, b);
                c.set(Calendar.SECOND, d);
                return c.getTime();
            default:
                return null;
        }
    }
}
