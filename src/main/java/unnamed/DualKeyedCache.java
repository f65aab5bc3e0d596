/*
 * Keeps KeyedJob entries in two maps keyed by DigestableKey, picked by each entry's isAlternate
 * flag, so one key can hold a separate job in each map.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class DualKeyedCache
{
	public final Map defaultMap;
	public final Map alternateMap;

	/**
	 * The caller picks the map, and it must match the flag the entry was stored under.
	 */
	public KeyedJob get(DigestableKey key, boolean alternate) {
		return (KeyedJob)this.mapFor(alternate).get(key);
	}

	public final Map mapFor(boolean alternate) {
		return alternate ? this.alternateMap : this.defaultMap;
	}

	public void set(DigestableKey key, KeyedJob entry) {
		this.mapFor(entry.isAlternate()).put(key, entry);
	}

	/**
	 * Removes the mapping only if it still holds this exact entry, so a newer job stored under the
	 * same key is kept.
	 */
	public void remove(DigestableKey key, KeyedJob entry) {
		Map keyedMap = this.mapFor(entry.isAlternate());
		Object cacheEntry = keyedMap.get(key);
		if (entry.equals(cacheEntry)) {
			keyedMap.remove(key);
		}

	}

	public DualKeyedCache() {
		this.defaultMap = new HashMap();
		this.alternateMap = new HashMap();
	}
}
