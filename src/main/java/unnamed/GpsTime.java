/*
 * Holds a time as whole seconds plus a fractional second counted from a fixed epoch, converting to
 * and from java.util.Date in milliseconds.
 */
package unnamed;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GpsTime {
    public static final long EPOCH_OFFSET = FileExporter.FIT_EPOCH_OFFSET * 1000L;
    public static final Map LABELS = new HashMap();

    static {
        LABELS.put(268435456L, "MIN");
    }

    public long seconds;
    public double fraction;

    public GpsTime(long secs) {
        this.seconds = secs;
        this.fraction = 0;
    }

    public void addSeconds(long secs) {
        // Seconds are only added while the count is below 268435456.
        if (this.seconds < 268435456) {
            this.seconds += secs;
        }
    }

    // 631065600000 ms is 1989-12-31 00:00 UTC in Unix time
    public Date toDate() {
        long l = Math.round(1000 * fraction);
        return new Date(631065600000L + (1000 * seconds) + l);


    }

    public Long getSeconds() {
        return seconds;
    }

    public GpsTime(Date date) {
        // Splits milliseconds since the epoch into whole seconds and a fraction; 1500 ms gives
        // seconds 1 and fraction 0.5.
        this.seconds = (date.getTime() - 631065600000L) / 1000;
        this.fraction = ((date.getTime() - 631065600000L) % 1000) / 1000d;
    }

    @Override
    public String toString() {
        return this.toDate().toString();
    }
}
