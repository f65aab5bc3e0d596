/*
 * Exception for a local time that a time-zone offset transition skips; the message names that time
 * and, when given, the zone id.
 */
package unnamed;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;

public class IllegalInstantException extends IllegalArgumentException {

    public IllegalInstantException(String message) {
        super(message);
    }

    public static String gapMessage(long instantLocal, String id) {
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        // Instant uses UTC, so the local millis print as the wall-clock time itself.
        String local = DateTimeFormat.forPattern(pattern).print(new Instant(instantLocal));
        return "Illegal instant due to time zone offset transition (daylight savings time 'gap'): " +
                local + (id != null ? " (" + id + ")" : "");
    }

    public IllegalInstantException(long instantLocal, String id) {
        super(gapMessage(instantLocal, id));
    }

}
