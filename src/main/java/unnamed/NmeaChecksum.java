package unnamed;

/**
 * NMEA 0183 checksum: the XOR of every character between the leading '$' or '!' and the '*',
 * written as two hex digits after the '*'.
 */
public final class NmeaChecksum {

    public static boolean isValid(String sentence) {
        int star = sentence.lastIndexOf('*');
        if (sentence.length() < 2 || star < 1 || star + 3 > sentence.length()) return false;
        int sum = 0;
        for (int i = 1; i < star; i++) sum ^= sentence.charAt(i);
        try {
            return sum == Integer.parseInt(sentence.substring(star + 1, star + 3), 16);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
