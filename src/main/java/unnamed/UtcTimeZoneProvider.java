/*
 * Joda-Time zone provider that knows only UTC: the id matches ignoring case, and any other id
 * yields null.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

public final class UtcTimeZoneProvider implements Provider {

	public static final Set UTC_IDS = Collections.singleton("UTC");

	@Override
	public DateTimeZone getZone(String str) {
		return "UTC".equalsIgnoreCase(str) ? DateTimeZone.UTC : null;
	}

	@Override
	public Set getAvailableIDs() {
		return UTC_IDS;
	}
}
