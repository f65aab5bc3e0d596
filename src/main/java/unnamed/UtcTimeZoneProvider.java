package unnamed;

import java.util.Collections;
import java.util.Set;

public final class UtcTimeZoneProvider implements ZoneProvider {

	public static final Set UTC_IDS = Collections.singleton("UTC");

	@Override
	public Zone getZone(String str) {
		// Matches "UTC" in any case. Every other id, including null, gives null.
		return "UTC".equalsIgnoreCase(str) ? Zone.UTC : null;
	}

	@Override
	public Set getAvailableIds() {
		return UTC_IDS;
	}
}
