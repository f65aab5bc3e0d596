package unnamed;

import org.joda.time.Chronology;
import org.joda.time.convert.AbstractConverter;
import org.joda.time.convert.InstantConverter;
import org.joda.time.convert.PartialConverter;

import java.util.Date;

/**
 * Adapter for {@link java.util.Date Date}.
 * It uses {@link Date#getTime() getTime()} to convert the {@link Date} object into
 * milliseconds of the Unix Epoch.
 */
public final class DateAdapter extends AbstractConverter implements InstantConverter, PartialConverter {

    /**
     * Singleton instance of the {@link DateAdapter}
     */
    public static final DateAdapter INSTANCE = new DateAdapter();

    /**
     * Tells callers this adapter handles java.util.Date values.
     */
    @Override
    public Class getSupportedType() {
        return Date.class;
    }

    /**
     * Converts a {@link Date} object to Unix Epoch by using {@link Date#getTime()}.
     * @param date the {@link Date} object
     * @param chronology not used
     * @return returns the milliseconds of the Unix Epoch
     */
    @Override
    public long getInstantMillis(Object date, Chronology chronology) {
        // Any non-Date value throws ClassCastException; the chronology is ignored.
        return ((Date) date).getTime();
    }

}
