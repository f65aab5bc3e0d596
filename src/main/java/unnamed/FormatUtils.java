/*
 * Turns durations, distances, speeds, paces and dates into display strings, using the app's
 * fallback locale for number formatting and the user's settings for unit factors and labels. The
 * millisecond variants divide by 1000 and hand off to the seconds-based formatters. The TTS
 * helpers fill string-resource templates with the computed parts.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.text.DateFormat;
import java.util.Date;

public abstract class FormatUtils {
    public static String formatHoursMinutesFromMillis(long value) {
        return formatHoursMinutes(value / 1000);
    }

    public static String formatHoursMinutesSecondsFromMillis(long value) {
        return formatHoursMinutesSeconds(value / 1000);
    }

    /**
     * Seconds are truncated, not rounded: 3725 gives 1 hour, 125 left, 2 minutes, so "01:02".
     * Hours are not capped, so 100 hours or more prints three digits.
     */
    public static String formatHoursMinutes(long value) {
        long hours = value / 3600;
        long _value = value - (3600 * hours);
        long mins = _value / 60;

        return String.format(Aplicacion.fallbackLocale, "%02d:%02d", hours, mins);
    }

    public static String formatHoursMinutesSeconds(long value) {
        long hours = value / 3600;
        value = value - (3600 * hours);
        long mins = value / 60;
        value = value - (60 * mins);
        long secs = value;

        return String.format(Aplicacion.fallbackLocale, "%02d:%02d:%02d", hours, mins, secs);
    }

    /**
     * Durations under one day fall back to H:M:S, and 100 days or more print an infinity marker.
     * For example, 90061 seconds is 1 day with 3661 left, giving "1+ 01:01:01".
     */
    public static String formatDurationWithDays(long value) {
        long days = value / (24 * 60 * 60);

        if (days == 0) {
            return formatHoursMinutesSeconds(value);
        }

        if (days > 99) {
            return " ∞   ";
        }


        value = value - ((24 * 60 * 60) * days);
        long hours = value / 3600;
        value = value - (3600 * hours);
        long mins = value / 60;
        value = value - (60 * mins);
        long secs = value;

        return String.format(Aplicacion.fallbackLocale, "%d+ %02d:%02d:%02d", days, hours, mins, secs);
    }

    /**
     * The stored distance is scaled by the configured factor, then shown with grouping separators
     * and one decimal; the precise variant below uses two.
     */
    public static String formatDistance(double distance) {
        return String.format(
                Aplicacion.fallbackLocale,
                "%,.1f %s",
                distance * Aplicacion.instance.settings.distanceFactor,
                Aplicacion.instance.settings.distanceUnit
        );
    }

    public static String formatDistancePrecise(double distance) {
        return String.format(
                Aplicacion.fallbackLocale,
                "%,.2f %s",
                distance * Aplicacion.instance.settings.distanceFactor,
                Aplicacion.instance.settings.distanceUnit
        );
    }

    public static String formatDateTime(Date date) {
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(Aplicacion.instance);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(Aplicacion.instance);

        // Uses the default locale, unlike the numeric formatters, and puts the time before the
        // date.
        return String.format("%s %s", timeFormat.format(date), dateFormat.format(date));
    }

    public static String formatSpeed(double value) {
        return String.format(
                com.obdera.oruxmaps.Aplicacion.fallbackLocale,
                "%,.2f %s",
                value * Aplicacion.instance.settings.speedFactor,
                Aplicacion.instance.settings.speedUnit
        );
    }

    /**
     * The value is whole units plus a fraction, and the fraction times 60 is truncated to seconds:
     * 5.75 fills the template with "5" and "45".
     */
    public static String formatPace(double value) {
        return String.format(Aplicacion.fallbackLocale,
                Aplicacion.instance.getString(R.string.tts_pace_t),
                String.valueOf((int) (value)),
                String.valueOf((int) ((value - (int) value) * 60)),
                String.valueOf(Aplicacion.instance.settings.paceUnit)
        );
    }

    //	Formatea un tiempo para mostrarlo en TTS
    public static String formatTtsTime(long time) {
        // Negative times yield an empty string. Leftover milliseconds are dropped: 3723500 gives 1
        // hour, 2 minutes and 3 seconds.
        if (time >= 0) {
            long hours = time / (60 * 60 * 1000);
            time = time - (60 * 60 * 1000 * hours);
            long min = time / (60 * 1000);
            time = time - (60 * 1000 * min);
            long sec = time / 1000;
            return String.format(Aplicacion.fallbackLocale,
                    Aplicacion.instance.getString(R.string.tts_tiempo_t),
                    String.valueOf(hours),
                    String.valueOf(min),
                    String.valueOf(sec)
            );
        } else
            return "";
    }
}
