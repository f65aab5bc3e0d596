/*
 * Key built from a byte type, a list of entries and a LatLonPoint, usable in hash-based maps and
 * sets. equals and hashCode use the same three fields, so equal keys get equal hashes.
 */
package unnamed;

import java.util.List;

public class LookupKey {
	public final byte type;
	public final List entries;
	public final LatLonPoint codec;

	/**
	 * entries and codec must be non-null, because equals and hashCode call methods on both.
	 */
	public LookupKey(byte type, List entries, LatLonPoint codec) {
		this.type = type;
		this.entries = entries;
		this.codec = codec;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof LookupKey)) return false;

		final LookupKey that = (LookupKey) o;

		if (type != that.type) return false;
		if (!entries.equals(that.entries)) return false;
		if (!codec.equals(that.codec)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Type 2 starts the result at 33 before the entries and codec hashes are each folded in
		// with a factor of 31.
		int result = 31 + type;
		result = 31 * result + entries.hashCode();
		result = 31 * result + codec.hashCode();
		return result;
	}
}
