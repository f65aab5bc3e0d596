/*
 * LocationTimes reads a location fix's elapsed-realtime timestamp and converts it from nanoseconds
 * to milliseconds.
 */
package unnamed;

import android.location.Location;

import java.util.concurrent.TimeUnit;

public abstract class LocationTimes {

    public static long getElapsedMillis(Location location) {
        // TimeUnit truncates rather than rounds, so 1,999,999 ns becomes 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(ElapsedRealtimeSource.getElapsedNanos(location));
    }

    public abstract static class ElapsedRealtimeSource {
        public static long getElapsedNanos(Location location) {
            return location.getElapsedRealtimeNanos();
        }
    }

}
