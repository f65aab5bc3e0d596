/*
 * Holds a set of UriEntry values, each a Uri paired with a writable flag; equality and the hash
 * code come from the contents of that set.
 */
package unnamed;

import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * La clase Set URI.
 */
public final class UriSet {
	
	/** Los uris. */
	public final Set uris = new HashSet();
	
	/**
	 * Duplicates collapse only when both the uri and the flag match, so the same Uri added once
	 * writable and once not gives two entries.
	 */
	public void addUri(final Uri uri, final boolean writable) {
		final UriEntry uriEntry = new UriEntry(uri, writable);
		uris.add(uriEntry);
	}
	
	/**
	 * Returns the backing set itself, so changes made through it change this UriSet.
	 */
	public Set getUris() {
		return uris;
	}
	
	public int size() {
		return uris.size();
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || UriSet.class != obj.getClass()) {
			return false;
		}
		final UriSet other = (UriSet) obj;
		return uris.equals(other.uris);
	}
	
	@Override
	public int hashCode() {
		return uris.hashCode();
	}
	
	/**
	 * La clase URI entry.
	 */
	public static final class UriEntry {
		
		/** La uri. */
		public final Uri uri;
		
		/** El escribible. */
		public final boolean writable;
		
		public UriEntry(final Uri uri, final boolean writable) {
			this.uri = uri;
			this.writable = writable;
		}
		
		public Uri getUri() {
			return uri;
		}
		
		public boolean getWritable() {
			return writable;
		}
		
		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || UriEntry.class != obj.getClass()) {
				return false;
			}
			final UriEntry other = (UriEntry) obj;
			// Needs a non-null uri on this entry, since uri.equals is called on it.
			return writable == other.writable && uri.equals(other.uri);
		}
		
		@Override
		public int hashCode() {
			int result = uri.hashCode();
			result = 31 * result + (writable ? 1 : 0);
			return result;
		}
	}
}
