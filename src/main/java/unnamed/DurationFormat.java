package unnamed;

import java.io.PrintWriter;

public abstract class DurationFormat {

    /**
     * Shared scratch buffer, grown when minChars exceeds its length. printPadded guards it with
     * LOCK, so direct callers of formatDuration must hold LOCK too.
     */
    public static char[] buffer = new char[24];
    public static final Object LOCK = new Object();

    /**
     * Prints the millisecond difference between a time and now.
     *
     * @param time  a time stamp, or 0 if there is none
     * @param now  current time
     * @param out  to write to
     */
    public static void printElapsed(long time, long now, PrintWriter out) {
        if (time == 0) {
            out.print("--");
        } else {
            printPadded(time - now, out, 0);
        }
    }

    /**
     * Print the duration, accurate to the millisecond.
     *
     * @param duration in milliseconds (can be positive or negative)
     * @param out  to write to
     */
    public static void printDuration(long duration, PrintWriter out) {
        printPadded(duration, out, 0);
    }

    /**
     * Print the duration, accurate to the millisecond.
     *
     * @param duration in milliseconds (can be positive or negative)
     * @param out  to write to
     * @param minChars  the minimum number of characters
     */
    public static void printPadded(long duration, PrintWriter out, int minChars) {

        synchronized (LOCK) {
            int len = formatDuration(duration, minChars);
            String text = new String(buffer, 0, len);
            out.print(text);
        }
    }

    /**
     * Writes the text into buffer and returns its length. Zero units are left out until the first
     * unit is written. Without padding, 90061001 ms gives "+1d1h1m1s1ms".
     */
    public static int formatDuration(long duration, int minChars) {

        if (buffer.length < minChars) {
            buffer = new char[minChars];
        }
        char[] c = buffer;

        // Zero prints as a bare "0", right-aligned, with no sign or unit.
        if (duration == 0) {
            int i = 0;
            int padding = minChars - 1;
            while (i < padding) {
                c[i++] = ' ';
            }
            c[i] = '0';
            return i + 1;
        }

        char sign;
        if (duration > 0) {
            sign = '+';
        } else {
            sign = '-';
            duration = -duration;
        }
        int mil = (int) (duration % 1000);
        int tot_secs = (int) Math.floor(duration / 1000);
        int secs = tot_secs;
        int min = 0;
        int hrs = 0;
        int days = 0;
        if (secs > 86400) {
            days = secs / 86400;
            secs -= days * 86400;
        }
        if (secs > 3600) {
            hrs = secs / 3600;
            secs -= hrs * 3600;
        }
        if (secs > 60) {
            min = secs / 60;
            secs -= min * 60;
        }

        int i = 0;

        // Width is measured with the same rules appendUnit uses, so the leading spaces right-align
        // the text to minChars.
        if (minChars != 0) {
            // determine how much padding we need

            int len = digitWidth(days, 1, false, 0);
            len += digitWidth(hrs, 1, len > 0, 2);
            len += digitWidth(min, 1, len > 0, 2);
            len += digitWidth(secs, 1, len > 0, 2);
            len += digitWidth(mil, 2, true, len > 0 ? 3 : 0);
            len += 1; // for the trailing s

            // need to add some padding

            while (len < minChars) {
                c[i++] = ' ';
                len++;
            }
        }

        c[i++] = sign;

        // position right after the sign; units are only forced once something was written
        int start = i;
        boolean width = minChars != 0;
        i = appendUnit(c, days, 'd', i, false, 0);
        i = appendUnit(c, hrs,  'h', i, i != start, width ? 2 : 0);
        i = appendUnit(c, min,  'm', i, i != start, width ? 2 : 0);
        i = appendUnit(c, secs, 's', i, i != start, width ? 2 : 0);
        // Milliseconds are always written. They are zero-padded to three digits only in
        // fixed-width mode after a larger unit, as in "+1s005ms".
        i = appendUnit(c, mil,  'm', i, true, width && i != start ? 3 : 0);
        c[i] = 's';
        return ++i;
    }

    /**
     * Returns the characters a unit needs including its suffix width, or 0 when the unit would be
     * skipped. hide mirrors appendUnit's always flag.
     */
    public static int digitWidth(int value, int width, boolean hide, int maxWidth) {
        if (value > 99 || (hide && maxWidth >= 3)) {
            return width + 3;
        }
        if (value > 9 || (hide && maxWidth >= 2)) {
            return width + 2;
        }
        if (hide || value > 0) {
            return width + 1;
        }
        return 0;
    }

    /**
     * Appends the unit's digits and suffix at i and returns the next free index. A zero unit is
     * skipped unless always is set, and maxWidth zero-pads to that many digits.
     */
    public static int appendUnit(
        char[] c, int unit, char suffix, int i, boolean always, int maxWidth
    ) {
        if (always || unit > 0) {

            int pos = i;

            if ((always && maxWidth >= 3) || unit > 99) {
                int hundreds = unit / 100;
                c[pos++] = (char) ('0' + hundreds);
                unit -= hundreds * 100;
            }

            if ((always && maxWidth >= 2) || unit > 9 || pos != i) {
                int tens = unit / 10;
                c[pos++] = (char) ('0' + tens);
                unit -= tens * 10;
            }

            c[pos++] = (char) ('0' + unit);
            c[pos++] = suffix;

            i = pos;
        }
        return i;
    }
}
