package unnamed;

import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTimeFieldType;
import org.joda.time.IllegalFieldValueException;

/**
 * Era names of one locale, taken from the JDK's DateFormatSymbols and kept per locale; value 0 is
 * the era before year 1, value 1 the current era.
 */
public final class LocaleSymbols {
    private static final ConcurrentHashMap<Locale, LocaleSymbols> CACHE = new ConcurrentHashMap<>();

    private final String[] eras;
    private final int maxEraLength;

    private LocaleSymbols(Locale locale) {
        eras = DateFormatSymbols.getInstance(locale).getEras();
        int max = 0;
        for (String era : eras) {
            max = Math.max(max, era.length());
        }
        maxEraLength = max;
    }

    public static LocaleSymbols forLocale(Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        LocaleSymbols symbols = CACHE.get(locale);
        if (symbols == null) {
            symbols = new LocaleSymbols(locale);
            LocaleSymbols old = CACHE.putIfAbsent(locale, symbols);
            if (old != null) {
                symbols = old;
            }
        }
        return symbols;
    }

    public String eraValueToText(int value) {
        return eras[value];
    }

    /** Matches the text against the era names ignoring case. */
    public int eraTextToValue(String text) {
        for (int i = 0; i < eras.length; i++) {
            if (eras[i].equalsIgnoreCase(text)) {
                return i;
            }
        }
        throw new IllegalFieldValueException(DateTimeFieldType.era(), text);
    }

    public int getEraMaxTextLength() {
        return maxEraLength;
    }
}
