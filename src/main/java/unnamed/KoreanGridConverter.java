/*
 * Converts between projected coordinates and a lettered grid text of 100 km squares with 10 m
 * digits. Both directions share one lazily built transverse Mercator projection. toGridString runs
 * the forward projection into a shared scratch array and formats the result. parseGridToCoords
 * rebuilds metre values from the text and runs the inverse projection into the caller's array. The
 * letter lookups accept column indices 7 to 13 and row indices 13 to 20, and throw a
 * RuntimeException for anything else.
 */
package unnamed;

import java.util.Locale;

import org.obrenix.proj4j.CRSFactory;

public abstract class KoreanGridConverter {
    public static CrsProjector projection = null;
    /**
     * Overwritten by every toGridString call.
     */
    public static final double[] scratch = new double[]{0, 0};

    /**
     * The inputs pass through the forward projection before formatting. getProjection is called
     * only to fill the static field.
     */
    public static String toGridString(double easting, double northing) {
        if (projection == null) {
            getProjection();
        }
        projection.applyForward(easting, northing, scratch);
        return formatGrid(scratch[0], scratch[1]);
    }

    // Grid letters for each 100 km square, followed by 10 m precision digits
    public static String formatGrid(double easting, double northing) {
        // Example: 953210.4 and 1952345.6 give squares 9 and 19, shown as 다 and 사. Their
        // remainders, 53210.4 and 52345.6, are truncated to 5321 and 5234, giving "다사 5321 5234".
        // Each remainder stays below 100000, so it never exceeds four digits.
        int gridX = (int) (easting / 100000);
        int gridY = (int) (northing / 100000);
        return String.format(Locale.US, "%s%s %04d %04d",
                columnLetter(gridX), rowLetter(gridY),
                (int) ((easting - gridX * 100000) / 10.0),
                (int) ((northing - 100000 * gridY) / 10.0));
    }

    /**
     * Created on first use; later calls return the same instance.
     */
    public static MapProjection getProjection()
    {
        if (projection == null)
        {
            projection = new CrsProjector(new CRSFactory().createFromParameters("EPSG:5179",
                    "+proj=tmerc +lat_0=38 +lon_0=127.5 +k=0.9996 +x_0=1000000 +y_0=2000000 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"));
        }
        return projection;
    }

    public static int columnIndex(String letter) {
        switch (letter) {
            case "가":
                return 7;
            case "나":
                return 8;
            case "다":
                return 9;
            case "라":
                return 10;
            case "마":
                return 11;
            case "바":
                return 12;
            case "사":
                return 13;
            default:
                throw new RuntimeException("wrong coordinates!");
        }
    }

    public static String columnLetter(int index) {
        switch (index) {
            case 7:
                return "가";
            case 8:
                return "나";
            case 9:
                return "다";
            case 10:
                return "라";
            case 11:
                return "마";
            case 12:
                return "바";
            case 13:
                return "사";
            default:
                throw new RuntimeException("wrong coordinates!");
        }
    }

    public static int rowIndex(String letter) {
        switch (letter) {
            case "가":
                return 13;
            case "나":
                return 14;
            case "다":
                return 15;
            case "라":
                return 16;
            case "마":
                return 17;
            case "바":
                return 18;
            case "사":
                return 19;
            case "아":
                return 20;
            default:
                throw new RuntimeException("wrong coordinates!");
        }
    }

    public static String rowLetter(int index) {
        switch (index) {
            case 13:
                return "가";
            case 14:
                return "나";
            case 15:
                return "다";
            case 16:
                return "라";
            case 17:
                return "마";
            case 18:
                return "바";
            case 19:
                return "사";
            case 20:
                return "아";
            default:
                throw new RuntimeException("wrong coordinates!");
        }
    }

    public static double[] parseGridToCoords(String gridText, double[] output) {
        if (projection == null) {
            getProjection();
        }
        // Spaces are removed first, so "다사 5321 5234" and "다사53215234" parse alike.
        String normalized = gridText.replaceAll(" ", "");
        int gridX = columnIndex(normalized.substring(0, 1));
        int gridY = rowIndex(normalized.substring(1, 2));
        // the remaining digits are split evenly between easting and northing
        int digits = (normalized.length() - 2) / 2;
        int easting = Integer.parseInt(normalized.substring(2, 2 + digits));
        int northing = Integer.parseInt(normalized.substring(2 + digits, 2 + digits + digits));
        // Scales the digits to metres. Four digits give a multiplier of 10, so 5321 becomes 53210
        // and the easting becomes 953210.
        int multiplier = (int) Math.pow(10, 5 - digits);
        output[0] = (double)gridX * 100000 + easting * multiplier;
        output[1] = (double)gridY * 100000 + northing * multiplier;
        // The output array first holds grid metres and is then overwritten in place by the inverse
        // projection.
        projection.applyInverse(output[0], output[1], output);
        return output;
    }
}
