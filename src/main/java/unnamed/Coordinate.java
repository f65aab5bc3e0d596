package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A position of an APRS report: latitude and longitude in degrees, altitude in metres, the
 * station's symbol (table '/' or '\\' or an overlay character, and code), the number of trailing
 * digits left blank for position ambiguity, and when it was reported (the time of receipt unless
 * the packet carries a timestamp).
 */
public class Coordinate extends GeoPoint {
    public char symbolTable;
    public char symbolCode;
    public int ambiguity;
    public Date time = new Date();

    public Coordinate(double latitude, double longitude, char symbolTable, char symbolCode) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.symbolTable = symbolTable;
        this.symbolCode = symbolCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public Date getTime() {
        return time;
    }

    public char getSymbolTable() {
        return symbolTable;
    }

    public char getSymbolCode() {
        return symbolCode;
    }

    /**
     * Degrees and hundredths of minutes as APRS writes them: "4903.50N" for a latitude,
     * "07201.75W" for a longitude; ambiguity blanks that many trailing digits.
     */
    public static String formatCoordinate(double value, boolean latitude, int ambiguity) {
        double abs = Math.abs(value);
        int degrees = (int) abs;
        int hundredths = (int) Math.round((abs - degrees) * 6000);
        if (hundredths >= 6000) {
            degrees++;
            hundredths -= 6000;
        }
        char[] text = String.format(Locale.US, latitude ? "%02d%02d.%02d" : "%03d%02d.%02d",
                degrees, hundredths / 100, hundredths % 100).toCharArray();
        for (int i = text.length - 1, n = ambiguity; i >= 0 && n > 0; i--) {
            if (text[i] != '.') {
                text[i] = ' ';
                n--;
            }
        }
        char hemisphere = latitude ? (value < 0 ? 'S' : 'N') : (value < 0 ? 'W' : 'E');
        return new String(text) + hemisphere;
    }

    /**
     * The report in the layout an object carries it: a "DDHHMMz" UTC timestamp, then latitude,
     * symbol table, longitude and symbol code.
     */
    @Override
    public String toString() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(time);
        return String.format(Locale.US, "%02d%02d%02dz", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
                + formatCoordinate(latitude, true, ambiguity) + symbolTable
                + formatCoordinate(longitude, false, ambiguity) + symbolCode;
    }
}
