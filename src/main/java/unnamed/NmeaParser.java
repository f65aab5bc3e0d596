package unnamed;

/**
 * Reads the navigation sentences of NMEA 0183 that NmeaReceiver shows: depth (DBS, DBT), magnetic
 * heading (HDM) and wind (VWR, MWV). Wind speeds come back in knots; angles in degrees 0-359.
 */
public final class NmeaParser {

    private static String[] fields(String sentence) {
        int star = sentence.indexOf('*');
        return (star >= 0 ? sentence.substring(0, star) : sentence).split(",", -1);
    }

    /** Depth below the surface; unit 0 feet, 1 metres, 2 fathoms. NaN when the field is empty. */
    public static float parseDbs(String sentence, short unit) {
        return depth(fields(sentence), unit);
    }

    /** Depth below the transducer; unit 0 feet, 1 metres, 2 fathoms. NaN when the field is empty. */
    public static float parseDbt(String sentence, short unit) {
        return depth(fields(sentence), unit);
    }

    private static float depth(String[] f, short unit) {
        int i = 1 + 2 * unit;
        return i < f.length && !f[i].isEmpty() ? Float.parseFloat(f[i]) : Float.NaN;
    }

    /** Magnetic heading, NaN when the field is empty. */
    public static float parseHdm(String sentence) {
        String[] f = fields(sentence);
        return f.length > 1 && !f[1].isEmpty() ? Float.parseFloat(f[1]) : Float.NaN;
    }

    /**
     * Relative (apparent) wind: angle 0-180 off the bow, L or R, then the speed in knots. A wind
     * from the left side becomes 360 minus the angle. Null for an incomplete sentence.
     */
    public static SpeedAndCourse parseVwr(String sentence) {
        String[] f = fields(sentence);
        try {
            int angle = Math.round(Float.parseFloat(f[1]));
            if ("L".equals(f[2])) angle = (360 - angle) % 360;
            return new IntervalValue(angle, Double.parseDouble(f[3]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Wind speed and angle: R gives apparent wind (IntervalValue), T true wind (RoutePointKey).
     * The speed is turned into knots from K (km/h) or M (m/s). Null when the status is not A or
     * the sentence is incomplete.
     */
    public static SpeedAndCourse parseMwv(String sentence) {
        String[] f = fields(sentence);
        try {
            if (f.length < 6 || !f[5].startsWith("A")) return null;
            int angle = Math.round(Float.parseFloat(f[1])) % 360;
            double speed = Double.parseDouble(f[3]);
            if ("K".equals(f[4])) speed /= 1.852;
            else if ("M".equals(f[4])) speed /= 0.514444;
            if ("R".equals(f[2])) return new IntervalValue(angle, speed);
            if ("T".equals(f[2])) return new RoutePointKey(angle, speed);
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
