/*
 * Immutable pairing of a Joda printer and parser with an optional locale and time zone; withZone
 * returns a copy instead of changing this one.
 */
package unnamed;

import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeParser;
import org.joda.time.format.DateTimePrinter;

public class DateFormatter {
    public final DateTimePrinter printer;
    public final DateTimeParser parser;
    public final Locale locale;
    public final DateTimeZone zone;

    /**
     * Leaves locale and zone null.
     */
    public DateFormatter(DateTimePrinter printer, DateTimeParser parser) {
        super();
        this.printer = printer;
        this.parser = parser;
        this.locale = null;
        zone = null;
    }

    public DateTimeParser getParser() {
        return parser;
    }

    public DateTimePrinter getPrinter() {
        return printer;
    }

    /**
     * Compares zones by identity. The same instance returns this, including null on a formatter
     * whose zone is null; otherwise a copy keeps printer, parser and locale.
     */
    public DateFormatter withZone(DateTimeZone zone) {
        if (zone == this.zone) {
            return this;
        }
        return new DateFormatter(printer, parser, locale, zone);
    }

    public DateFormatter(DateTimePrinter printer,
                         DateTimeParser parser,
                         Locale locale,
                         DateTimeZone zone) {
        super();
        this.printer = printer;
        this.parser = parser;
        this.locale = locale;
        this.zone = zone;
    }

}
