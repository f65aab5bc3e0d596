package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the clock time reached after a given time from now (an arrival time). The text always
 * ends in a 3-character part the dashboard shows as the unit: " AM"/" PM" in 12-hour form, the
 * seconds (":ss") in 24-hour form.
 */
public final class TimeFormatter {
    private static TimeFormatter shared;

    private SimpleDateFormat format;

    private TimeFormatter() {
        setUse24Hour(false);
    }

    public static synchronized TimeFormatter getInstance() {
        if (shared == null) {
            shared = new TimeFormatter();
        }
        return shared;
    }

    public static TimeFormatter create() {
        return new TimeFormatter();
    }

    /**
     * 24-hour form when asked for or when the device is set to it.
     */
    public synchronized void setUse24Hour(boolean use24Hour) {
        boolean h24 = use24Hour || android.text.format.DateFormat.is24HourFormat(Aplicacion.instance);
        format = new SimpleDateFormat(h24 ? "HH:mm:ss" : "hh:mm a", Locale.US);
    }

    public void init(boolean use24Hour) {
        setUse24Hour(use24Hour);
    }

    /**
     * The clock time millisFromNow milliseconds from now.
     */
    public synchronized String format(long millisFromNow) {
        return format.format(new Date(System.currentTimeMillis() + millisFromNow));
    }

    public String formatArrival(long millisFromNow) {
        return format(millisFromNow);
    }
}
