package unnamed;

import java.util.Locale;

public class DateFormatter {
    public final uz4 printer;
    public final tz4 parser;
    public final Locale locale;
    public final vz4 zone;

    public DateFormatter(uz4 printer, tz4 parser) {
        super();
        this.printer = printer;
        this.parser = parser;
        // This constructor leaves locale and zone null.
        this.locale = null;
        zone = null;
    }

    public tz4 getParser() {
        return parser;
    }

    public uz4 getPrinter() {
        return printer;
    }

    public DateFormatter withZone(vz4 zone) {
        // Compared by reference. The same zone returns this; otherwise a new formatter shares
        // printer and parser.
        if (zone == this.zone) {
            return this;
        }
        return new DateFormatter(printer, parser, locale, zone);
    }

    public DateFormatter(uz4 printer,
                         tz4 parser,
                         Locale locale,
                         vz4 zone) {
        super();
        this.printer = printer;
        this.parser = parser;
        this.locale = locale;
        this.zone = zone;
    }

}
