package unnamed;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

/**
 * A keyed option whose key bytes can be fed into a {@link MessageDigest}.
 */
public final class CacheKey2 {

    /* no-op updater */
    public static final Updater noOpUpdater = new Updater() {
        // Leaves the digest unchanged, so options using it add nothing to a digest.
        @Override
        public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
            // Do nothing.
        }
    };

    public final String key;
    public final Object value;
    public final Updater encoder;
    /**
     * Filled lazily. Volatile, so other threads see the bytes once they are set; two threads
     * computing them at once get equal arrays.
     */
    public volatile byte[] keyBytes;

    public CacheKey2(String key, Object value, Updater encoder) {
        this.key = Preconditions.checkNotEmpty(key);
        this.value = value;
        this.encoder = Preconditions.checkNotNull(encoder);
    }

    public interface Updater {

        /**
         * Updates the digest for the given key bytes and object.
         *
         * @param keyBytes       the key converted to bytes.
         * @param current        object this option is providing additional information for.
         * @param messageDigest  the {@link MessageDigest} to update.
         */
        void update(byte[] keyBytes, Object current, MessageDigest messageDigest);
    }

    /**
     * Returns a new {@link CacheKey2} with the given value and updater.
     *
     * @param key     key.
     * @param value   option value.
     * @param updater updater.
     */
    public static CacheKey2 of(String key, Object value, Updater updater) {
        return new CacheKey2(key, value, updater);
    }

    /**
     * Returns the static no-op {@link Updater}.
     */
    public static Updater getNoOpUpdater() {
        return noOpUpdater;
    }

    /**
     * Returns a new {@link CacheKey2} with a null value and the no-op updater.
     *
     * @param key key.
     */
    public static CacheKey2 ofKey(String key) {
        // Value is null; only the key identifies this option.
        return new CacheKey2(key, null, getNoOpUpdater());
    }

    /**
     * Returns a new {@link CacheKey2} with the given value and the no-op updater.
     *
     * @param key           key.
     * @param value         option value.
     */
    public static CacheKey2 ofKeyValue(String key, Object value) {
        return new CacheKey2(key, value, getNoOpUpdater());
    }

    public Object getValue() {
        return value;
    }

    public final byte[] getKeyBytes() {
        if (keyBytes == null) {
            // UTF-8 bytes of the key, computed once and then reused.
            keyBytes = key.getBytes(DigestableKey.UTF8);
        }
        return keyBytes;
    }

    /**
     * Equality uses the key only: options with the same key but different values or updaters are
     * equal, and one replaces the other in a set or map.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof CacheKey2) {
            CacheKey2 other = (CacheKey2) o;
            return key.equals(other.key);
        }
        return false;
    }

    /**
     * The updater receives the caller's object, not this option's stored value.
     */
    public void update(Object current, MessageDigest digest) {
        encoder.update(getKeyBytes(), current, digest);
    }

    @Override
    public int hashCode() {
        // Hashes the key only, to match equals.
        return key.hashCode();
    }

    @Override
    public String toString() {
        // Shows the key only; the value is left out.
        return "Option{"
                + "key='"
                + key + '\''
                + '}';
    }
}
