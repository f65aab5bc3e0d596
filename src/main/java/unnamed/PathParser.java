package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One station of an APRS path ("WIDE1-1", "TCPIP*"); a trailing '*' marks it as already used.
 */
public class PathParser implements Serializable {
    public final String callsign;
    public final boolean used;

    public PathParser(String call) {
        used = call.endsWith("*");
        callsign = (used ? call.substring(0, call.length() - 1) : call).toUpperCase();
    }

    /**
     * Splits a comma separated path; without includeFirst its first entry (the destination of a
     * frame header) is skipped.
     */
    public static ArrayList parse(String list, boolean includeFirst) {
        ArrayList result = new ArrayList();
        String[] parts = list.split(",");
        for (int i = includeFirst ? 0 : 1; i < parts.length; i++) {
            if (!parts[i].isEmpty()) result.add(new PathParser(parts[i]));
        }
        return result;
    }

    @Override
    public String toString() {
        return used ? callsign + "*" : callsign;
    }
}
