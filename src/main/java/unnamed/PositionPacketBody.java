package unnamed;

import java.util.Date;

/**
 * A position report: '!' or '=' (no timestamp), '/' or '@' (with timestamp), both with a plain or
 * compressed position; '`' and '\'' (Mic-E, the latitude is in the destination call); '$' (a raw
 * GPS sentence: RMC, GGA or GLL). What follows the position is the comment, where "/A=nnnnnn"
 * gives the altitude in feet.
 */
public class PositionPacketBody extends BaseRecord {
    public Coordinate position;

    public PositionPacketBody(byte[] body, String destination) throws Exception {
        super(body);
        int cursor;
        switch (body[0]) {
            case '`':
            case '\'':
                position = parseMicE(body, destination);
                cursor = 9;
                break;
            case '$':
                position = parseNmea(new String(body, "US-ASCII"));
                cursor = body.length;
                break;
            case '/':
            case '@':
                Date time = CoordinateParser.parseTimestamp(body, 1);
                cursor = readPosition(body, 8);
                if (time != null) position.time = time;
                break;
            default:
                cursor = readPosition(body, 1);
                break;
        }
        comment = new String(body, cursor, body.length - cursor, "UTF-8").trim();
        int a = comment.indexOf("/A=");
        if (a >= 0 && comment.length() >= a + 9) {
            try {
                position.altitude = (float) (Integer.parseInt(comment.substring(a + 3, a + 9)) * 0.3048);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public Coordinate getPosition() {
        return position;
    }

    /**
     * Reads a plain position (it starts with a digit, or a blank of ambiguity) and its optional
     * "CSE/SPD" extension, or a compressed one with its course and speed; returns where the
     * comment starts.
     */
    private int readPosition(byte[] b, int at) throws Exception {
        if (b.length > at && (Character.isDigit(b[at]) || b[at] == ' ')) {
            position = CoordinateParser.parseWideCoordinate(b, at);
            at += 19;
            if (b.length >= at + 7 && b[at + 3] == '/' && isDigits(b, at, 3) && isDigits(b, at + 4, 3)) {
                velocity = moving(Integer.parseInt(new String(b, at, 3, "US-ASCII")), Integer.parseInt(new String(b, at + 4, 3, "US-ASCII")));
                at += 7;
            }
            return at;
        }
        position = CoordinateParser.parseCoordinate(b, at);
        int c = b[at + 10] - 33;
        int s = b[at + 11] - 33;
        // c 0..89 is the course in 4 degree steps and s the speed, 1.08 ^ s - 1 knots; unless the
        // type byte says the two bytes hold the altitude.
        if (b[at + 10] != ' ' && c >= 0 && c <= 89 && ((b[at + 12] - 33) & 0x18) != 0x10) {
            velocity = moving(c * 4, (int) Math.round(Math.pow(1.08, s) - 1));
        }
        return at + 13;
    }

    private static boolean isDigits(byte[] b, int at, int n) {
        for (int i = at; i < at + n; i++) {
            if (!Character.isDigit(b[i])) return false;
        }
        return true;
    }

    private static MovingVelocity moving(int course, int knots) {
        MovingVelocity v = new MovingVelocity();
        v.setBearing(course);
        v.setSpeed(knots);
        return v;
    }

    /**
     * Mic-E: the six characters of the destination call hold the latitude digits, N/S, the
     * longitude offset of 100 and W/E; bytes 1..3 the longitude, 4..6 speed and course, 7 and 8
     * the symbol code and table; an altitude may follow as three base-91 digits and '}'
     * (metres above -10000).
     */
    private Coordinate parseMicE(byte[] b, String destination) throws Exception {
        int dash = destination.indexOf('-');
        String dst = dash >= 0 ? destination.substring(0, dash) : destination;
        if (dst.length() < 6 || b.length < 9) {
            throw new Exception("Mic-E packet too short");
        }
        int[] digit = new int[6];
        for (int i = 0; i < 6; i++) {
            char ch = dst.charAt(i);
            if (ch >= '0' && ch <= '9') digit[i] = ch - '0';
            else if (ch >= 'A' && ch <= 'J') digit[i] = ch - 'A';
            else if (ch >= 'P' && ch <= 'Y') digit[i] = ch - 'P';
            else if (ch != 'K' && ch != 'L' && ch != 'Z') throw new Exception("Bad Mic-E destination");
        }
        double latitude = digit[0] * 10 + digit[1] + (digit[2] * 10 + digit[3] + (digit[4] * 10 + digit[5]) / 100.0) / 60;
        if (dst.charAt(3) < 'P') latitude = -latitude;
        int deg = b[1] - 28;
        if (dst.charAt(4) >= 'P') deg += 100;
        if (deg >= 180 && deg <= 189) deg -= 80;
        else if (deg >= 190 && deg <= 199) deg -= 190;
        int min = b[2] - 28;
        if (min >= 60) min -= 60;
        double longitude = deg + (min + (b[3] - 28) / 100.0) / 60;
        if (dst.charAt(5) >= 'P') longitude = -longitude;
        if (latitude > 90 || latitude < -90 || longitude > 180 || longitude < -180) {
            throw new Exception("Position out of range");
        }
        int speed = (b[4] - 28) * 10 + (b[5] - 28) / 10;
        int course = (b[5] - 28) % 10 * 100 + (b[6] - 28);
        if (speed >= 800) speed -= 800;
        if (course >= 400) course -= 400;
        if (speed > 0 || course > 0) velocity = moving(course, speed);
        Coordinate c = new Coordinate(latitude, longitude, (char) b[8], (char) b[7]);
        for (int i = 9; i + 3 < b.length && i <= 10; i++) {
            if (b[i + 3] == '}') {
                c.altitude = CoordinateParser.base91(b, i, 3) - 10000;
                break;
            }
        }
        return c;
    }

    /**
     * A raw GPS sentence; it carries no symbol, so the station gets the primary table's dot.
     */
    private Coordinate parseNmea(String text) throws Exception {
        String[] f = text.split("\\*")[0].split(",", -1);
        String kind = f[0].length() >= 6 ? f[0].substring(3, 6) : "";
        Coordinate c;
        switch (kind) {
            case "RMC":
                c = new Coordinate(nmeaDegrees(f[3], f[4]), nmeaDegrees(f[5], f[6]), '/', '/');
                if (!f[7].isEmpty() && !f[8].isEmpty()) {
                    velocity = moving((int) Double.parseDouble(f[8]), (int) Math.round(Double.parseDouble(f[7])));
                }
                break;
            case "GGA":
                c = new Coordinate(nmeaDegrees(f[2], f[3]), nmeaDegrees(f[4], f[5]), '/', '/');
                if (!f[9].isEmpty()) c.altitude = Float.parseFloat(f[9]);
                break;
            case "GLL":
                c = new Coordinate(nmeaDegrees(f[1], f[2]), nmeaDegrees(f[3], f[4]), '/', '/');
                break;
            default:
                throw new Exception("Unsupported NMEA sentence " + f[0]);
        }
        return c;
    }

    private static double nmeaDegrees(String value, String hemisphere) {
        double v = Double.parseDouble(value);
        int deg = (int) (v / 100);
        double d = deg + (v - deg * 100) / 60;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -d : d;
    }
}
