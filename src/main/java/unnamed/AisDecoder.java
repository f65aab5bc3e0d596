/*
 * Keeps fragment state between calls, so one instance serves one sentence stream in arrival order
 * and is not synchronized. decode gathers payload text until the last fragment and toBits unpacks
 * it. decodePayload then reads fields at fixed bit offsets through unsigned, signed and text, and
 * position fills the fields that the position types share.
 */
package unnamed;

/**
 * Decodes AIS messages from !AIVDM/!AIVDO sentences (ITU-R M.1371): position reports of class A
 * (types 1-3) and class B (18, 19), and the vessel name of the static reports (5, 19, 24 part A).
 * Fragments of a multi-sentence message are joined; decode returns null until the last one.
 */
public class AisDecoder {

    public static class AisMessage {
        public int type;
        public int mmsi;
        /** Degrees, NaN when not available. */
        public double latitude = Double.NaN;
        public double longitude = Double.NaN;
        /** Knots, NaN when not available. */
        public double speed = Double.NaN;
        /** Degrees, NaN when not available. */
        public double course = Double.NaN;
        /** Degrees, -1 when not available. */
        public int heading = -1;
        public String name;

        public boolean hasPosition() {
            return !Double.isNaN(latitude) && !Double.isNaN(longitude);
        }
    }

    /**
     * Holds the gathered payload, the fragment count of the message in progress, and the fragment
     * number expected next; pendingNext 0 means no message is in progress.
     */
    private final StringBuilder pending = new StringBuilder();
    private int pendingCount;
    private int pendingNext;

    public AisMessage decode(String sentence) {
        int star = sentence.indexOf('*');
        // The checksum after '*' is cut off without being checked, and limit -1 keeps empty
        // trailing fields. Field 1 is the fragment count, field 2 the fragment number and field 5
        // the payload.
        String[] f = (star >= 0 ? sentence.substring(0, star) : sentence).split(",", -1);
        if (f.length < 7 || !(f[0].endsWith("VDM") || f[0].endsWith("VDO"))) return null;
        int count = Integer.parseInt(f[1]);
        int number = Integer.parseInt(f[2]);
        if (number == 1) {
            pending.setLength(0);
            pendingCount = count;
            pendingNext = 1;
        }
        // For "2,1" then "2,2", the first call resets, appends and returns null because 1 < 2; the
        // second matches count 2 and next 2, so it decodes. A lone "2,2" meets next 0 and is
        // dropped.
        if (count != pendingCount || number != pendingNext) {
            // a fragment out of order: drop what was gathered
            pending.setLength(0);
            pendingNext = 0;
            return null;
        }
        pending.append(f[5]);
        pendingNext++;
        if (number < count) return null;
        String payload = pending.toString();
        pending.setLength(0);
        pendingNext = 0;
        return decodePayload(toBits(payload));
    }

    private static boolean[] toBits(String payload) {
        boolean[] bits = new boolean[payload.length() * 6];
        for (int i = 0; i < payload.length(); i++) {
            // Each character gives six bits, most significant first: 'w' gives 119 - 48 = 71,
            // which is above 40, so 63, bits 111111.
            int v = payload.charAt(i) - 48;
            if (v > 40) v -= 8;
            for (int b = 0; b < 6; b++) bits[i * 6 + b] = ((v >> (5 - b)) & 1) != 0;
        }
        return bits;
    }

    private static long unsigned(boolean[] bits, int start, int len) {
        long v = 0;
        // Bits past the end read as 0, so a short payload gives zeros, not an exception.
        for (int i = start; i < start + len; i++) v = (v << 1) | (i < bits.length && bits[i] ? 1 : 0);
        return v;
    }

    private static long signed(boolean[] bits, int start, int len) {
        long v = unsigned(bits, start, len);
        // With len 4, 1111 is 15 with the top bit set, so 15 - 16 = -1.
        return (v & (1L << (len - 1))) != 0 ? v - (1L << len) : v;
    }

    private static String text(boolean[] bits, int start, int chars) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chars && start + i * 6 + 6 <= bits.length; i++) {
            int v = (int) unsigned(bits, start + i * 6, 6);
            // Values 0-31 map to '@'..'_' and 32-63 stay as ' '..'?'; the first '@' ends the text
            // as padding.
            sb.append((char) (v < 32 ? v + 64 : v));
        }
        int end = sb.indexOf("@");
        return (end >= 0 ? sb.substring(0, end) : sb.toString()).trim();
    }

    private static void position(AisMessage m, boolean[] bits, int sog, int lon, int cog, int hdg) {
        // A speed of 1023, 181 and 91 degrees, a course of 3600 and a heading of 511 mean not
        // available and leave the defaults. Coordinates are in 1/10000 minute, so 600000 per
        // degree.
        long s = unsigned(bits, sog, 10);
        if (s != 1023) m.speed = s / 10.0;
        long x = signed(bits, lon, 28);
        long y = signed(bits, lon + 28, 27);
        if (x != 181 * 600000L && y != 91 * 600000L) {
            m.longitude = x / 600000.0;
            m.latitude = y / 600000.0;
        }
        long c = unsigned(bits, cog, 12);
        if (c != 3600) m.course = c / 10.0;
        long h = unsigned(bits, hdg, 9);
        if (h != 511) m.heading = (int) h;
    }

    private static AisMessage decodePayload(boolean[] bits) {
        // Payloads under 38 bits, too short for type and MMSI, return null, as do types not listed
        // in the switch.
        if (bits.length < 38) return null;
        AisMessage m = new AisMessage();
        m.type = (int) unsigned(bits, 0, 6);
        m.mmsi = (int) unsigned(bits, 8, 30);
        switch (m.type) {
            case 1:
            case 2:
            case 3:
                position(m, bits, 50, 61, 116, 128);
                break;
            case 18:
                position(m, bits, 46, 57, 112, 124);
                break;
            case 19:
                position(m, bits, 46, 57, 112, 124);
                m.name = text(bits, 143, 20);
                break;
            case 5:
                m.name = text(bits, 112, 20);
                break;
            case 24:
                if (unsigned(bits, 38, 2) == 0) m.name = text(bits, 40, 20);
                break;
            default:
                return null;
        }
        return m;
    }
}
